package org.belvinia.alligator.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.codehaus.plexus.archiver.AbstractUnArchiver;
import org.codehaus.plexus.archiver.bzip2.BZip2UnArchiver;
import org.codehaus.plexus.archiver.gzip.GZipUnArchiver;
import org.codehaus.plexus.archiver.tar.TarBZip2UnArchiver;
import org.codehaus.plexus.archiver.tar.TarGZipUnArchiver;
import org.codehaus.plexus.archiver.zip.ZipUnArchiver;
import org.codehaus.plexus.logging.console.ConsoleLogger;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Here are all the code used to manipulate files.
 */
public final class FileUtility {
	private static final Logger LOGGER =
		Logger.getLogger("org.belvinia.alligator");

	/**
	 * This is a utility class, i.e. one is not supposed to create an
	 * instance from outside.
	 */
	private FileUtility() {}

	/**
	 * Take a file as an input and fix its permission according to its content.
	 * A file will be marked as executable based on its mimetype:
	 *   application/*
	 * @param file The file we want to fix the permission.
	 */
	private static void fixPermissions(final File file) {
		/* Properly mark as executable only files that might really be
		 * executable: ignore directories for instance */
		if (file.isFile()) {
			/* Analyse the content of the file to see if it is a valid binary */
			try {
				AutoDetectParser parser = new AutoDetectParser();
				// With an empty parser map only type detection runs and no content is extracted,
				// yet the detected type is still stored under CONTENT_TYPE.
				parser.setParsers(new HashMap<>());
				Metadata metadata = new Metadata();
				// The file name lets the detector use the extension as a hint alongside the
				// leading bytes.
				metadata.add(Metadata.RESOURCE_NAME_KEY, file.getName());
				try (FileInputStream stream = new FileInputStream(file)) {
					parser.parse(stream, new DefaultHandler(),
						metadata, new ParseContext());
				}
				/* Test the content */
				String mimeType = metadata.get(Metadata.CONTENT_TYPE);
				LOGGER.finest("Content-type for file " + file + " is: " + mimeType);
				if (mimeType.startsWith("application/")) {
					// ownerOnly is false, so the executable bit is set for all users, not just the
					// owner.
					file.setExecutable(true, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Copy a file to another.
	 * @param toCopy The file to be copied.
	 * @param destFile The destination for the copy.
	 */
	public static void copyFile(final File toCopy, final File destFile)  {
		try {
			// copyStream closes both streams, including the one opened here, which is also closed
			// when the destination cannot be opened.
			try (FileInputStream in = new FileInputStream(toCopy)) {
				copyStream(in, new FileOutputStream(destFile));
			}
			fixPermissions(destFile);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Copy a stream to a file.
	 * @param toCopy The input stream to copy.
	 * @param destFile The destination file.
	 */
	public static void copyFile(final InputStream toCopy, final File destFile) {
		try {
			// The caller's stream is closed by copyStream and cannot be reused afterwards.
			copyStream(toCopy, new FileOutputStream(destFile));
			fixPermissions(destFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Copy a file inside a Jar file to the local filesystem.
	 * @param jarConnection The file to be copied.
	 * @param destination The destination for the copy.
	 */
	public static void copyFile(final JarURLConnection jarConnection, final File destination) {
		LOGGER.finer("Copying JAR " + jarConnection);
		try {
			JarFile jarFile = jarConnection.getJarFile();
			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				// Exact name match, so only the single entry named by the URL is copied; the loop
				// still scans every entry.
				if (entry.getName().equals(jarConnection.getEntryName())) {
					assert !entry.isDirectory(); /* Should be a file */
					InputStream entryInputStream = jarFile.getInputStream(entry);
					copyStream(entryInputStream , destination);
					entryInputStream.close();
				}
			}
			// If no entry matched, the destination may not exist; fixPermissions then does nothing
			// because it only acts on plain files.
			fixPermissions(destination);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Copy a resource where ever it is.
	 * @param originUrl The URL we want to get the resources from.
	 * @param destination Where ever the resource should be saved on this local
	 *        host.
	 */
	public static void copyFile(final URL originUrl, final File destination) {
		LOGGER.finer("Copying URL " + originUrl);
		try {

			URLConnection urlConnection = originUrl.openConnection();
			if (urlConnection instanceof JarURLConnection) {
				copyFile((JarURLConnection) urlConnection, destination);
			} else {
				// Any non-jar URL is read as a local file path taken from the decoded URL path.
				copyFile(new File(originUrl.toURI().getPath()), destination);
			}
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Extract an archive to its current location.
	 * Does nothing if the archive is not recognized.
	 * @param file The archive to be extracted.
	 */
	private static void extract(final File file) {
		try {
			AbstractUnArchiver unarchiver = null;
			// Order matters: ".tar.gz" and ".tar.bz2" must be tested before the plain ".gz" and
			// ".bz2" cases, or "a.tar.gz" would only be gunzipped to "a.tar" instead of unpacked.
			if (file.getName().endsWith(".zip")) {
				unarchiver = new ZipUnArchiver(file);
			} else if (file.getName().endsWith(".tgz")
					|| file.getName().endsWith(".tar.gz")) {
				unarchiver = new TarGZipUnArchiver(file);
			} else if (file.getName().endsWith(".tbz2")
					|| file.getName().endsWith(".tar.bz2")) {
				unarchiver = new TarBZip2UnArchiver(file);
			} else if (file.getName().endsWith(".gz")) {
				// This one gets its source file only through setSourceFile below, like the others.
				unarchiver = new GZipUnArchiver();
			} else if (file.getName().endsWith(".bz2")) {
				unarchiver = new BZip2UnArchiver(file);
			}
			if (unarchiver != null) {
				// Silences plexus console output; progress goes to LOGGER instead.
				unarchiver.enableLogging(new ConsoleLogger(ConsoleLogger.LEVEL_DISABLED, ""));
				LOGGER.finest("Extracting " + file.getAbsolutePath());
				unarchiver.setSourceFile(file);
				// Unpacks next to the archive, into the same directory; the archive itself is left
				// in place.
				// A compressed single file unpacks to a file: its name without the suffix.
				if (unarchiver instanceof GZipUnArchiver || unarchiver instanceof BZip2UnArchiver)
					unarchiver.setDestFile(new File(file.getParentFile(), file.getName().replaceAll("\\.(gz|bz2)$", "")));
				else
					unarchiver.setDestDirectory(file.getParentFile());
				unarchiver.extract();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Recursively copy the content of toCopy to destDir.
	 * @param toCopy From where to copy resources to destDir.
	 * @param destDir Where to save what was in toCopy.
	 * @param createDestination Whether or not to create destDir without
	 *        considering its name, or instead create a file in destDir with
	 *        toCopy file name.
	 */
	private static void copyFilesRecursively(final File toCopy, final File destDir,
			final boolean createDestination) {
		LOGGER.finer("Copying File " + toCopy.getAbsolutePath());
		// Only checked when assertions are enabled.
		assert destDir.isDirectory();
		if (!toCopy.isDirectory()) {
			/* Plain file: copy it, then unpack it if it is an archive. */
			File dst = new File(destDir, toCopy.getName());
			copyFile(toCopy, dst);
			// Copied archives are unpacked inside destDir, alongside the copy.
			extract(dst);
		} else {
			// Only the top-level call passes false, so the root's contents merge directly into the
			// destination; every child passes true and keeps its own name.
			final File newDestDir =
				createDestination ? new File(destDir, toCopy.getName()) : destDir;
			ensureDirectoryExists(newDestDir);
			for (File child : toCopy.listFiles()) {
				copyFilesRecursively(child, newDestDir, true);
			}
		}
	}

	/**
	 * Recursively get the resources for a given entry name.
	 * @param jarConnection The Jar file to copy resources from.
	 * @param destDir The destination were to save what was in url.
	 */
	private static void copyJarResourcesRecursively(final JarURLConnection jarConnection, final File destDir) {
		LOGGER.finer("Copying JAR " + jarConnection);

		try {
			JarFile jarFile = jarConnection.getJarFile();
			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				// Prefix match copies the whole subtree; removeStart strips the prefix, so with
				// entry name "res/" the entry "res/bin/tool" lands at destDir/bin/tool.
				if (entry.getName().startsWith(jarConnection.getEntryName())) {
					String filename = StringUtils.removeStart(
						entry.getName(), jarConnection.getEntryName());
					File f = new File(destDir, filename);
					if (entry.isDirectory()) {
						// mkdir creates one level only, so a parent directory entry must have come
						// earlier in the jar.
						ensureDirectoryExists(f);
					} else {
						InputStream entryInputStream = jarFile.getInputStream(entry);
						copyFile(entryInputStream, f);
						entryInputStream.close();
						extract(f);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Copy the given an URL representing a recursive structure to a location
	 * given by a file instance.
	 * @param origin From where to copy resources to destination.
	 * @param destination The destination were to save what was in origin.
	 */
	public static void copyDirectory(final URL origin, final File destination) {
		LOGGER.finer("Copying URL " + origin);
		try {
			/* Open origin source */
			URLConnection urlConnection = origin.openConnection();
			if (urlConnection instanceof JarURLConnection) {
				copyJarResourcesRecursively((JarURLConnection) urlConnection,
					destination);
			} else {
				copyFilesRecursively(new File(origin.toURI().getPath()), destination,
					false);
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Copy a given opened stream to the destination file.
	 * @param is The InputStream to be copied.
	 * @param f The destination file to put the content of is to.
	 */
	private static void copyStream(final InputStream is, final File f) {
		try {
			copyStream(is, new FileOutputStream(f));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}


	/**
	 * Copy a given opened stream to another stream, then close both.
	 * @param is The InputStream to be copied.
	 * @param os The OutputStream where InputStream should be copied.
	 */
	private static void copyStream(final InputStream is, final OutputStream os) {
		// Both streams are closed here, even on an error, so every caller hands over ownership of
		// the streams.
		try (is; os) {
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Ensure the given destination exists and is a directory.
	 * @param f The directory to ensure its existence.
	 */
	private static void ensureDirectoryExists(final File f) {
		// Only existence is checked, so a path that already exists passes as is.
		boolean created = f.exists(); /* Already exists */
		// mkdir creates a single level; the parent must already exist.
		created = created || f.mkdir();
		if (!created) {
			throw new IllegalArgumentException("Directory " + f + " cannot be created.");
		}
	}
}
