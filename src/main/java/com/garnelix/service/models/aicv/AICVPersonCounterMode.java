/*
 * Enum of three person-counter modes that crosses a Parcel by constant name through the shared
 * default creator. It can also be resolved from a string or from an ordinal index, and both
 * lookups return null rather than throwing.
 */
package com.garnelix.service.models.aicv;

import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.garnelix.service.models.ParcelableEnum;

public enum AICVPersonCounterMode implements ParcelableEnum {
    DISABLED,
    IN_CALL_ENABLED,
    ALWAYS_ENABLED;

    public static final Parcelable.Creator<AICVPersonCounterMode> CREATOR = ParcelableEnum.defaultCreator(AICVPersonCounterMode.class);

    /**
     * Matching ignores case, so "in_call_enabled" yields IN_CALL_ENABLED. Null, empty or unknown
     * text yields null.
     */
    @Nullable
    public static AICVPersonCounterMode from(@Nullable String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        for (AICVPersonCounterMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }

        return null;
    }

    /**
     * Relies on declaration order: index 2 yields ALWAYS_ENABLED, while -1 or 3 yields null.
     */
    @Nullable
    public static AICVPersonCounterMode fromIndex(int index) {
        if (index < 0 || index >= values().length) {
            return null;
        }

        return AICVPersonCounterMode.values()[index];
    }
}
