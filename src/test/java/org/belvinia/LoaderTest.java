/*
 * Tests the jar loader's refresh cycle on a temporary directory, and the configuration's reading
 * of its properties file and its updates. The loader test builds a jar holding one Part class,
 * then refreshes after no change, after rewriting the jar and after deleting it. At each step it
 * checks instances, open descriptors and unload calls. The configuration test points
 * alligator.configuration at a written file and restores the previous setting afterwards.
 */
package org.belvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import org.belvinia.alligator.Loader;
import org.belvinia.test.Jars;
import org.belvinia.test.Part;
import org.junit.Test;

/** The loader's refresh, and the configuration's file. */
public class LoaderTest {

    /**
     * Each load of this class gets its own static counter, so the old class's field counts only
     * the unloads of the old instance.
     */
    private static final String SOURCE = "package parts; public class A implements org.belvinia.test.Part {"
        + " public static int unloaded = 0;"
        + " public void load() {} public void refresh() {} public void unload() { unloaded++; } }";

    /**
     * Counts entries of /proc/self/fd that link to the file, so it works only where that directory
     * exists, as on Linux; an entry closed during the listing counts as not matching.
     */
    private static long open(final File file) throws IOException {
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(d -> {
                try {
                    return Files.readSymbolicLink(d).equals(file.toPath());
                }
                catch (final IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void refreshReloadsAModifiedJarAndDropsADeletedOne() throws Exception {
        final File directory = Files.createTempDirectory("parts").toFile();
        final File jar = Jars.jar(new File(directory, "a.jar"), "parts.A", SOURCE);
        final Loader<Part, Part> loader = Loader.create(Part.class, directory);
        assertEquals(1, loader.loaded().length);
        final Part first = loader.loaded()[0];
        assertEquals(jar, loader.jarOf(first));

        loader.refresh();
        // An unchanged jar keeps the very same instance.
        assertTrue(first == loader.loaded()[0]);
        // Only the class loaders hold the jar open, sharing one descriptor: digests leave no stream.
        loader.loadOnly("parts.A", jar);
        assertEquals(1, open(jar));

        // Rebuilds the jar with different content, so the next refresh sees it as modified.
        Jars.jar(jar, "parts.A", SOURCE, "changed");
        loader.refresh();
        assertEquals(1, loader.loaded().length);
        assertNotSame(first, loader.loaded()[0]);
        // The replaced instance was unloaded exactly once.
        assertEquals(1, first.getClass().getField("unloaded").getInt(null));

        jar.delete();
        // With the jar gone, refresh drops its part.
        loader.refresh();
        assertEquals(0, loader.loaded().length);
    }

    @Test
    public void configurationReadsItsFileAndTakesOnlyItsKeys() throws Exception {
        final File directory = Files.createTempDirectory("configuration").toFile();
        final Properties properties = new Properties();
        properties.load(Files.newInputStream(
            new File(Configuration.instance().configurationDirectory(), "alligator.properties").toPath()));
        // Points the services directory at a subdirectory that does not exist yet; reading the
        // configuration must create it.
        properties.setProperty("alligator.services.directory", new File(directory, "s").getPath());
        properties.setProperty("alligator.egg.timeout", "7");
        try (OutputStream out = new FileOutputStream(new File(directory, "alligator.properties"))) {
            properties.store(out, null);
        }
        final String previous = System.getProperty("alligator.configuration");
        System.setProperty("alligator.configuration", directory.getPath());
        try {
            Configuration.instance().refreshConfiguration();
            assertEquals(new File(directory, "s"), Configuration.instance().servicesDirectory());
            assertTrue(Configuration.instance().servicesDirectory().isDirectory());
            assertEquals(7, Configuration.instance().eggTimeOut().intValue());
            final Properties update = new Properties();
            // Only the alligator.-prefixed key is taken; the bare 'debug' key is ignored, so debug
            // ends true.
            update.setProperty("alligator.debug", "true");
            update.setProperty("debug", "false");
            Configuration.instance().updateConfiguration(update);
            assertTrue(Configuration.instance().debug());
        }
        finally {
            // Restores and rereads the previous configuration so later tests see the shared
            // settings.
            System.setProperty("alligator.configuration", previous);
            Configuration.instance().refreshConfiguration();
        }
    }
}
