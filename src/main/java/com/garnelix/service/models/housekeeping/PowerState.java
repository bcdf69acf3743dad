/*
 * Power states On, Off and Standby, carried in Parcels through ParcelableEnum's default creator.
 */
package com.garnelix.service.models.housekeeping;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum PowerState implements ParcelableEnum {
    On,
    Off,
    Standby;

    public static final Parcelable.Creator<PowerState> CREATOR = ParcelableEnum.defaultCreator(PowerState.class);
}
