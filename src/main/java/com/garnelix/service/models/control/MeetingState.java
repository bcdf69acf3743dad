/*
 * Meeting call states, from incoming or on hold through audio and video calls to idle, carried in
 * Parcels via ParcelableEnum.
 */
package com.garnelix.service.models.control;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum MeetingState implements ParcelableEnum {
    IncomingCall,
    OnHold,
    AudioCall,
    VideoCall,
    AudioVideoCall,
    Idle;

    public static final Parcelable.Creator<MeetingState> CREATOR = ParcelableEnum.defaultCreator(MeetingState.class);
}
