package com.garnelix.service.models.ptzf;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

/**
 * Model of PTZF types: Pan, Tilt, Zoom and Focus.
 */
public enum PtzfType implements ParcelableEnum {
    Pan,
    Tilt,
    Zoom,
    Focus;

    public static final Parcelable.Creator<PtzfType> CREATOR = ParcelableEnum.defaultCreator(PtzfType.class);

    /**
     * values() returns a new array on each call. The result is 4 for Pan, Tilt, Zoom and Focus.
     */
    public static final int count() {
        return values().length;
    }
}
