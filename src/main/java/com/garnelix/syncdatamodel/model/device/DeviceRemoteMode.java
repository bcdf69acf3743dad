/*
 * Remote modes parcelled by constant name, with UNKNOWN as the fallback when reading, in the same
 * way as DeviceMode.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public enum DeviceRemoteMode implements Parcelable {
    UNKNOWN,
    TEAMS,
    UI,
    PTZ;

    public static final Parcelable.Creator<DeviceRemoteMode> CREATOR = new Parcelable.Creator<DeviceRemoteMode>() {
        @Override
        public DeviceRemoteMode createFromParcel(Parcel in) {
            String name = in.readString();
            // An undeclared name is logged under this class's simple name and read as UNKNOWN. A
            // null name throws NullPointerException from valueOf, which the catch does not cover.
            try {
                return DeviceRemoteMode.valueOf(name);
            } catch (IllegalArgumentException ex) {
                Log.e(DeviceRemoteMode.class.getSimpleName(), "Name " + name + " not found.", ex);
                return UNKNOWN;
            }
        }

        @Override
        public DeviceRemoteMode[] newArray(int size) {
            return new DeviceRemoteMode[size];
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
