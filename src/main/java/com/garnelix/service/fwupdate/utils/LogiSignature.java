package com.garnelix.service.fwupdate.utils;

import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.utils.ServiceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Representation of Logi signature.
 * Signature format:
 * algorithm=rsa_pkcs1-pss_sha512,signature=<base64 encoded signature>
 */
public final class LogiSignature {
    private static final String TAG = "Logi_FWUPDS_" + LogiSignature.class.getSimpleName();

    private static final String FIELD_ALGORITHM = "algorithm";
    private static final String FIELD_SIGNATURE = "signature";

    /**
     * The double-brace initializer creates an anonymous HashMap subclass, which is why the serial
     * warning is suppressed.
     */
    @SuppressWarnings("serial")
    /*
     * Maps supported Logi algorithm names to the Android signature algorithm names.
     */
    private static final Map<String, String> ALGORITHM_MAPPING = new HashMap<String, String>() {
        {
            // Only these two names pass parse(); any other algorithm is rejected with
            // IllegalArgumentException.
            put("rsa_pkcs1-pss_sha512", "SHA512withRSA/PSS");
            put("rsa_pkcs1-pss_sha256", "SHA256withRSA/PSS");
        }
    };

    /**
     * Algorithm part of Logi signature.
     */
    private final String mAlgorithm;

    /**
     * Signature part of Logi signature.
     */
    private final String mSignature;

    /**
     * Parser method for signature.
     *
     * @param signature Signature in the format algorithm=<algorithm>,signature=<base64 encoded signature>
     * @return LogiSignature instance representing provided signature.
     * @throws IllegalArgumentException When provided signature is empty, has incorrect format or
     *                                  there is no such algorithm that would be supported.
     */
    public static LogiSignature parse(@Nullable String signature) throws IllegalArgumentException {
        Log.d(TAG, "parse: " + signature);
        if (ServiceUtils.isStringEmpty(signature)) {
            throw new IllegalArgumentException("Signature is empty");
        }

        // should have at least two fields: algorithm and signature
        final String[] fields = signature.split(",");
        // Fewer than two comma-separated parts fails before any key is checked. Extra parts are
        // allowed.
        if (fields.length < 2) {
            throw new IllegalArgumentException("Signature is not complete." +
                    " Expected at least two fields: \"" + FIELD_ALGORITHM + "\" and \"" + FIELD_SIGNATURE + "\"");
        }

        final Map<String, String> values = new HashMap<>();
        for (String field : fields) {
            final String[] splitField = field.split("=");
            // A field without "=" is logged and skipped rather than failing the parse. The
            // required-field checks below still catch a missing key.
            if (splitField.length < 2) {
                Log.e(TAG, "Signature field " + field + " is not correct." +
                        " Expected that each field follows schema: key=value");
                continue;
            }

            // A repeated key keeps its last value.
            values.put(splitField[0], splitField[1]);
        }

        checkField(FIELD_ALGORITHM, values);
        checkField(FIELD_SIGNATURE, values);

        // The algorithm value is checked only after both fields are confirmed present.
        checkAlgorithmValue(values.get(FIELD_ALGORITHM));

        return new LogiSignature(values.get(FIELD_ALGORITHM), values.get(FIELD_SIGNATURE));
    }

    private static void checkField(String field, Map<String, String> values) throws IllegalArgumentException {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("Provided signature doesn't contain " + field + " field.");
        }
    }

    private static void checkAlgorithmValue(String algorithm) {
        if (!ALGORITHM_MAPPING.containsKey(algorithm)) {
            throw new IllegalArgumentException("Provided algorithm " + algorithm + " is not supported.");
        }
    }

    /**
     * The public constructor does no validation, so an unsupported algorithm only surfaces when
     * getAndroidAlgorithm is called.
     */
    public LogiSignature(String algorithm, String signature) {
        mAlgorithm = algorithm;
        mSignature = signature;
    }

    /**
     * Getter for signature.
     *
     * @return Signature as encoded using the algorithm.
     */
    public String getSignature() {
        return mSignature;
    }

    /**
     * Getter for algorithm, mapped for Android compatibility purposes.
     *
     * @return String value for algorithm used to encode signature.
     */
    public String getAndroidAlgorithm() {
        String androidAlgorithm = ALGORITHM_MAPPING.get(mAlgorithm);
        if (androidAlgorithm != null) {
            return androidAlgorithm;
        } else {
            throw new IllegalArgumentException("Provided algorithm: " + mAlgorithm + " is not supported");
        }
    }
}
