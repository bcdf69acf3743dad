/*
 * Holds an organization's name and a last-modified timestamp in an object that cannot be changed,
 * mapped to JSON by Gson and passable in a Parcel. The public constructors reject a negative
 * timestamp and pass the name through Assert.notNullAndNotEmpty. The Parcel constructor only
 * requires a non-null name.
 */
package com.garnelix.syncdatamodel.model.org;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.garnelix.syncdatamodel.annotation.Comparator;
import com.garnelix.syncdatamodel.annotation.NumericIgnoreIf;
import com.garnelix.syncdatamodel.utils.Assert;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class Organization implements Parcelable {
    @SerializedName("name")
    @NonNull
    private final String name;
    /**
     * Zero is the value the one-argument constructor supplies, and it meets this annotation's
     * less-than-or-equal-to-0 condition.
     */
    @NumericIgnoreIf(comparator = Comparator.IS_LESS_THAN_OR_EQUAL, value = 0)
    @SerializedName("infoTs")
    private final long lastModified;

    public Organization(@NonNull String name) {
        this(name, 0);
    }

    public Organization(@NonNull String name, long lastModified) {
        // This check runs before the name check, so a negative timestamp is reported even when the
        // name is also invalid.
        if (lastModified < 0) {
            throw new IllegalArgumentException("Last modified timestamp cannot be less than 0.");
        }

        this.name = Assert.notNullAndNotEmpty(name);
        this.lastModified = lastModified;
    }

    /**
     * Skips the negative-timestamp and name checks of the public constructor. It trusts that the
     * parcel was written by writeToParcel, in name-then-long order.
     */
    protected Organization(@NonNull Parcel in) {
        name = Objects.requireNonNull(in.readString());
        lastModified = in.readLong();
    }

    @NonNull
    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(lastModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Organization that = (Organization) o;
        // The timestamp takes part in equality, so two organizations with the same name but
        // timestamps 0 and 5 are unequal. hashCode uses the same two fields to stay consistent
        // with this.
        return lastModified == that.lastModified && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lastModified);
    }

    @NonNull
    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @NonNull
        @Override
        public Organization createFromParcel(@NonNull Parcel in) {
            return new Organization(in);
        }

        @NonNull
        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
