package com.garnelix.service.fwupdate.utils;

import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A class for files helper methods
 */
public final class FileUtil {

    private static final String TAG = "Logi_FWUPDS_" + FileUtil.class.getSimpleName();

    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private FileUtil() {}

    /**
     * Creates a subdirectory inside the given parent directory. A regular file of the same name
     * is removed first.
     *
     * @param parent        parent directory of which to create a subdirectory.
     * @param subdirectory  name of the subdirectory to create.
     * @return the subdirectory, or null if it could not be created.
     */
    @Nullable
    public static File createSubdirectory(String parent, String subdirectory) {
        LOGGER.traceMethodCall("parent", parent, "subdirectory", subdirectory);
        // An existing directory is returned as it is, with its contents untouched.
        File file = new File(parent + File.separator + subdirectory);

        // A regular file in the way has to go first, otherwise mkdirs would fail on that path.
        if (file.exists() && !file.isDirectory()) {
            if (!file.delete()) {
                Log.e(TAG, "Failed to remove file: " + file + " to have a directory there");
                return null;
            }
        }

        // mkdirs also creates any missing parent directories.
        if (!file.exists() && !file.mkdirs()) {
            Log.e(TAG, "Failed to create a directory: " + file);
            return null;
        }

        return file;
    }

    /**
     * Deletes a file
     *
     * @param file to be deleted
     */
    public static void deleteFile(File file) {
        try {
            // A missing file is not an error. Any I/O failure, such as a non-empty directory, is
            // swallowed, so callers get no signal that the deletion failed.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            // nothing to do here
        }
    }

    /**
     * Deletes the contents of a directory recursively
     *
     * @param parent the directory whose contents to delete
     */
    public static void deleteDirectory(File parent) {
        // Only the contents are removed; the parent directory itself remains.
        File[] files = parent.listFiles();
        // listFiles returns null when parent is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Contents are removed first because a directory must be empty before it can be
            // deleted.
            if (file.isDirectory()) {
                deleteDirectory(file);
            }
            deleteFile(file);
        }
    }

    /**
     * Returns a random name that can be used as a file name.
     *
     * @return a file name formed of digits.
     */
    public static String generateRandomFileName() {
        long fileNameLong = new java.util.Random().nextLong();

        // Math.abs(Long.MIN_VALUE) stays negative, so map that value to 0.
        if (fileNameLong == Long.MIN_VALUE) {
            fileNameLong = 0;
        } else {
            fileNameLong = Math.abs(fileNameLong);
        }

        return Long.toString(fileNameLong);
    }

}
