/*
 * The outcome of a single update job, which can be sent through a Parcel; None means no result has
 * been recorded yet.
 */
package com.garnelix.service.models.update;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum FWUpdateResultCode implements ParcelableEnum {
    None,

    Successful,

    RebootRequired,

    Failed;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FWUpdateResultCode> CREATOR = ParcelableEnum.defaultCreator(FWUpdateResultCode.class);

}
