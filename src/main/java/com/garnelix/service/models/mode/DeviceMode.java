/*
 * Device operating mode choices, including UNKNOWN and AUTO, carried in Parcels through
 * ParcelableEnum's default creator.
 */
package com.garnelix.service.models.mode;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum DeviceMode implements ParcelableEnum {
    UNKNOWN,
    DEVICE,
    HOST,
    AUTO;

    public static final Parcelable.Creator<DeviceMode> CREATOR = ParcelableEnum.defaultCreator(DeviceMode.class);

}
