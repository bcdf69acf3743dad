/*
 * Immutable pan and tilt pair, created through Builder, rebuilt from a Parcel, or taken from the
 * shared empty instance. Subclasses add more axes by extending both the class and its Builder, and
 * they write their own fields after these two in the Parcel.
 */
package com.garnelix.service.models.ptzf;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Pan Tilt data package
 */
@Immutable
public class PtData implements Parcelable {
    /**
     * Shared zero value, with pan 0 and tilt 0, built by the no-arg constructor.
     */
    public static final PtData empty = new PtData();
    /** Parcelable creator */
    public static final Creator<PtData> CREATOR = new Creator<PtData>() {
        @Override
        public PtData createFromParcel(final Parcel in) {
            return new PtData(in);
        }

        @Override
        public PtData[] newArray(final int size) {
            return new PtData[size];
        }
    };

    private final int pan;
    private final int tilt;

    protected PtData() {
        this.pan = 0;
        this.tilt = 0;
    }

    /** Protected constructor for use in derived classes */
    protected PtData(final Parcel in) {
        // Reads pan then tilt, the order writeToParcel writes them; subclass constructors read
        // their own fields after this returns.
        this.pan = in.readInt();
        this.tilt = in.readInt();
    }

    /** Protected constructor for use in derived classes */
    protected PtData(final Builder builder) {
        this.pan = builder.pan;
        this.tilt = builder.tilt;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(pan);
        dest.writeInt(tilt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints as [pan, tilt], for example [10, -5].
        return "[" + pan + ", " + tilt + "]";
    }

    public int getPan() {
        return pan;
    }

    public int getTilt() {
        return tilt;
    }

    @NotThreadSafe
    public static class Builder {
        private int pan;
        private int tilt;

        public Builder setPan(int pan) {
            this.pan = pan;
            return this;
        }

        public Builder setTilt(int tilt) {
            this.tilt = tilt;
            return this;
        }

        public int getPan() {
            return pan;
        }

        public int getTilt() {
            return tilt;
        }

        /**
         * Zeroes both axes so a Builder can be reused; subclasses extend this to clear their own
         * fields.
         */
        public void reset() {
            this.tilt = 0;
            this.pan = 0;
        }

        @NonNull
        public PtData build() {
            return new PtData(this);
        }
    }
}
