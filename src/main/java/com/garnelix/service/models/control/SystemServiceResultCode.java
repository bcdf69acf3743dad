/*
 * Outcome codes of a system service operation: OK, or a failure kind such as timeout, init or
 * start failure, disconnect or freeze, carried in Parcels.
 */
package com.garnelix.service.models.control;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum SystemServiceResultCode implements ParcelableEnum {
    OK,
    FAILED,
    TIMEOUT,
    INIT_FAILED,
    START_FAILED,
    SERVICE_DISCONNECTED,
    SERVICE_FREEZE;

    public static final Parcelable.Creator<SystemServiceResultCode> CREATOR =
            ParcelableEnum.defaultCreator(SystemServiceResultCode.class);
}
