package com.garnelix.service.models.update;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

/**
 * Firmware update operation result or status
 */
public enum FWUpdateReturnCode implements ParcelableEnum {

    OK,                         //Command is accepted

    Busy,                       //Another update IS in progress

    IncorrectValue,
    VersionUnavailable,

    OutOfRange,                 //Attempt to set scheduled update starting date out of the valid period
    /**
     * This constant sits next to OutOfRange, so it belongs with the scheduled start date checks.
     */
    PastDate,

    Failed,

    Off,                        //Requested subsystem FW is switchd off

    BlockedByMeeting,
    BlockedByUserActivity,

    NoInternet,

    ;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FWUpdateReturnCode> CREATOR = ParcelableEnum.defaultCreator(FWUpdateReturnCode.class);
}
