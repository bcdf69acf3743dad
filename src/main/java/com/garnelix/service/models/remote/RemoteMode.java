package com.garnelix.service.models.remote;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

/**
 * Determines which control button handling is used at the moment.
 */
public enum RemoteMode implements ParcelableEnum {

    teams,
    ui,
    ptz;

    /**
     * Android finds CREATOR by reflection when unparcelling, so keep it even though nothing here
     * uses it.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RemoteMode> CREATOR = ParcelableEnum.defaultCreator(RemoteMode.class);
}
