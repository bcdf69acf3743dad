/*
 * NETWORK, USB_PUSH and ZIP_FILE are the firmware sources that FWUpdateFlow's factory methods
 * branch on.
 */
package com.garnelix.service.models.update;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

/**
 * Firmware update source type
 */
public enum FWUpdateSource implements ParcelableEnum {

    NETWORK,
    USB_PUSH,
    ZIP_FILE,

    ;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FWUpdateSource> CREATOR = ParcelableEnum.defaultCreator(FWUpdateSource.class);
}
