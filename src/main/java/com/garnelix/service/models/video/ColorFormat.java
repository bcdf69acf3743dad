/*
 * Color formats, each paired with a fixed native id returned by getNativeId. IpcFrame reports that
 * id as its color format id.
 */
package com.garnelix.service.models.video;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum ColorFormat implements ParcelableEnum {
    YUV420(26)
    ;
    
    private final int mNativeId;

    public final static Parcelable.Creator<ColorFormat> CREATOR = ParcelableEnum.defaultCreator(ColorFormat.class);

    ColorFormat(final int nativeId) {
        mNativeId = nativeId;
    }

    public int getNativeId() {
        return mNativeId;
    }
}
