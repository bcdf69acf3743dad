/*
 * Lists kinds of peripheral, each with a string value, and passes them through a Parcel by
 * constant name.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public enum PeripheralType implements Parcelable {
    CAMERA("camera"),
    TAP("Tap"),
    MICROPHONE("microphone"),
    MICPOD("micPod"),
    SPEAKER("speaker"),
    REMOTE("remote");

    public static final Creator<PeripheralType> CREATOR = new Creator<PeripheralType>() {
        @Override
        public PeripheralType createFromParcel(Parcel in) {
            // Reads back by name(), not by value, so "CAMERA" decodes while "camera" makes valueOf
            // throw IllegalArgumentException; renaming a constant breaks parcels written under the
            // old name.
            return PeripheralType.valueOf(in.readString());
        }

        @Override
        public PeripheralType[] newArray(int size) {
            return new PeripheralType[size];
        }
    };

    public final String value;

    PeripheralType(@NonNull String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
