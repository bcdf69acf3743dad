/*
 * Enum of four execution modes that crosses a Parcel by constant name through the shared default
 * creator. It can also be looked up from a string or from an ordinal index, and both lookups
 * return null instead of throwing.
 */
package com.garnelix.service.models.aicv;

import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.garnelix.service.models.ParcelableEnum;

public enum AICVExecutionMode implements ParcelableEnum {
    DISABLED,
    MANUAL,
    RESTRICTED_AUTO,
    ROOM_WATCH;

    public static final Parcelable.Creator<AICVExecutionMode> CREATOR = ParcelableEnum.defaultCreator(AICVExecutionMode.class);

    /**
     * Matching ignores case, so "room_watch" yields ROOM_WATCH. Null, empty or unknown text yields
     * null.
     */
    @Nullable
    public static AICVExecutionMode from(@Nullable String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        for (AICVExecutionMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }

        return null;
    }

    /**
     * Relies on declaration order: index 3 yields ROOM_WATCH, while -1 or 4 yields null.
     */
    @Nullable
    public static AICVExecutionMode fromIndex(int index) {
        if (index < 0 || index >= values().length) {
            return null;
        }

        return AICVExecutionMode.values()[index];
    }
}
