/*
 * Parses dotted firmware version strings into three integer fields and compares them.
 * parseVersionOrFail fills the fields from the right, and parseVersion turns its failure into all
 * zeros. isNewerVersion then compares two parsed versions field by field, from major down.
 * verifyVersion and isIncorrectVersion are separate checks on a single string.
 */
package com.garnelix.service.config.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Scanner;

public class FWVersion {
    private static final String TAG = "Logi_CfgS_" + FWVersion.class.getSimpleName();
    int major;
    int minor;
    int patch;

    @NonNull
    @Override
    public String toString() {
        return "(" + major + ", " + minor + ", " + patch + ')';
    }

    @NonNull
    private static FWVersion parseVersion(@Nullable String version) {
        FWVersion parseVersion = parseVersionOrFail(version);
        if(parseVersion != null){
            return parseVersion;
        }else {
            Log.e(TAG, "Failed to scan manifest version ["+ version + "], use zeros and trigger update");
            return new FWVersion();
        }
    }

    @Nullable
    static FWVersion parseVersionOrFail(@Nullable String version) {
        if(isStringEmpty(version)){
            return null;
        }
        FWVersion updatedVersion = new FWVersion();
        if(!version.contains(".")) {
            try {
                updatedVersion.patch = Integer.parseInt(version);
                return updatedVersion;
            } catch (NumberFormatException ignore) {
                return null;
            }
        }else {
            Scanner scanner = new Scanner(version);
            scanner.useDelimiter("\\.");
            try {
                updatedVersion.patch = scanner.nextInt();
            }catch (Exception ex){
                return null;
            }
            int srcInt = 0;
            try {
                srcInt = scanner.nextInt();
                updatedVersion.minor = updatedVersion.patch;
                updatedVersion.patch = srcInt;
            }catch (Exception ignore){
                return updatedVersion;
            }
            try {
                srcInt = scanner.nextInt();
                updatedVersion.major = updatedVersion.minor;
                updatedVersion.minor = updatedVersion.patch;
                updatedVersion.patch = srcInt;
            }catch (Exception ignore){
                return updatedVersion;
            }
        }
        return updatedVersion;
    }

    public static boolean isNewerVersion(String oldVer, @Nullable String newerVer){
        // Unparseable input on either side becomes (0, 0, 0), so an empty old version loses to any
        // newer version with a nonzero field.
        FWVersion oldFwVersion = parseVersion(oldVer);
        FWVersion newFwVersion = parseVersion(newerVer);
        final boolean result;
        // Compares major first, then minor, then patch; because short strings fill from the right,
        // old "1.2.3" against new "1.3" compares major 1 with 0 and returns false.
        if(newFwVersion.major == oldFwVersion.major
                && newFwVersion.minor == oldFwVersion.minor) {
            result = newFwVersion.patch > oldFwVersion.patch;
        } else if(newFwVersion.major == oldFwVersion.major) {
            result = newFwVersion.minor > oldFwVersion.minor;
        }else {
            result = newFwVersion.major > oldFwVersion.major;
        }
        Log.d(TAG, "isNewerVersion: " + oldFwVersion + " <> " + newFwVersion +  " = " +result);
        return result;
    }

    public static boolean verifyVersion(String version) {
        return parseVersionOrFail(version) != null;
    }

    // ---- empty, 0.0.0 or "na" means invalid version
    public static boolean isIncorrectVersion(String version) {
        return isStringEmpty(version)
                || version.trim().equals("0.0.0")
                || version.trim().toLowerCase().equals("na");
    }

    private static boolean isStringEmpty(@Nullable String value){
        return TextUtils.isEmpty(value) || TextUtils.getTrimmedLength(value) == 0;
    }
}
