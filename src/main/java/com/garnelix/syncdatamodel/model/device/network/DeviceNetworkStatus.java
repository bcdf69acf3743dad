/*
 * Lists device network states, each with an integer API code of -1, 0 or 1, and parcels them by
 * constant name rather than by that code.
 */
package com.garnelix.syncdatamodel.model.device.network;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceNetworkStatus implements Parcelable {
    DISABLED(-1),
    DISCONNECTED(0),
    CONNECTED(1);

    public final int apiValue;

    DeviceNetworkStatus(int apiValue) {
        this.apiValue = apiValue;
    }

    public static final Creator<DeviceNetworkStatus> CREATOR = new Creator<DeviceNetworkStatus>() {
        @Override
        public DeviceNetworkStatus createFromParcel(Parcel in) {
            // Expects the exact constant name written by writeToParcel; any other string makes
            // valueOf throw IllegalArgumentException.
            return DeviceNetworkStatus.valueOf(in.readString());
        }

        @Override
        public DeviceNetworkStatus[] newArray(int size) {
            return new DeviceNetworkStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The apiValue integer is never written, so the parcel form stays independent of the API
        // codes.
        dest.writeString(name());
    }
}
