/*
 * Names the call states by the integer codes 0 to 4 and builds a code-to-constant table on class
 * load for reverse lookup.
 */
package com.garnelix.service.models.audio;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.garnelix.service.models.ParcelableEnum;

import java.util.HashMap;
import java.util.Map;

public enum CallState implements ParcelableEnum {
    Idle(0),
    Active(1),
    UsbEnumeration(2),
    Ring(3),
    OnHold(4);

    int value;
    public int getValue() {
        return value;
    }
    public static final Parcelable.Creator<CallState> CREATOR = ParcelableEnum.defaultCreator(CallState.class);
    private static Map map = new HashMap<Integer, CallState>();

    CallState(int value) {
        this.value = value;
    }

    static {
        for (CallState enums : CallState.values()) {
            map.put(enums.value, enums);
        }
    }

    /**
     * Looks the code up in the table, so 3 gives Ring while 5 or -1 give null; callers must check
     * for null.
     */
    @Nullable
    public static CallState valueOf(int value) {
        return (CallState) map.get(value);
    }
}
