package com.garnelix.service.config.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressLint("NewApi")
public class TimestampUtil {
    private static final String TAG = "Logi_CfgS_" + TimestampUtil.class.getSimpleName();

    // ------ key means original Setting key

    // timestamp
    // value = System.currentTimeMillis()
    private static final String TS_POSTFIX = "_ts";

    // hash code of the params joined with "|"
    private static final String HASH_POSTFIX = "_hash";

    private TimestampUtil() throws IllegalAccessException {
        throw new IllegalAccessException("Instance is forbidden");
    }

    /**
     * Returns the time the params for this key last changed. The stored time is kept while the
     * hash of the params, each followed by "|", matches. For example, ("a", 1) hashes "a|1|". Null
     * and empty params both hash "", and a null param appends "null".
     */
    public static long getLastChangedTimestamp(@NonNull ContentResolver contentResolver, @NonNull String key, @Nullable Object... params) {
        // ------ generate HASH-code every time
        // ------ store this code together with the timestamp
        StringBuilder stringBuilder = new StringBuilder();
        if(params != null) {
            for (Object param : params) {
                stringBuilder.append(param).append("|");
            }
        }
        int newStringHash = stringBuilder.toString().hashCode();
        int oldStringHash = Settings.Secure.getInt(contentResolver, key + HASH_POSTFIX, 0);

        long timestamp = Settings.Secure.getLong(contentResolver, key + TS_POSTFIX, 0);

        // A stored timestamp of 0 counts as absent, so the first call for a key always writes. A
        // hash collision keeps the old time.
        if (newStringHash != oldStringHash || timestamp == 0) {
            // ---- hash is different or no timestamp stored
            // ---- new timestamp must be SAVED

            timestamp = System.currentTimeMillis();
            Settings.Secure.putInt(contentResolver, key + HASH_POSTFIX, newStringHash);
            Settings.Secure.putLong(contentResolver, key + TS_POSTFIX, timestamp);
            Log.v(TAG, "New timestamp generated for " + key);
        } else {
            Log.v(TAG, "Old timestamp returned for " + key);
        }
        return timestamp;
    }
}
