package com.garnelix.syncdatamodel.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Assert class, in order to validate different data type
 */
@ThreadSafe
public final class Assert {

    /**
     * Returns the given string if it is neither null nor empty.
     *
     * @param string the value to check
     * @return the same value
     */
    @NonNull
    public static String notNullAndNotEmpty(@Nullable String string) {
        // Null is reported as NullPointerException, while an empty string gets
        // IllegalArgumentException, so callers can tell the two apart.
        if (string == null) {
            throw new NullPointerException("String argument is null.");
        }

        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("String argument cannot be empty.");
        }

        return string;
    }

    /**
     * Returns "" for null and any other value unchanged, so the result is never null.
     */
    @NonNull
    public static String emptyStringIfNull(@Nullable String string) {
        if (string == null) {
            return "";
        }
        return string;
    }

    /**
     * Utility class with a private constructor to prevent instantiation.
     */
    private Assert() {
        throw new UnsupportedOperationException("Non-instantiable class.");
    }
}
