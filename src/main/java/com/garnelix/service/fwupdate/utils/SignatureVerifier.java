/*
 * Checks a Base64 signature over a byte array against the bundled update keys, accepting data
 * signed by either the production or the development key.
 */
package com.garnelix.service.fwupdate.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.PublicKey;
import java.security.Signature;

public final class SignatureVerifier {

    private static final String TAG = "Logi_FWUPDS_" + SignatureVerifier.class.getSimpleName();

    public static boolean verify(final Context context, final byte[] data, final LogiSignature logiSignature) {

        // The production key is tried first, and because || stops at the first true, the
        // development key is loaded and tried only when that check fails.
        return verify(data, logiSignature, OtaPublicKey.get(OtaPublicKey.Key.PROD, context))
                || verify(data, logiSignature, OtaPublicKey.get(OtaPublicKey.Key.DEV, context));
    }

    public static boolean verify(final byte[] data, final LogiSignature logiSignature, final PublicKey publicKey) {

        // Any failure, such as bad Base64, an unknown algorithm name or a key that could not be
        // loaded, lands in the catch and counts as not verified.
        try {
            byte[] sig = Base64.decode(logiSignature.getSignature(), 0);
            final Signature sigVer = Signature.getInstance(logiSignature.getAndroidAlgorithm());
            sigVer.initVerify(publicKey);
            sigVer.update(data);
            return sigVer.verify(sig);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }
}
