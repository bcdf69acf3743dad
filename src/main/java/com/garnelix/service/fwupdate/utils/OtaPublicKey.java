/*
 * Loads one of two RSA public keys bundled as raw resources, for use in checking update
 * signatures. get opens the resource chosen by the Key constant, joins its lines into one Base64
 * string and passes it to parseKey, which decodes it as an X.509 SubjectPublicKeyInfo key. Any
 * failure along the way is logged and turned into a null return.
 */
package com.garnelix.service.fwupdate.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.stream.Collectors;

public final class OtaPublicKey {

    private static final String TAG = "Logi_FWUPDS_" + OtaPublicKey.class.getSimpleName();

    /**
     * Each constant carries the raw resource ID whose text is that key in Base64.
     */
    public enum Key {
        DEV(R.raw.key_dev),
        PROD(R.raw.key_prod);

        private int resource;

        Key(final int resource) {
            this.resource = resource;
        }
    }

    @Nullable
    public static PublicKey get(final Key key, final Context context) {
        try (final InputStream inputStream = context.getResources().openRawResource(key.resource)) {
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                // Lines are joined with no separator, so a key wrapped over several lines becomes
                // one unbroken Base64 string; the resource must hold just the key body for the
                // decode to succeed.
                String keyBase64 = reader.lines().collect(Collectors.joining());
                return parseKey(keyBase64);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error reading public key: " + e.toString());
            return null;
        }
    }

    private static PublicKey parseKey(final String keyBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(keyBase64, 0));
        final KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(spec);
    }
}
