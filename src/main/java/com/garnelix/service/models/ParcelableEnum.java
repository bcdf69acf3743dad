/*
 * Lets enums travel through a Parcel as their constant name. An implementing enum gets
 * writeToParcel and describeContents as defaults, and passes its class to defaultCreator to build
 * the CREATOR field that reads the name back.
 */
package com.garnelix.service.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Array;

public interface ParcelableEnum extends Parcelable {
    String name();

    /**
     * Reading a null or empty string yields null. A name that is not a constant of clazz makes
     * Enum.valueOf throw IllegalArgumentException. Because values travel by name, reordering
     * constants keeps parcels readable, but renaming a constant does not.
     */
    static <T extends Enum<T>> Parcelable.Creator<T> defaultCreator(Class<T> clazz) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                String name = in.readString();
                if (!TextUtils.isEmpty(name)) {
                    return Enum.valueOf(clazz, name);
                }
                return null;
            }

            @Override
            public T[] newArray(int size) {
                // Array.newInstance creates an array whose runtime component type is the enum
                // class, so the unchecked cast to T[] holds.
                return (T[]) Array.newInstance(clazz, size);
            }
        };
    }

    default void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

    default int describeContents() {
        return 0;
    }
}
