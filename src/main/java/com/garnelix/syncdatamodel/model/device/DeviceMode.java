/*
 * Device modes parcelled by constant name, with UNKNOWN as the fallback when reading.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public enum DeviceMode implements Parcelable {
    UNKNOWN,
    DEVICE,
    HOST,
    AUTO;

    public static final Parcelable.Creator<DeviceMode> CREATOR = new Parcelable.Creator<DeviceMode>() {
        @Override
        public DeviceMode createFromParcel(Parcel in) {
            String deviceModeName = in.readString();
            // A name not declared here is logged and read as UNKNOWN, so a sender with a constant
            // this side lacks gets UNKNOWN rather than an exception. Only IllegalArgumentException
            // is caught, so a null name still throws NullPointerException.
            try {
                return DeviceMode.valueOf(deviceModeName);
            } catch (IllegalArgumentException ex) {
                Log.e(DeviceMode.class.getSimpleName(), "Name " + deviceModeName + " not found.", ex);
                return UNKNOWN;
            }
        }

        @Override
        public DeviceMode[] newArray(int size) {
            return new DeviceMode[size];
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
