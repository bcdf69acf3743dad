package com.garnelix.service.fwupdate.manifest;

import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Work with manifest as a file and manage it in the manifests directory.
 * Currently we have 2 manifests: current and next.
 */
@SuppressWarnings("WeakerAccess")
public final class FWManifestStoreUtil {

    private static final String                TAG =           "Logi_FWUPDS_" + FWManifestStoreUtil.class.getSimpleName();
    private static final Logger                LOGGER =        LoggerManager.getDefault().getLogger(TAG);
    private static final String                CURRENT_MANIFEST_FILE_NAME = "current_manifest.json";
    private static final String                NEXT_MANIFEST_FILE_NAME = "next_manifest.json";

    private FWManifestStoreUtil() {
    }

    /**
     * Read Current manifest.
     * @return - [Nullable] Current Manifest. Null on error or if there is no current manifest.
     */
    @Nullable
    public static FWManifest readCurrentManifest() {
        return readManifest(CURRENT_MANIFEST_FILE_NAME);
    }

    /**
     * Read Next manifest.
     * @return - [Nullable] Next Manifest. Null on error or if there is no next manifest.
     */
    @Nullable
    public static FWManifest readNextManifest() {
        return readManifest(NEXT_MANIFEST_FILE_NAME);
    }

    /**
     * Read specified manifest.
     * @param name - Name of the manifest.
     * @return - [Nullable] Manifest. Null on error or if there is no such manifest.
     */
    @Nullable
    private static FWManifest readManifest(final String name) {
        // The file is looked up by name inside the manifests directory. A missing file is not an
        // error; it simply means that manifest does not exist yet.
        String curManifestPath        = FWImagesStorage.getManifestsPath() + "/" + name;
        File manifestFile             = new File(curManifestPath);
        if (!manifestFile.exists()) {
            return null;
        }
        // Only IOException is swallowed here, and it yields null. Anything else thrown while
        // parsing reaches the caller.
        try (FileInputStream fStream = new FileInputStream(manifestFile)) {
            return FWManifestParseUtil.parseManifest(fStream);
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Save specified manifest as Current.
     * @param manifest - Manifest to save.
     * @return - `true` if this manifest was saved.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean saveCurrentManifest(final FWManifest manifest) {
        return saveManifest(CURRENT_MANIFEST_FILE_NAME, manifest);
    }

    /**
     * Save specified manifest as a Next.
     * @param manifest - Manifest to save.
     * @return - `true` if this manifest was saved.
     */
    public static boolean saveNextManifest(final FWManifest manifest) {
        return saveManifest(NEXT_MANIFEST_FILE_NAME, manifest);
    }

    /**
     * Delete the Current manifest file from the manifests directory.
     * @return - `true` if the manifest file was deleted.
     */
    public static boolean removeCurrentManifest() {
        LOGGER.traceMethodCall();
        String curManifestPath        = FWImagesStorage.getManifestsPath() + "/" + CURRENT_MANIFEST_FILE_NAME;
        File manifestFile             = new File(curManifestPath);
        // File.delete() also returns false when there was no file to delete, so false does not
        // always mean a failure.
        return manifestFile.delete();
    }

    /**
     * Delete the Next manifest file from the manifests directory.
     * @return - `true` if the next manifest file was deleted.
     */
    public static boolean removeNextManifest() {
        LOGGER.traceMethodCall();
        String curManifestPath        = FWImagesStorage.getManifestsPath() + "/" + NEXT_MANIFEST_FILE_NAME;
        File manifestFile             = new File(curManifestPath);
        return manifestFile.delete();
    }

    /**
     * Save manifest to a file.
     * @param name - Name of the file to use.
     * @param manifest - Manifest to save.
     * @return - `true` if that manifest was saved.
     */
    private static boolean saveManifest(final String name, final FWManifest manifest) {
        LOGGER.traceMethodCall("name", name);

        final String manifestsDirPath = FWImagesStorage.getManifestsPath() + "/";
        File manifestsDir             = new File(manifestsDirPath);
        // mkdir() creates only the last directory of the path. If a parent is missing, it fails
        // and nothing is saved.
        if (!manifestsDir.exists()) {
            // directory doesn't exist - try to create it
            if (!manifestsDir.mkdir()) {
                Log.e(TAG, "Failed to create a directory: " + manifestsDirPath);
                return false;
            }
        }

        final File manifestFile       = new File(manifestsDir.toString() + "/" + name);

        // Opening the stream truncates any existing file with this name, so the old manifest is
        // replaced rather than appended to.
        try (FileOutputStream fStream = new FileOutputStream(manifestFile)) {
            // The text from toString() is exactly what readManifest() later hands to the parser.
            // It is encoded in the platform default charset, which is UTF-8 on Android.
            fStream.write(manifest.toString().getBytes());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to safe: " + manifestFile);
            return false;
        }
    }
}
