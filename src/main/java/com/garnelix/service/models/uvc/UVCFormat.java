/*
 * Frame pixel formats, made parcelable through the ParcelableEnum default creator.
 */
package com.garnelix.service.models.uvc;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum UVCFormat implements ParcelableEnum {
    YUY2,
    YUY420,
    MJPEG,
    ;
    public final static Parcelable.Creator<UVCFormat> CREATOR = ParcelableEnum.defaultCreator(UVCFormat.class);
}
