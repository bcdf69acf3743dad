package com.garnelix.service.fwupdate.manifest;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.garnelix.service.utils.ServiceUtils;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility methods for parsing FW update manifest files.
 */
public final class FWManifestParseUtil {

    private static final String TAG = "Logi_FWUPDS_" + FWManifestParseUtil.class.getSimpleName();

    private FWManifestParseUtil() {
    }

    /**
     * Parses manifest data extracted from the device.
     *
     * @param str manifest as a JSON string
     * @return instance of {@link FWManifest} or {@code null}
     */
    @Nullable
    public static FWManifest parseManifest(@NonNull final String str) {
        Log.d(TAG, "parseManifest: str");
        // Empty input returns null without calling Gson, same as a parse failure.
        if (ServiceUtils.isStringEmpty(str)) {
            return null;
        }

        Gson converter = new Gson();
        try {
            FWManifest manifest = converter.fromJson(str, FWManifest.class);
            // Gson returns null for blank or whitespace-only JSON instead of throwing.
            if (manifest == null) {
                return null;
            }

            // TODO Report any missing mandatory field(s)

            return manifest;
        } catch (Exception e) {
            // Syntax and mapping errors end here; callers get null without knowing why. No fields
            // are validated, so verifyMandatoryFields must still run on the result.
            Log.e(TAG, "Failed to parse manifest file", e);
        }

        return null;
    }

    /**
     * Parses manifest.json file.
     *
     * @param stream manifest.json
     * @return instance of {@link FWManifest} or {@code null}
     */
    @Nullable
    public static FWManifest parseManifest(@NonNull final InputStream stream) {
        Log.d(TAG, "parseManifest: stream");
        Gson converter = new Gson();
        // Closing the reader also closes the caller's stream. No charset is given, so the platform
        // default (UTF-8 on Android) is used.
        try (InputStreamReader reader = new InputStreamReader(stream)) {
            FWManifest manifest = converter.fromJson(reader, FWManifest.class);
            if (manifest == null) {
                return null;
            }

            // TODO Report any missing mandatory field(s)

            return manifest;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse manifest file", e);
        }

        return null;
    }
}
