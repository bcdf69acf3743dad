/*
 * Reasons the system woke up, each tied to a fixed integer code and carried in Parcels through
 * ParcelableEnum.
 */
package com.garnelix.service.models.housekeeping;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum SystemWakeUpReason implements ParcelableEnum {
    WAKE_REASON_USER_ACTIVITY(2),
    WAKE_REASON_PC_PLUGGED_IN(3),
    WAKE_REASON_PIR_MOTION(7);

    private final int mReason;

    SystemWakeUpReason(int reason) {
        mReason = reason;
    }

    /**
     * Returns the code given to the constant, not its ordinal: WAKE_REASON_PIR_MOTION yields 7
     * although its ordinal is 2.
     */
    public int getValue() {
        return mReason;
    }

    public static final Parcelable.Creator<SystemWakeUpReason> CREATOR = ParcelableEnum.defaultCreator(SystemWakeUpReason.class);
}
