/*
 * Tests FileUtility's copies: a single file from a path, a stream, or a jar or file URL, and a
 * whole folder from a file or jar URL, where each archive found is unpacked where it sat. The
 * helpers build temporary folders whose names have a space. One folder holds one zip, tar.gz, tgz,
 * tar.bz2, tbz2, gz and bz2 file, and a jar holds the same files under dir/. assertUnpacked checks
 * the extracted contents of either copy.
 */
package org.belvinia.alligator.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

/** Copies of files, streams, jar entries, URLs and folders, archives unpacked. */
public class FileUtilityTest {

    /** A new folder whose path has a space, which a file URL escapes. */
    private static File directory() throws IOException {
        return Files.createTempDirectory("files ").toFile();
    }

    private static String read(final File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** A folder holding one archive of each kind, each archive holding a file named after it. */
    private static File archives() throws IOException {
        final File folder = directory();
        // The sub folder checks that nesting is kept and that an archive inside it unpacks within
        // sub.
        new File(folder, "sub").mkdir();
        Files.writeString(new File(folder, "sub/plain.txt").toPath(), "plain");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "sub/a.zip")))) {
            zip.putNextEntry(new ZipEntry("from-zip.txt"));
            zip.write("zip".getBytes());
        }
        for (final String name : new String[] { "b.tar.gz", "c.tgz", "d.tar.bz2", "e.tbz2" }) {
            // Each name is both the archive's file name and its entry content; names containing gz
            // get gzip, so c.tgz is gzip and e.tbz2 is bzip2.
            final OutputStream file = new FileOutputStream(new File(folder, name));
            final OutputStream compressed = name.contains("gz")
                ? new GZIPOutputStream(file) : new BZip2CompressorOutputStream(file);
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(compressed)) {
                final TarArchiveEntry entry = new TarArchiveEntry("from-" + name + ".txt");
                // A tar entry's size must be set before its bytes are written; it equals the
                // length of the ASCII name written, e.g. 8 for b.tar.gz.
                entry.setSize(name.length());
                tar.putArchiveEntry(entry);
                tar.write(name.getBytes());
                tar.closeArchiveEntry();
            }
        }
        // Single compressed files without tar; assertUnpacked expects the suffix dropped, so
        // f.txt.gz yields f.txt.
        try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(folder, "f.txt.gz")))) {
            gz.write("gz".getBytes());
        }
        try (OutputStream bz2 = new BZip2CompressorOutputStream(new FileOutputStream(new File(folder, "g.txt.bz2")))) {
            bz2.write("bz2".getBytes());
        }
        return folder;
    }

    private static void assertUnpacked(final File copy) throws IOException {
        assertEquals("plain", read(new File(copy, "sub/plain.txt")));
        assertEquals("zip", read(new File(copy, "sub/from-zip.txt")));
        for (final String name : new String[] { "b.tar.gz", "c.tgz", "d.tar.bz2", "e.tbz2" })
            assertEquals(name, read(new File(copy, "from-" + name + ".txt")));
        assertEquals("gz", read(new File(copy, "f.txt")));
        assertEquals("bz2", read(new File(copy, "g.txt")));
    }

    /** A jar holding the folder's files under dir/. */
    private static File jar(final File folder) throws IOException {
        final File jar = new File(directory(), "resources.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The folder entries dir/ and dir/sub/ are written explicitly, so the jar lists the
            // folders as well as their files.
            out.putNextEntry(new JarEntry("dir/"));
            out.putNextEntry(new JarEntry("dir/sub/"));
            for (final String name : new String[] { "sub/plain.txt", "sub/a.zip", "b.tar.gz", "c.tgz",
                "d.tar.bz2", "e.tbz2", "f.txt.gz", "g.txt.bz2" }) {
                out.putNextEntry(new JarEntry("dir/" + name));
                out.write(Files.readAllBytes(new File(folder, name).toPath()));
            }
        }
        return jar;
    }

    @Test
    public void copyFileMarksOnlyBinariesExecutable() throws Exception {
        final File target = directory();
        // Needs /bin/true to exist; the copy of that binary must be executable while the copy of
        // the text file must not.
        FileUtility.copyFile(new File("/bin/true"), new File(target, "true"));
        assertTrue(new File(target, "true").canExecute());
        final File text = new File(directory(), "text.txt");
        Files.writeString(text.toPath(), "some words");
        FileUtility.copyFile(text, new File(target, "text.txt"));
        assertEquals("some words", read(new File(target, "text.txt")));
        assertFalse(new File(target, "text.txt").canExecute());
    }

    @Test
    public void copyFileFromAStream() throws Exception {
        final File copy = new File(directory(), "copy.txt");
        FileUtility.copyFile(new ByteArrayInputStream("stream".getBytes()), copy);
        assertEquals("stream", read(copy));
    }

    @Test
    public void copyFileFromJarAndFileURLs() throws Exception {
        final File jar = jar(archives());
        final File target = directory();
        // A jar URL reads one entry; toURI escapes the space in the jar's own path.
        FileUtility.copyFile(new URL("jar:" + jar.toURI() + "!/dir/sub/plain.txt"), new File(target, "entry.txt"));
        assertEquals("plain", read(new File(target, "entry.txt")));
        FileUtility.copyFile(new File(target, "entry.txt").toURI().toURL(), new File(target, "file.txt"));
        assertEquals("plain", read(new File(target, "file.txt")));
    }

    @Test
    public void copyDirectoryUnpacksEachKindOfArchive() throws Exception {
        final File folder = archives();
        final File copy = directory();
        FileUtility.copyDirectory(folder.toURI().toURL(), copy);
        assertUnpacked(copy);

        final File fromJar = directory();
        // The URL names the dir/ prefix, and assertUnpacked expects paths relative to it, so
        // dir/sub/plain.txt lands at sub/plain.txt.
        FileUtility.copyDirectory(new URL("jar:" + jar(folder).toURI() + "!/dir/"), fromJar);
        assertUnpacked(fromJar);
    }
}
