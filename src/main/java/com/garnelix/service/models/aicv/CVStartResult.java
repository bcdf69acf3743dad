package com.garnelix.service.models.aicv;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

/**
 * Enumeration containing different CV start results
 * <p>
 * NOTE! Do not change orders and add new values to the end of the enum
 */
public enum CVStartResult implements ParcelableEnum {
    OK,
    OK_NO_VF_STREAM,
    FAILED;

    public static final Parcelable.Creator<CVStartResult> CREATOR = ParcelableEnum.defaultCreator(CVStartResult.class);

    /**
     * Lookup is by ordinal, which is why the order must not change. An out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static CVStartResult from(int ordinal) {
        return values()[ordinal];
    }
}
