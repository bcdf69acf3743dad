/*
 * Defines the three proxy modes a device network can use, each paired with a lowercase API string.
 * Constants cross process boundaries in a Parcel under their constant name, not under that string.
 */
package com.garnelix.syncdatamodel.model.device.network;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public enum DeviceNetworkProxyType implements Parcelable {
    NONE("none"),
    AUTO("auto"),
    MANUAL("manual");

    @NonNull
    public final String apiValue;

    DeviceNetworkProxyType(@NonNull String apiValue) {
        this.apiValue = apiValue;
    }

    public static final Creator<DeviceNetworkProxyType> CREATOR = new Creator<DeviceNetworkProxyType>() {
        @Override
        public DeviceNetworkProxyType createFromParcel(Parcel in) {
            // Reads back the name written by writeToParcel; a string that matches no constant
            // makes valueOf throw IllegalArgumentException.
            return DeviceNetworkProxyType.valueOf(in.readString());
        }

        @Override
        public DeviceNetworkProxyType[] newArray(int size) {
            return new DeviceNetworkProxyType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name() rather than apiValue, so renaming a constant breaks reading parcels
        // written with the old name.
        dest.writeString(name());
    }
}
