/*
 * Immutable min, max and resolution triple for one PTZF value. It is made directly with the public
 * constructor, through Builder, or from a Parcel, which stores the three ints in that order.
 */
package com.garnelix.service.models.ptzf;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Range of a PTZF value with its resolution.
 */
@Immutable
public class PtzfRange implements Parcelable {
    public static final Creator<PtzfRange> CREATOR = new Creator<PtzfRange>() {
        @Override
        public PtzfRange createFromParcel(final Parcel in) {
            return new PtzfRange(in);
        }

        @Override
        public PtzfRange[] newArray(final int size) {
            return new PtzfRange[size];
        }
    };

    private final int min;
    private final int max;
    private final int resolution;

    /** Construct range from its given constituent parts */
    public PtzfRange(int min, int max, int resolution) {
        this.min = min;
        this.max = max;
        this.resolution = resolution;
    }

    /**
     * Must read min, max and resolution in the same order writeToParcel writes them.
     */
    private PtzfRange(final Parcel in) {
        this.min = in.readInt();
        this.max = in.readInt();
        this.resolution = in.readInt();
    }

    private PtzfRange(final Builder builder) {
        this.min = builder.min;
        this.max = builder.max;
        this.resolution = builder.resolution;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(min);
        dest.writeInt(max);
        dest.writeInt(resolution);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints [min, max, resolution], for example [-170, 170, 1].
        return "[" + min + ", " + max + ", " + resolution + "]";
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getResolution() {
        return resolution;
    }

    @NotThreadSafe
    public final static class Builder {
        private int min;
        private int max;
        private int resolution;

        public Builder setMin(final int min) {
            this.min = min;
            return this;
        }

        public Builder setMax(final int max) {
            this.max = max;
            return this;
        }

        public Builder setResolution(final int resolution) {
            this.resolution = resolution;
            return this;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public int getResolution() {
            return resolution;
        }

        /**
         * A range counts as set when min or max is nonzero; resolution plays no part. Example: min
         * 0 and max 100 give true, while min 0 and max 0 give false even with resolution 5.
         */
        public boolean isValid() {
            return getMin() != 0 || getMax() != 0;
        }

        /**
         * build does not consult isValid, so an unset range still builds.
         */
        @NonNull
        public PtzfRange build() {
            return new PtzfRange(this);
        }
    }
}
