/*
 * Sources a PTZF request can come from, carried across Parcels via ParcelableEnum's default
 * creator.
 */
package com.garnelix.service.models.ptzf;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

/**
 * Source of a PTZF request.
 */
public enum PtzfInput implements ParcelableEnum {
    AICV,
    Remote,
    UVC,
    BLueshell,
    UI,
    Internal;

    public static final Parcelable.Creator<PtzfInput> CREATOR = ParcelableEnum.defaultCreator(PtzfInput.class);
}
