/*
 * Outcome of an update job, written to a Parcel by constant name and read back with valueOf.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

public enum UpdateResultCode implements Parcelable {
    NONE,
    SUCCESSFUL,
    REBOOT_REQUIRED,
    FAILED;

    public static final Parcelable.Creator<UpdateResultCode> CREATOR = new Parcelable.Creator<UpdateResultCode>() {
        @Override
        public UpdateResultCode createFromParcel(Parcel in) {
            // A name that no constant has makes valueOf throw IllegalArgumentException, and a null
            // string throws NullPointerException, so renaming a constant breaks older parcels.
            return UpdateResultCode.valueOf(in.readString());
        }

        @Override
        public UpdateResultCode[] newArray(int size) {
            return new UpdateResultCode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

}
