/*
 * Names each system service by a short tag, plus DUMMY and ALL, with a CREATOR taken from
 * ParcelableEnum.defaultCreator.
 */
package com.garnelix.service.models.control;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum SystemServiceType implements ParcelableEnum {
    PTZF,
    LED,
    MODE,
    UVC,
    FWUPD,
    HDMI,
    AUDIO,
    CONFIG,
    REMOTE,
    AICV,
    HK,
    USB,
    DUMMY,
    ALL
    ;

    public static final Parcelable.Creator<SystemServiceType> CREATOR = ParcelableEnum.defaultCreator(SystemServiceType.class);

}
