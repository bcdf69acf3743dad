/*
 * Update states are matched to JSON by Gson through each constant's SerializedName string, and the
 * integer value field carries the same number. A Parcel carries the ordinal instead.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public enum UpdateStatus implements Parcelable {
    @SerializedName("-1")
    UNKNOWN(-1),
    @SerializedName("0")
    UP_TO_DATE(0),
    @SerializedName("1")
    UPDATE_AVAILABLE(1),
    @SerializedName("2")
    UPDATE_PENDING(2),
    @SerializedName("3")
    UPDATE_INITIATED(3),
    @SerializedName("4")
    DOWNLOADING_SOFTWARE(4),
    @SerializedName("5")
    READY(5),
    @SerializedName("6")
    UPDATE_IN_PROGRESS(6),
    @SerializedName("7")
    UPDATE_SCHEDULED(7),
    @SerializedName("8")
    UPDATE_FAILED(8);

    public static final Creator<UpdateStatus> CREATOR = new Creator<UpdateStatus>() {
        @Override
        public UpdateStatus createFromParcel(Parcel in) {
            // The ordinal is not the value field: UNKNOWN is ordinal 0 but value -1, and
            // UPDATE_FAILED is ordinal 9 but value 8. A number outside 0 to 9 throws
            // ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public UpdateStatus[] newArray(int size) {
            return new UpdateStatus[size];
        }
    };

    public final int value;

    UpdateStatus(int value) {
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
