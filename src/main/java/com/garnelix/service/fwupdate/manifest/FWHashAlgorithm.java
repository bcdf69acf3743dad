package com.garnelix.service.fwupdate.manifest;

import android.util.Log;

/**
 * Supported hash algorithms
 */
public enum FWHashAlgorithm {
    /**
     * Secure Hash Algorithm 384-bit
     */
    SHA_384 {
        @Override
        public int base64EncodedHashLength() {
            // 48-byte digest; 48 / 3 * 4 = 64 characters, no padding.
            return 64;
        }
    },
    /**
     * Secure Hash Algorithm 512-bit
     */
    SHA_512 {
        @Override
        public int base64EncodedHashLength() {
            // 64-byte digest; ceil(64 / 3) = 22 groups * 4 = 88 characters, ending in "==".
            return 88;
        }
    },
    /**
     * Message Digest 5
     */
    MD5 {
        @Override
        public int base64EncodedHashLength() {
            // 16-byte digest; ceil(16 / 3) = 6 groups * 4 = 24 characters, ending in "==".
            return 24;
        }
    },
    ;

    /**
     * Length of the standard Base64 text with padding for this algorithm's digest, used to reject
     * malformed hashes before any decoding.
     */
    public abstract int base64EncodedHashLength();

    /**
     * Converts Logi hash algorithm name to the one supported in {@link java.security.MessageDigest}
     *
     * @return MessageDigest constant
     */
    public static String convertToMessageDigestConstant(FWHashAlgorithm hashAlgorithm) {
        // Replace only first occurrence
        return hashAlgorithm.name().replaceFirst("_", "-");
    }

    /**
     * The name must match a constant exactly, e.g. "SHA_384" passes but "SHA-384" or "sha_384" do
     * not. Callers must pass non-null, since Enum.valueOf throws NullPointerException for null and
     * only IllegalArgumentException is caught.
     */
    public static boolean isSupportedAlgorithm(String algorithm) {
        try {
            final FWHashAlgorithm ignored = FWHashAlgorithm.valueOf(algorithm);
            // See also comments in #convertToMessageDigestConstant()
            // Check also MessageDigest once new algorithm is added

            return true;
        } catch (IllegalArgumentException ex) {
            Log.e("Logi_FWUPDS_" + FWHashAlgorithm.class.getSimpleName(), "isSupportedAlgorithm",
                    ex);
            return false;
        }
    }
}
