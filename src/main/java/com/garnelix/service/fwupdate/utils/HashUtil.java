package com.garnelix.service.fwupdate.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.fwupdate.manifest.FWHashAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A class for all helper methods regarding hashing
 */
public final class HashUtil {
    private static final String TAG = "Logi_FWUPDS_" + HashUtil.class.getSimpleName();

    private static final int FILE_READING_BUFFER_SIZE = 8192;

    private HashUtil() {
    }

    /**
     * Generates a hash based of required algorithm.
     *
     * @param file to hash
     * @param hashAlgorithm identifier of hashing algorithm to be used
     * @return hashed array of bytes representing the file, or an empty array in case of any error.
     */
    public static byte[] fileHash(File file, FWHashAlgorithm hashAlgorithm) {
        // An empty array is the failure signal for every error, including an unknown algorithm or
        // an unreadable file. Callers test the length rather than catch exceptions.
        if (file == null || !file.exists() || hashAlgorithm == null) {
            return new byte[]{};
        }

        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(FWHashAlgorithm.convertToMessageDigestConstant(hashAlgorithm));
            int len;

            // The file is read in 8 KiB chunks so the whole image never has to fit in memory.
            byte[] data = new byte[FILE_READING_BUFFER_SIZE];
            while ((len = is.read(data)) != -1) {
                md.update(data, 0, len);
            }

            return md.digest();
        } catch (Exception ex) {
            Log.e(TAG, "generateFileHash", ex);
        }

        return new byte[]{};
    }

    /**
     * Convert a sequence of bytes to string encoded as base64 sequence of ASCII characters.
     *
     * @param hash string encoded in bytes
     * @return hash in base64
     */
    public static String base64Encode(byte[] hash) {
        // NO_WRAP keeps the encoding on one line so it can be compared as a single string.
        byte[] encodedHash = Base64.encode(hash, Base64.NO_WRAP);
        return new String(encodedHash, StandardCharsets.UTF_8).trim();
    }

    public static boolean isHashMandatory() {
        // Verification is required unless the no-hash-verification property is set to true.
        return !FWUpdateServiceManager.getServiceConfiguration()
                .getPropertyBoolean("no-hash-verification");
    }

    public static boolean isHashCorrect(File imageFile, FWHashAlgorithm hashAlgorithm,
            String base64Hash) {
        byte[] fileHash = fileHash(imageFile, hashAlgorithm);
        boolean isHashCorrect = false;
        // An empty digest always fails, even against an empty expected hash. A null expected hash
        // also never matches.
        if (fileHash.length > 0) {
            String base64FileHash = base64Encode(fileHash);
            isHashCorrect = TextUtils.equals(base64FileHash, base64Hash);
        }
        return isHashCorrect;
    }
}
