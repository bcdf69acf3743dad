/*
 * Named UVC states, made parcelable through the ParcelableEnum default creator. Nothing in this
 * enum enforces an order between them.
 */
package com.garnelix.service.models.uvc;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum UVCState implements ParcelableEnum {
    Initialized,
    Started,
    StreamStarted,
    StreamStopped,
    Stopped,
    ;
    
    public final static Parcelable.Creator<UVCState> CREATOR = ParcelableEnum.defaultCreator(UVCState.class);
}
