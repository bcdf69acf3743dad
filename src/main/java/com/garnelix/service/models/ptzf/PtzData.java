/*
 * Adds a zoom value to the pan and tilt of PtData. It keeps the parent's Parcel layout and appends
 * zoom after it, so a Parcel holds pan, tilt and zoom in that order. Builder overrides the parent
 * setters only to return its own type, which lets chained calls reach setZoom. equals and hashCode
 * compare all three values.
 */
package com.garnelix.service.models.ptzf;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/** Zoomable Pan Tilt data package */
@Immutable
public class PtzData extends PtData {
    /**
     * Shared instance with pan, tilt and zoom all 0.
     */
    public static final PtzData empty = new PtzData();
    /** Parcelable creator */
    public static final Parcelable.Creator<PtzData> CREATOR = new Parcelable.Creator<PtzData>() {
        @Override
        public PtzData createFromParcel(final Parcel in) {
            return new PtzData(in);
        }

        @Override
        public PtzData[] newArray(final int size) {
            return new PtzData[size];
        }
    };

    private final int zoom;

    protected PtzData() {
        super();
        this.zoom = 0;
    }

    protected PtzData(final Parcel in) {
        // super(in) must run first to consume pan and tilt before zoom is read.
        super(in);
        this.zoom = in.readInt();
    }

    protected PtzData(final Builder builder) {
        super(builder);
        this.zoom = builder.zoom;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(zoom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints [pan, tilt, zoom]; for example, pan 5, tilt -3 and zoom 2 give [5, -3, 2].
        return "[" + super.getPan() + ", " + super.getTilt() + ", " + zoom + "]";
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(final Object object) {

        // Uses getClass, not instanceof, so a PtzData never equals a PtzfData, even one with the
        // same pan, tilt and zoom.
        if (object == null || getClass() != object.getClass()) {
            return false;
        } else if (object == this) {
            return true;
        } else {
            final PtzData ptzData = (PtzData) object;

            return    ptzData.getPan() == super.getPan()
                   && ptzData.getTilt() == super.getTilt()
                   && ptzData.getZoom() == zoom;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.getPan(), super.getTilt(), zoom);
    }

    @NotThreadSafe
    public static class Builder extends PtData.Builder {
        private int zoom;

        /**
         * Covariant return: new PtzData.Builder().setPan(5).setZoom(2) compiles because setPan
         * returns this Builder type.
         */
        @Override
        public Builder setPan(final int pan) {
            super.setPan(pan);
            return this;
        }

        @Override
        public Builder setTilt(final int tilt) {
            super.setTilt(tilt);
            return this;
        }

        public Builder setZoom(final int zoom) {
            this.zoom = zoom;
            return this;
        }

        public int getZoom() {
            return zoom;
        }


        @Override
        public void reset() {
            super.reset();
            this.zoom = 0;
        }

        @NonNull
        @Override
        public PtzData build() {
            return new PtzData(this);
        }
    }
}
