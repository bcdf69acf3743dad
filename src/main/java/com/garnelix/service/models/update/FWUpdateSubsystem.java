/*
 * Lists the device subsystems whose firmware an update job can target, and can be sent through an
 * Android Parcel.
 */
package com.garnelix.service.models.update;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum FWUpdateSubsystem implements ParcelableEnum {
    Android,
    Audio,
    STM_PT,
    STM_ZF,
    STM_HK,
    Application,
    TAP_MCU;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FWUpdateSubsystem> CREATOR = ParcelableEnum.defaultCreator(FWUpdateSubsystem.class);

}
