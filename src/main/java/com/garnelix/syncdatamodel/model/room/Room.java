/*
 * Holds a room's name, current and maximum occupancy, and last-modified timestamp in an object
 * that cannot be changed, mapped to JSON by Gson and passable in a Parcel. Every way of creating
 * one goes through the four-argument constructor: the Builder, the Parcel constructor and direct
 * calls. So the same non-negative checks always apply. The Builder collects values step by step,
 * and validation happens only when build() is called.
 */
package com.garnelix.syncdatamodel.model.room;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.garnelix.syncdatamodel.annotation.Comparator;
import com.garnelix.syncdatamodel.annotation.NumericIgnoreIf;
import com.garnelix.syncdatamodel.utils.Assert;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

@Immutable
public final class Room implements Parcelable {
    @SerializedName("name")
    @NonNull
    private final String name;
    /**
     * Zero, the Builder's default for an unset count, meets this annotation's
     * less-than-or-equal-to-0 condition. The same holds for maxOccupancy and lastModified.
     */
    @SerializedName("occupancy")
    @NumericIgnoreIf(comparator = Comparator.IS_LESS_THAN_OR_EQUAL, value = 0)
    private final int occupancy;
    @SerializedName("maxOccupancy")
    @NumericIgnoreIf(comparator = Comparator.IS_LESS_THAN_OR_EQUAL, value = 0)
    private final int maxOccupancy;
    @SerializedName("infoTs")
    @NumericIgnoreIf(comparator = Comparator.IS_LESS_THAN_OR_EQUAL, value = 0)
    private final long lastModified;

    public Room(@NonNull String name, int occupancy, int maxOccupancy, long lastModified) {
        // Each number is checked only against zero. Occupancy is not bounded by maxOccupancy, so
        // occupancy 12 with maxOccupancy 10 is accepted.
        if (occupancy < 0) {
            throw new IllegalArgumentException("Occupancy cannot be less than 0.");
        }
        if (maxOccupancy < 0) {
            throw new IllegalArgumentException("Max occupancy cannot be less than 0.");
        }
        if (lastModified < 0) {
            throw new IllegalArgumentException("Last modified timestamp cannot be less than 0.");
        }

        this.name = Assert.notNullAndNotEmpty(name);
        this.occupancy = occupancy;
        this.maxOccupancy = maxOccupancy;
        this.lastModified = lastModified;
    }

    /**
     * Because this goes through the validating constructor, a bad setter value such as
     * setOccupancy(-1) throws IllegalArgumentException only at build().
     */
    private Room(@NonNull Builder builder) {
        this(builder.name, builder.occupancy, builder.maxOccupancy, builder.lastModified);
    }

    /**
     * Reuses the validating constructor, so a parcel holding negative values is rejected. Java
     * evaluates arguments left to right, so the reads happen in string, int, int, long order,
     * matching writeToParcel.
     */
    protected Room(@NonNull Parcel in) {
        this(
                Objects.requireNonNull(in.readString()),
                in.readInt(),
                in.readInt(),
                in.readLong());
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getOccupancy() {
        return occupancy;
    }

    public int getMaxOccupancy() {
        return maxOccupancy;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor's reads. Occupancy and maxOccupancy are
        // both ints, so swapping them would exchange the values without any error.
        dest.writeString(name);
        dest.writeInt(occupancy);
        dest.writeInt(maxOccupancy);
        dest.writeLong(lastModified);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Room room = (Room) o;
        // All four fields take part, so rooms with the same name but different counts or
        // timestamps are unequal; hashCode hashes the same four.
        return occupancy == room.occupancy && maxOccupancy == room.maxOccupancy && lastModified == room.lastModified && name.equals(room.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, occupancy, maxOccupancy, lastModified);
    }

    @NonNull
    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @NonNull
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @NonNull
        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };

    /**
     * A mutable builder whose name is fixed at construction. The counts and timestamp start at 0,
     * which passes validation, so build() works with no setters called.
     */
    @NotThreadSafe
    public static final class Builder {
        @NonNull
        private String name;
        private int occupancy;
        private int maxOccupancy;
        private long lastModified;

        /**
         * The name is checked here and again by Room's constructor at build(), so a bad name fails
         * early.
         */
        public Builder(@NonNull String name) {
            this.name = Assert.notNullAndNotEmpty(name);
        }

        @NonNull
        public Builder setOccupancy(int val) {
            occupancy = val;
            return this;
        }

        @NonNull
        public Builder setMaxOccupancy(int val) {
            maxOccupancy = val;
            return this;
        }

        @NonNull
        public Builder setLastModified(long val) {
            lastModified = val;
            return this;
        }

        /**
         * Each call creates a new Room from the builder's current values, so the builder can be
         * reused after further setter calls.
         */
        @NonNull
        public Room build() {
            return new Room(this);
        }
    }
}
