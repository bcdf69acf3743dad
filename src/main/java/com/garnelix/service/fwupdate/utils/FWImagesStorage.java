package com.garnelix.service.fwupdate.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.R;
import com.garnelix.service.fwupdate.manifest.FWManifest;
import com.garnelix.service.fwupdate.manifest.FWManifestVisitor;
import com.garnelix.service.models.control.HwModel;
import com.garnelix.service.models.update.FWUpdateSubsystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Set;

/**
 * Simple utilities for looking through the persistent storage
 * containing downloaded firmware images
 */
public final class FWImagesStorage {

    private FWImagesStorage() {
        //empty on purpose
    }

    private static final String TAG = "Logi_FWUPDS_" + FWImagesStorage.class.getSimpleName();

    private static final String IMAGES_DIR = "images";
    private static final String USB_DIR = "usb";
    private static final String MANIFESTS_DIR = "manifests";
    private static final String UPDATE_STORAGE = "/data/vendor/fw_update";

    public static final String IMAGES_PATH = UPDATE_STORAGE + "/" + IMAGES_DIR;

    /**
     * Create firmware images storage when It does not exist
     * @return true if storage has been created successfully
     */
    public static boolean initFolder() {
        File dir = new File(IMAGES_PATH);

        // A plain file sitting at the images path is deleted first, because mkdirs cannot create a
        // directory over it.
        if (dir.exists() && !dir.isDirectory()) {
            if (!dir.delete()) {
                Log.e(TAG, "Failed to remove file: " + dir + " to have a directory there");
                return false;
            }
        }

        // mkdirs also creates any missing parents of the images folder.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e(TAG, "Failed to create a directory: " + IMAGES_PATH);
                return false;
            }
        }

        return true;
    }

    public static String getManifestsPath() {
        return UPDATE_STORAGE + "/" + MANIFESTS_DIR;
    }

    public static Path getUsbImagePath() {
        return Paths.get(UPDATE_STORAGE, USB_DIR);
    }

    /**
     * Get the path to the firmware image with a specific version
     *
     * @param subsystem  the name of the FW subsystem to search for
     * @param modifier   the modifier of the FW to search for
     * @param ver        the FW version to search for
     * @return the image file inside the images folder
     */
    public static File getPathToImage(FWUpdateSubsystem subsystem, String modifier, String ver) {
        // The file name is <subsystem>_<modifier>_<ver>.<ext> inside IMAGES_PATH.
        // cleanRedundantImages keeps files by this exact path, so changing the scheme makes it
        // delete images already stored.
        String ext;
        switch (subsystem) {
            case Application:
                ext = "apk";
                break;
            case Android:
                ext = "zip";
                break;
            case Audio:
                ext = "itb";
                break;
            case STM_ZF:
            case STM_PT:
            case STM_HK:
                ext = "bin";
                break;
            default:
                ext = "img";
                break;
        }
        return new File(IMAGES_PATH + "/" +
                subsystem + "_" +
                modifier + "_" +
                ver + "." +
                ext);
    }

    /**
     * Remove any of the previous FW images that are no longer used
     *
     * @param curManifest  manifest describing the current FW images installed
     * @param nextManifest manifest describing what FW will be updated soon (can be null if unknown)
     */
    public static void cleanRedundantImages(FWManifest curManifest, @Nullable FWManifest nextManifest) {
        Log.d(TAG, "cleanRedundantImages");

        // Android entries are never added to the keep list, so any Android image left in the
        // folder is deleted.
        ArrayList<String> files2keep = new ArrayList<>();

        // compile a list of files to use
        FWManifestVisitor.visit(curManifest, null, (subsystem, modifier, ver, url, size, fname, hasAlgorithm, base64Hash) -> {
            // Ignore Android FW
            if (subsystem == FWUpdateSubsystem.Android) {
                return;
            }
            File file = getPathToImage(subsystem, modifier, ver);
            files2keep.add(file.getPath());
        });

        // append any of the other files from the next manifest (which may be null if we do not know)
        FWManifestVisitor.visit(nextManifest, null, (subsystem, modifier, ver, url, size, fname, hasAlgorithm, base64Hash) -> {
            // Ignore Android FW
            if (subsystem == FWUpdateSubsystem.Android) {
                return;
            }
            File file = getPathToImage(subsystem, modifier, ver);
            // Duplicates are skipped. The list is only checked for membership, so this just keeps
            // it short.
            if (files2keep.contains(file.getPath())) {
                return;
            }
            files2keep.add(file.getPath());
        });

        File directory = new File(IMAGES_PATH);
        if (!directory.isDirectory()) {
            Log.e(TAG, IMAGES_PATH + " is not a directory, impossible");
            return;
        }
        // listFiles returns null when the folder cannot be read. Nothing is deleted in that case.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        // remove any old files with a different version ID
        for (File file : files) {
            // Paths are compared as exact strings. Any file not named from one of the manifests is
            // deleted, including recovery copies and shell_update_ copies.
            if (!files2keep.contains(file.getPath())) {
                deleteFile(file);
            }
        }
    }

    /**
     * Clears all images in the directory
     */
    public static void clearAllImages() {
        Log.d(TAG, "clearAllImages");

        // Only direct entries are removed. A non-empty subfolder makes deleteIfExists throw, and
        // deleteFile ignores that.
        File dir = new File(IMAGES_PATH);
        File[] files = dir.listFiles();

        if (files == null) {
            return;
        }

        for (File file : files) {
            deleteFile(file);
        }
    }

    /**
     * A missing file is not an error. Any other I/O failure is ignored too, so the file may still
     * exist afterwards.
     */
    public static void deleteFile(@NonNull File file) {
        try {
            Log.d(TAG, "Deleting: " + file);
            Files.deleteIfExists(file.toPath());
        } catch (IOException ignore) {
            // ignore
        }
    }

    @Nullable
    public static File getRecoveryImageFile(@NonNull Context context, @NonNull FWUpdateSubsystem subsystem) {
        Log.d(TAG, "getRecoveryImageFile: "+subsystem);

        // -1 means no bundled image. Subsystems other than these four return null.
        int imageResourceId  = -1;
        switch (subsystem) {
            case Audio:
                imageResourceId  = R.raw.audio;
                break;
            case STM_HK:
                imageResourceId = R.raw.stm_hk;
                break;
            case STM_PT:
                // STM_PT uses the stm_pt image only on Kong hardware. Every other model uses
                // stm_pt_kdd.
                imageResourceId  = ServiceConfiguration.getHwModel() == HwModel.Kong ? R.raw.stm_pt : R.raw.stm_pt_kdd;
                break;
            case STM_ZF:
                imageResourceId  = R.raw.stm_zf;
                break;
        }

        if (imageResourceId  == -1) {
            return null;
        }

        try (InputStream initialStream = context.getResources().openRawResource(imageResourceId)) {
                // The image is always written to the same name, with "rcv" as modifier and
                // version, and replaces any earlier copy. Returns null if the copy fails.
                File targetFile = getPathToImage(subsystem, "rcv", "rcv");
                Files.copy(initialStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return targetFile;
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy recovery file to images storage", e);
        }

        return null;
    }

    public static void applyCorrectPermissions(@NonNull File file) throws IOException {
        // Owner read/write, group read, others no access (mode 0640).
        Set<PosixFilePermission> properPermissions = PosixFilePermissions.fromString("rw-r-----");
        Files.setPosixFilePermissions(file.toPath(), properPermissions);
    }
}
