package org.test.flashtest.util.root;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the commons-io kind.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a directory with everything in it. A directory that does not exist is left alone.
     * Symbolic links inside are deleted, not followed.
     *
     * @throws IOException when a file or folder can't be deleted, or the path is not a directory
     */
    public static void deleteDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        if (!isSymlink(directory)) {
            cleanDirectory(directory);
        }
        if (!directory.delete()) {
            throw new IOException("Unable to delete directory " + directory + ".");
        }
    }

    /**
     * Deletes everything inside a directory, keeping the directory.
     */
    public static void cleanDirectory(File directory) throws IOException {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("Failed to list contents of " + directory);
        }
        IOException exception = null;
        for (File file : files) {
            try {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else if (!file.delete() && file.exists()) {
                    throw new IOException("Unable to delete file: " + file);
                }
            } catch (IOException e) {
                exception = e;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    private static boolean isSymlink(File file) throws IOException {
        File parent = file.getParentFile();
        File canon = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
    }
}
