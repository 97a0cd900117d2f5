/*
 * Creates and removes execution working directories under the configured temporary directory.
 */
package org.belvinia.alligator.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.belvinia.Configuration;

/**
 * Directories of the executions.
 */
public final class Utility {

    private Utility () {}

    /**
     * Creates a new directory in the configured temporary directory.
     */
    public static File createTemporaryDirectory () {
        try {
            File parent = Configuration.instance ().temporaryDirectory ();
            // Makes the parent if missing, since createTempDirectory fails without it; an existing
            // parent is fine.
            parent.mkdirs ();
            return Files.createTempDirectory (parent.toPath (), "execution-").toFile ();
        } catch (IOException e) {
            throw new IllegalStateException ("Cannot create a temporary directory, because: " + e, e);
        }
    }

    /**
     * Deletes a directory and all it holds.
     */
    public static void deleteDirectory (File directory) {
        // A symbolic link is not followed, so only the link itself is removed; a plain file gives
        // null from listFiles and is simply deleted.
        File[] children = Files.isSymbolicLink (directory.toPath ()) ? null : directory.listFiles ();
        if (children != null) {
            for (File child : children) {
                deleteDirectory (child);
            }
        }
        // Runs after the children are gone, because File.delete removes only empty directories.
        directory.delete ();
    }
}
