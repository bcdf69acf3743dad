/*
 * Names the two kinds of preset, Home and Preset, which can be sent through an Android Parcel.
 */
package com.garnelix.service.models.remote;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum PresetType implements ParcelableEnum {

    Home,
    Preset;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<PresetType> CREATOR = ParcelableEnum.defaultCreator(PresetType.class);

}
