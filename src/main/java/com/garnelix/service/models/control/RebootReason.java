/*
 * Reasons for a reboot (firmware update, runtime error, resolution change, service crash), carried
 * in Parcels through ParcelableEnum's default creator.
 */
package com.garnelix.service.models.control;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum RebootReason implements ParcelableEnum {
    FW_UPDATE,
    RUNTIME_ERROR,
    RESOLUTION_CHANGED,
    SERVICE_CRASH;

    public static final Parcelable.Creator<RebootReason> CREATOR = ParcelableEnum.defaultCreator(RebootReason.class);
}
