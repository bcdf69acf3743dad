/*
 * Names the reason a device update is under way, each constant carrying a string value, and
 * carries it across a Parcel as its ordinal.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public enum DeviceUpdateContext implements Parcelable {
    IDLE("idle"),
    UPDATE_REQUESTED("update_requested"),
    CHECK_REQUESTED("check_requested"),
    UPDATE_TO_VERSION_REQUESTED("update_to_version_requested");

    public static final Creator<DeviceUpdateContext> CREATOR = new Creator<DeviceUpdateContext>() {
        @Override
        public DeviceUpdateContext createFromParcel(Parcel in) {
            final int ordinal = in.readInt();

            // An ordinal past the last constant, such as 7 against four values, decodes to IDLE
            // rather than failing. The mapping depends on declaration order, so reordering
            // constants changes what a written ordinal reads back as.
            return ordinal >= values().length ? IDLE : values()[ordinal];
        }

        @Override
        public DeviceUpdateContext[] newArray(int size) {
            return new DeviceUpdateContext[size];
        }
    };

    @NonNull
    public final String value;

    DeviceUpdateContext(@NonNull String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

}
