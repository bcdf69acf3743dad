/*
 * Reports the stages of an update, from Started through InProgress to Success, RebootRequired or
 * Failed; it can be sent through a Parcel.
 */
package com.garnelix.service.models.update;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum UpdateState implements ParcelableEnum {
    Started,
    InProgress,
    Success,
    RebootRequired,
    Failed;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UpdateState> CREATOR = ParcelableEnum.defaultCreator(UpdateState.class);

}
