/*
 * Pairs an AICV mode with a long timestamp as an immutable value that can be parcelled. The mode
 * travels as a nested parcelable ahead of the timestamp, and CREATOR reads them back in that
 * order. equals and hashCode both use the two fields.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class DeviceAICVStatus implements Parcelable {

    @NonNull
    private final DeviceAICVMode mode;

    /**
     * Device uses -1 here for its default status, together with mode UNKNOWN.
     */
    private final  long timestamp;

    public DeviceAICVStatus(@NonNull DeviceAICVMode deviceAICVMode, long timestamp) {
        this.mode = deviceAICVMode;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "DeviceAICVStatus{" +
                "mode=" + mode +
                ", timestamp=" + timestamp +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceAICVStatus that = (DeviceAICVStatus) o;
        return timestamp == that.timestamp && mode == that.mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, timestamp);
    }

    /** GETTER */
    @NonNull
    public DeviceAICVMode getMode() {
        return mode;
    }

    /** GETTER */
    public long getTimestamp() {
        return timestamp;
    }


    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the same order as the reads in CREATOR: the mode first, then the timestamp.
        dest.writeParcelable(mode, flags);
        dest.writeLong(timestamp);
    }

    public static final Creator<DeviceAICVStatus> CREATOR = new Creator<DeviceAICVStatus>() {
        @Override
        public DeviceAICVStatus createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the mode is read before the timestamp, as
            // writeToParcel requires. A null mode in the Parcel throws NullPointerException.
            return new DeviceAICVStatus(
                    (DeviceAICVMode) Objects.requireNonNull(in.readParcelable(DeviceAICVMode.class.getClassLoader())),
                    in.readLong()
            );
        }

        @Override
        public DeviceAICVStatus[] newArray(int size) {
            return new DeviceAICVStatus[size];
        }
    };
}
