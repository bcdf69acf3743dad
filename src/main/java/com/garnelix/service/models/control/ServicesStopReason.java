/*
 * Reason services were stopped; firmware update is its only constant, carried in Parcels via
 * ParcelableEnum.
 */
package com.garnelix.service.models.control;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum ServicesStopReason implements ParcelableEnum {
    FW_UPDATE;

    public static final Parcelable.Creator<ServicesStopReason> CREATOR =
            ParcelableEnum.defaultCreator(ServicesStopReason.class);
}
