package org.belvinia.alligator;

import com.google.common.base.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.belvinia.Configuration;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

/**
 * This class loads the implementations of a class found in the classpath
 * and in the JAR files of a directory.
 */
public final
class Loader<T extends Loadable, U> implements ElementLoader<T, U> {

    /**
     * loaded maps each instance to the JAR it came from. The value is null for instances from the
     * classpath or loaded by class name alone.
     */
    private final Logger logger = Logger.getLogger (getClass().getName());
    private final Map<T, File> loaded = new HashMap<T, File>();
    /**
     * md5sums maps each JAR to its hex MD5 taken at load time. refresh treats a JAR present here
     * as already loaded, and a JAR whose digest differs as modified.
     */
    private final Map<File, String> md5sums = new HashMap<File, String>();
    
    private Class<U> loadableClass;
    private Class<T> returnedClass;
    /**
     * When converter is null, U and T are the same class and instances are only cast.
     */
    private Function<U,T> converter;
    private File directory;

    /**
     * Return a new loader.
     *
     * @param loadableClass the class to find and load
     * @param directory     the directory to scan
     */
    public
    static <Z extends Loadable> Loader<Z, Z> create (
        final Class<Z> loadableClass,
        final File directory) {

        Loader<Z, Z> result = new Loader<Z, Z>();
        result.loadableClass = loadableClass;
        result.returnedClass = loadableClass;
        result.directory = directory;

        // Inside an egg nothing is scanned; instances appear only through loadOnly.
        if (!Configuration.instance().inEgg()) {
            result.loadInClassPath();
            result.refresh();
        }
        return result;
    }

    /**
     * Return a new loader that will convert type.
     *
     * @param returnedClass the object returned by the loader.
     * @param loadableClass the class to load
     * @param converter     the class to use to convert
     * @param directory     the directory to scan
     */
    public
    static <Y extends Loadable, Z> Loader<Y, Z> create (
        final Class<Y> returnedClass,
        final Class<Z> loadableClass,
        final Function<Z,Y> converter,
        final File directory) {

        Loader<Y, Z> result = new Loader<Y, Z>();
        result.returnedClass = returnedClass;
        result.loadableClass = loadableClass;
        result.directory = directory;
        result.converter = converter;

        if (!Configuration.instance().inEgg()) {
            result.loadInClassPath();
            result.refresh();
        }
        return result;
    }

    /**
     * Return the class that have been loaded.
     *
     * @return the classes loaded
     */
    public
    synchronized T[] loaded() {
        // The array is created with returnedClass as its runtime element type, so callers can use
        // it as a real T[] without a ClassCastException.
        @SuppressWarnings("unchecked")
        final T[] array  = (T[]) Array.newInstance(this.returnedClass, this.loaded.size());
        return this.loaded.keySet().toArray (array);
    }

    /**
     * Return a JAR file containing a provider.
     *
     * @param provider the provider
     * @return the JAR file containing the provider or <code>null</code> if
     *         it has not been added from JAR file
     */
    @Nullable
    public
    synchronized File jarOf (final T provider) {
        // containsKey separates two cases. A classpath instance yields null, while an instance
        // this loader never recorded throws.
        if (this.loaded.containsKey (provider))
            return this.loaded.get (provider);
        throw new IllegalArgumentException();
    }

    /**
     * Load only one class.
     *
     * @param className the loadable class
     * @return the loaded instance
     */
    public
    synchronized T loadOnly (final String className) {
        T result = null;
        try {
            final Constructor<?> constructor = Class.forName (className).getConstructor();
            constructor.setAccessible (true);
            final U constructed = this.loadableClass.cast (constructor.newInstance ());
            // Unlike the scanning paths, load() is not called on the instance here.
            if (this.converter == null)
                result = this.returnedClass.cast (constructed);
            else
                result = this.converter.apply (constructed);

            this.loaded.put (result, null);
        }
        catch (final Throwable e) {
            throw new IllegalArgumentException (e);
        }
        return result;
    }

    /**
     * Load only one class in one JAR.
     *
     * @param className the class name to load
     * @param jar     the jar to load from
     * @return the loaded instance
     */
    public
    synchronized T loadOnly (
        final String className,
        final File jar) {
        // An element found on the classpath has no JAR: it loads through the classpath.
        if (jar == null)
            return loadOnly (className);
        T result = null;
        try {
            // The digest is recorded first. That keeps the next directory scan from loading this
            // JAR a second time, and refresh unloads the instance only if the file's content
            // changes.
            this.md5sums.put (jar, DigestUtils.md5Hex (Files.readAllBytes (jar.toPath ())));
            // Each call builds a fresh class loader, so classes from the same JAR loaded twice are
            // distinct classes.
            final ClassLoader loader   = loader (jar);
            final Class<?>    loaded   = loader.loadClass (className);
            final Constructor<?> constructor = loaded.getConstructor ();
            constructor.setAccessible (true);
            final U constructed = this.loadableClass.cast (constructor.newInstance ());
            if (this.converter == null)
                result = this.returnedClass.cast (constructed);
            else
                result = this.converter.apply (constructed);

            this.loaded.put (result, jar);
        }
        catch (final Throwable e) {
            throw new IllegalArgumentException (e);
        }
        return result;
    }

    /**
     * Unload all altered elements, then load the new JARs found in
     * the directory.
     */
    public
    synchronized void refresh() {
        logger.info ("Unloading modified " + this.loadableClass.getName () + "...");
        // Elements to drop are collected first, because removing from loaded while iterating its
        // key set would throw ConcurrentModificationException.
        final ArrayList<T> toUnload = new ArrayList<T>();

        //  Find the elements whose JAR has been modified
        for (final T element : this.loaded.keySet()) {
            try {
                final File jar = this.loaded.get (element);
                // Instances without a JAR are never checked or unloaded here.
                if (jar != null) {
                    final String md5 = DigestUtils.md5Hex (Files.readAllBytes (jar.toPath ()));
                    if (!md5.equals (this.md5sums.get(jar))) {
                        toUnload.add (element);
                    }
                }
            }
            catch (final Exception e) {
                // A JAR that is deleted or unreadable counts as modified.
                logger.warning ("Error while checking " + element +
                                ", because:" + e + ". It will be unloaded.");
                e.printStackTrace ();
                toUnload.add (element);
            }
        }

        //  Really unload all modified JARs
        for (final T element: toUnload) {
            try {
                // Dropping the digest lets the directory scan below see the JAR as new and reload
                // it if it still exists. Both maps are cleared before unload(), so an element is
                // dropped even when unload() throws.
                this.md5sums.remove (this.loaded.get(element));
                this.loaded.remove (element);

                element.unload ();

                logger.finest ("Unloaded " + element + ".");
            }
            catch (final Throwable e) {
                logger.warning ("Error while unloading " + element +
                                ", because:" + e + ".");
                e.printStackTrace ();
            }
        }

        logger.info ("Reloading all " + this.loadableClass.getName () + " in " + this.directory + "...");

        // Collect the JARs that are not loaded.
        final ArrayList<File> jars = new ArrayList<File>();
        // A missing directory only means no new JARs are loaded.
        if (this.directory.exists ()) {
            for (final File jar : this.directory.listFiles (new FilenameFilter () {
                @Override
                public boolean accept (final File dir, final String filename) {
                    try {
                        final File file = new File (dir, filename);
                        // Only JARs without a recorded digest are new. A modified JAR qualifies
                        // here because its digest was removed above.
                        return filename.endsWith (".jar") && !Loader.this.md5sums.containsKey (file);
                    }
                    catch (final Exception e) {
                        return false;
                    }
                }
            })) {
                jars.add (jar);
            }
        }

        //  Load these JARs
        for (final File jar : jars) {
            try {
                loadInJAR (jar);
                logger.fine ("Loaded " + this.loadableClass.getName () + " from file " + jar + "...");
            }
            catch (final Exception e) {
                logger.warning (e.getMessage ());
            }
        }
    }

    /**
     * Return a class loader in a JAR file.
     *
     * @param jar a jar file
     * @return a class loader
     */
    public static
    ClassLoader loader (final File jar) {
        URL url = null;
        try {
            url = new URL ("file:" + jar.getAbsolutePath());
        }
        catch (final MalformedURLException e) {
            throw new IllegalArgumentException (e);
        }

        // Parent-first delegation applies, so a class also present on the classpath resolves to
        // the classpath copy.
        return URLClassLoader.newInstance (new URL[] {url});
    }

    /**
     * Find in classpath all sub-classes of the loadable class and its instances.
     */
    @SuppressWarnings("unchecked")
    private void loadInClassPath() {
        final Reflections reflections =
            new Reflections (new ConfigurationBuilder ()
                             .setUrls (ClasspathHelper.forJavaClassPath ())
                             .setScanners (new SubTypesScanner ()));

        // Interfaces and abstract classes are skipped. Classes without a public no-argument
        // constructor are skipped silently.
        for (final Class<? extends U> implementation : reflections.getSubTypesOf (this.loadableClass)) {
            try {
                if (!Modifier.isAbstract (implementation.getModifiers())) {
                    final Constructor<? extends U> constructor = implementation.getConstructor();
                    constructor.setAccessible (true);
                    final U construction = this.loadableClass.cast (constructor.newInstance ());
                    T    result = null;
                    if (this.converter == null)
                        result = this.returnedClass.cast (construction);
                    else
                        result = this.converter.apply(construction);

                    // load() runs before registration, so an instance whose load() throws is never
                    // recorded.
                    result.load ();
                    this.loaded.put (result, null);
                    logger.config ("Add " + implementation.getName () +
                                   " as " + this.loadableClass.getName() + ".");
                }
            }
            catch (final NoSuchMethodException e) {
                // Ignore this class as it does not provide a public no-argument
                // constructor.
            }
            catch (final Throwable e) {
                logger.warning ("Cannot add '" + implementation.getName () +
                                "', because " + e + ".");
                e.printStackTrace ();
            }
        }
    }

    /**
     * Load all classes of a JAR file that implement the loadable class.
     *
     * @param jar the JAR file
     */
    private void loadInJAR (final File jar) {
        try (final JarInputStream jarStream = new JarInputStream (new FileInputStream(jar))) {
            final ClassLoader loader   = loader (jar);
            for (JarEntry entry = jarStream.getNextJarEntry(); entry != null; entry = jarStream.getNextJarEntry()) {
                if(!entry.getName().endsWith(".class"))
                    continue;

                try {
                    // For example, the entry "a/b/C.class" becomes the class name "a.b.C". Passing
                    // true runs the static initializers of every class in the JAR, including
                    // classes that do not match.
                    final Class<?> candidate = Class.forName (entry.getName().replace (".class", "").replace ("/", "."), true, loader);
                    if (!Modifier.isAbstract (candidate.getModifiers())) {
                        // asSubclass throws ClassCastException for unrelated classes. These are
                        // skipped without a warning.
                        final Class<? extends U> implementation = candidate.asSubclass(this.loadableClass);
                        final Constructor<? extends U> constructor = implementation.getConstructor();
                        constructor.setAccessible (true);
                        final U construction = this.loadableClass.cast (constructor.newInstance ());
                        T result = null;
                        if (this.converter == null)
                            result = this.returnedClass.cast (construction);
                        else
                            result = this.converter.apply(construction);
                        result.load ();
                        this.loaded.put (result, jar);
                        // The digest is recorded only when some class matches. A JAR with no
                        // matching class gets no entry, so every refresh scans it again.
                        this.md5sums.put (jar, DigestUtils.md5Hex (Files.readAllBytes (jar.toPath ())));
                        logger.config ("Add " + implementation.getName () +
                                       " as " + this.loadableClass.getName() + ".");
                    }
                }
                catch (final ClassCastException e) {
                }
                catch (final NoSuchMethodException e) {
                    // Ignore this class as it does not provide a public no-argument
                    // constructor.
                    continue;
                }
                catch (final Throwable e) {
                    logger.warning ("Cannot add '" + entry.getName() + "': " + e);
                    e.printStackTrace ();
                }
            }
        }
        catch (final Throwable e) {
            logger.warning ("Cannot load " + this.loadableClass.getName () +
                            " in JAR file " + jar + ", because: " + e);
            e.printStackTrace ();
        }
    }

    //
    //  Accessors
    //

    public
    Logger logger () {
        return this.logger;
    }

    public
    Map<File, String> md5sums () {
        return this.md5sums;
    }

    public
    Class<U> loadableClass () {
        return this.loadableClass;
    }

    public
    Class<T> returnedClass () {
        return this.returnedClass;
    }

    public
    Function<U,T> converter () {
        return this.converter;
    }
    
    public
    File directory () {
        return this.directory;
    }
    
    //
    //  Mutators
    //

    private
    Loader<T,U> loadableClass (final Class<U> loadableClass) {
        this.loadableClass = loadableClass;
        return this;
    }

    private
    Loader<T,U> returnedClass (final Class<T> returnedClass) {
        this.returnedClass = returnedClass;
        return this;
    }

    private
    Loader<T,U> converter (final Function<U,T> converter) {
        this.converter = converter;
        return this;
    }

    private
    Loader<T,U> directory (final File directory) {
        this.directory = directory;
        return this;
    }
}
