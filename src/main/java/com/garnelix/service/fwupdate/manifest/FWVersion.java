package com.garnelix.service.fwupdate.manifest;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.ServiceUtils;

import java.util.Scanner;

/**
 * Support class for have a suitable structure for manipulating version numbers in manifest.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class FWVersion {

    private static final String          TAG            = "Logi_FWUPDS_" + FWVersion.class.getSimpleName();

    // Missing parts stay 0, so "7" gives (0, 0, 7).
    int major;
    int minor;
    int patch;


    @Override
    @NonNull
    public String toString() {
        return "(" + major + ", " + minor + ", " + patch + ")";
    }


    /**
     * Parses FW version from the format {major.minor.patch}; all zeros if it can't be parsed.
     */
    @NonNull
    private static FWVersion parseVersion(@Nullable final String version) {
        // Falling back to zeros means any parsable non-zero version counts as newer than an
        // unparsable one. For example, isNewerVersion("abc", "1.0.0") is true and
        // isNewerVersion("1.0.0", "abc") is false.
        FWVersion parsedVersion = parseVersionOrFail(version);
        if (parsedVersion == null) {
            Log.e(TAG, "Failed to scan manifest version [" + version + "]"
                    + ", use zeros and trigger update");
            parsedVersion = new FWVersion();
        }

        return parsedVersion;
    }

    /**
     * Verify if the version string can be parsed and returns the FW version structure.
     */
    @Nullable
    public static FWVersion parseVersionOrFail(@Nullable final String version) {
        if (ServiceUtils.isStringEmpty(version)) {
            return null;
        }

        FWVersion parsedVersion = new FWVersion();

        // Without a dot, the whole string must be an integer, and it becomes the patch.
        if (!version.contains(".")) {
            try {
                parsedVersion.patch = Integer.parseInt(version);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {

            Scanner s = new Scanner(version);
            s.useDelimiter("\\.");
            try {
                parsedVersion.patch = s.nextInt();
            } catch (Exception e) {
                return null;
            }

            try {
                int patch = s.nextInt();
                parsedVersion.minor = parsedVersion.patch;
                parsedVersion.patch = patch;
            } catch (Exception e) {
                // A non-numeric later part stops parsing but keeps what was read, so "1.x" gives
                // (0, 0, 1) rather than null.
                return parsedVersion;
            }

            try {
                int patch = s.nextInt();

                parsedVersion.major = parsedVersion.minor;
                parsedVersion.minor = parsedVersion.patch;
                parsedVersion.patch = patch;
            } catch (Exception e) {
                return parsedVersion;
            }
        }

        return parsedVersion;
    }

    /**
     * Compares 2 versions.
     * @param oldVer - the version to compare against.
     * @param newerVer - the possibly newer version.
     * @return true if newerVer > oldVer
     */

    public static boolean isNewerVersion(String oldVer, @Nullable String newerVer) {
        boolean result = false;
        FWVersion oldFwVersion = parseVersion(oldVer);
        FWVersion newFwVersion = parseVersion(newerVer);


        // Compares major, then minor, then patch. Equal versions return false.
        if ((newFwVersion.major == oldFwVersion.major) && (newFwVersion.minor == oldFwVersion.minor)) {
            result = newFwVersion.patch > oldFwVersion.patch;
        } else if (newFwVersion.major == oldFwVersion.major) {
            result = newFwVersion.minor > oldFwVersion.minor;
        } else {
            result = newFwVersion.major > oldFwVersion.major;
        }

        Log.d(TAG, "isNewerVersion: " + oldFwVersion + " <> " + newFwVersion + " = " + result);
        return result;
    }

    /**
     * Returns true if the version string can be parsed.
     */
    public static boolean verifyVersion(String version) {
        // A version like "1.x" passes, because only the first part has to be numeric.
        return parseVersionOrFail(version) != null;
    }

    /**
     * Returns true if version has incorrect format or higher package should be selected
     * @param version - Can be empty, NA or 0.0.0
     * @return true if the version is empty, "NA" or "0.0.0"
     */
    public static boolean isIncorrectVersion(String version) {
        // The check trims first and ignores case for "na". Only the exact form "0.0.0" matches, so
        // "0.0" is not treated as incorrect here.
        return (ServiceUtils.isStringEmpty(version))
                || (version.trim().equals("0.0.0"))
                || (version.trim().toLowerCase().equals("na"))
                ;
    }

}
