package org.belvinia.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/** Compiles one class at run time into a jar, as an author would build a plug-in. */
public final class Jars {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Jars() {}

    /**
     * Compiles the source of the named class against the test classpath, then moves the jar of
     * its classes, and of the extra entries named, to the given file in one step.
     */
    public static File jar(final File jar, final String className, final String source,
        final String... extraEntries) throws IOException
    {
        final File work = Files.createTempDirectory("jar").toFile();
        final File java = new File(work, className.replace('.', '/') + ".java");
        java.getParentFile().mkdirs();
        Files.writeString(java.toPath(), source);
        // Compiling against the test classpath lets the source refer to test types such as Part.
        // -d puts the class files beside the source.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", work.getPath(),
            "-cp", System.getProperty("java.class.path"), java.getPath()) != 0)
            throw new IllegalArgumentException("cannot compile " + className);
        // The jar is built inside the work directory, so the target never holds a half-written
        // jar.
        final File built = new File(work, "built.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(built))) {
            for (final File c : java.getParentFile().listFiles((d, n) -> n.endsWith(".class"))) {
                // The entry keeps the package path: "a.b.C" gives "a/b/" plus "C.class", nested
                // classes included; with no package the prefix is empty.
                out.putNextEntry(new JarEntry(className.substring(0, className.lastIndexOf('.') + 1)
                    .replace('.', '/') + c.getName()));
                out.write(Files.readAllBytes(c.toPath()));
            }
            // Extra entries are written empty, with no bytes.
            for (final String entry : extraEntries)
                out.putNextEntry(new JarEntry(entry));
        }
        jar.getParentFile().mkdirs();
        return Files.move(built.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
    }
}
