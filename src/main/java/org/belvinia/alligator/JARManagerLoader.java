package org.belvinia.alligator;

import com.google.common.base.Function;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.belvinia.Configuration;

/**
 * This class provides a JAR-based loader of managers.
 */
public final
class JARManagerLoader implements ElementLoader<Services, Services> {

    /**
     * Built with the instance, so outside an egg create() already scans the classpath and the
     * managers directory.
     */
    private final Loader<Services, Services> loader =
        Loader.create (Services.class, Configuration.instance ().managersDirectory ());
    
    /**
     * Create a new JAR manager loader.
     * 
     * @return a new JAR manager loader.
     */
    public
    static JARManagerLoader create() {
        return new JARManagerLoader();
    }

    /**
     * Return all the managers loaded.
     * 
     * @return the managers loaded
     */
    public
    Services[] loaded() {
        return this.loader.loaded ();
    }

    /**
     * Return the JAR file containing a manager.
     * 
     * @param manager the manager to map
     * @return the JAR file containing the manager
     */
    public
    File jarOf (final Services manager) {
        return this.loader.jarOf (manager);
    }

    /**
     * Load only one class.
     * 
     * @param loadableClass the loadable class to load
     * @return the loaded manager
     */
    public
    Services loadOnly (final String loadableClass) {
        // Resolved through Class.forName, not from a JAR. The result is recorded with no JAR, so
        // refresh never unloads it. Any failure surfaces as IllegalArgumentException.
        return this.loader.loadOnly (loadableClass);
    }

    /**
     * Load only one class in one JAR.
     * 
     * @param loadableClass the class to load
     * @param jar the jar to load from
     * @return the loaded manager
     */
    public
    Services loadOnly (final String loadableClass, final File jar) {
        return this.loader.loadOnly(loadableClass, jar);
    }

    /**
     * Unload all altered manager, then reload all manager based on the
     * content of 'managers' directory.
     */
    public
    void refresh() {
        this.loader.refresh ();
    }

    public
    Logger logger () {
        return this.loader.logger ();
    }

    public
    Map<File, String> md5sums () {
        // This is the loader's own map. Changing it changes which JARs refresh treats as already
        // loaded or modified.
        return this.loader.md5sums ();
    }

    public
    Class<Services> loadableClass () {
        return this.loader.loadableClass ();
    }

    public
    Class<Services> returnedClass () {
        return this.loader.returnedClass ();
    }

    public
    Function<Services,Services> converter () {
        return this.loader.converter ();
    }
    
    public
    File directory () {
        return this.loader.directory ();
    }
}
