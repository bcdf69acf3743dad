/*
 * A width and height pair that crosses process boundaries as two ints, width first.
 */
package com.garnelix.service.models.uvc;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class UVCResolution implements Parcelable {
    private int mWidth;
    private int mHeight;

    public final static Parcelable.Creator<UVCResolution> CREATOR = new Parcelable.Creator<UVCResolution>() {
        @NonNull
        @Override
        public UVCResolution createFromParcel(@NonNull final Parcel in) {
            return new UVCResolution(in);
        }

        @NonNull
        @Override
        public UVCResolution[] newArray(final int size) {
            return new UVCResolution[size];
        }
    };

    /**
     * Reads width and then height, matching writeToParcel's order. Swapping either side would
     * transpose the dimensions.
     */
    public UVCResolution(final Parcel in) {
        mWidth = in.readInt();
        mHeight = in.readInt();
    }

    /**
     * There are no range checks, so zero or negative sizes are stored as given.
     */
    public UVCResolution(final int w, final int h) {
        mWidth = w;
        mHeight = h;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
