/*
 * Outcomes of a device control request, parcelled by constant name.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceControlResponse implements Parcelable {
    SUCCESS,
    BLOCKED_BY_MEETING,
    BLOCKED_BY_UPDATE,
    FAILED_BY_ERROR;

    /** Parcelable.Creator */
    public static final Creator<DeviceControlResponse> CREATOR =
            new Creator<DeviceControlResponse>() {

                @Override
                public DeviceControlResponse createFromParcel(Parcel in) {
                    // There is no fallback here, so a name this enum does not declare throws
                    // IllegalArgumentException, whereas DeviceMode and DeviceRemoteMode map such a
                    // name to UNKNOWN.
                    return DeviceControlResponse.valueOf(in.readString());
                }

                @Override
                public DeviceControlResponse[] newArray(int size) {
                    return new DeviceControlResponse[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
