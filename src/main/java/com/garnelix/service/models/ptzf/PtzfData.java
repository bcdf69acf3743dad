/*
 * Final pan, tilt, zoom and focus value, created only through Builder, a Parcel or the shared
 * empty instance, since all its constructors are private. Each level of the hierarchy writes its
 * fields after its parent's, so the Parcel holds pan, tilt, zoom and focus in that order. The
 * Parcel constructor reads them back in the same order by chaining to super first. equals and
 * hashCode cover all four values.
 */
package com.garnelix.service.models.ptzf;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Pan, Tilt, Zoom and Focus data package
 */
@Immutable
public final class PtzfData extends PtzData {
    /**
     * Shared zero instance: focus and all inherited axes are 0.
     */
    public final static PtzfData empty = new PtzfData();
    private final int focus;
    /** Parcelable creator */
    public static final Parcelable.Creator<PtzfData> CREATOR = new Parcelable.Creator<PtzfData>() {
        @Override
        public PtzfData createFromParcel(final Parcel in) {
            return new PtzfData(in);
        }

        @Override
        public PtzfData[] newArray(final int size) {
            return new PtzfData[size];
        }
    };

    private PtzfData() {
        super();
        this.focus = 0;
    }

    private PtzfData(final Parcel in) {
        super(in);
        this.focus = in.readInt();
    }

    private PtzfData(final Builder builder) {
        super(builder);

        this.focus = builder.focus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Focus is appended last, after PtzData has written pan, tilt and zoom.
        dest.writeInt(focus);
    }

    public int getFocus() {
        return focus;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints [pan, tilt, zoom, focus].
        return "[" + super.getPan() + ", " + super.getTilt() + ", "
                + super.getZoom() + ", " + focus + "]";
    }

    @Override
    public boolean equals(final Object object) {

        // The getClass check means only another PtzfData can be equal; a PtzData with the same
        // first three values is not.
        if (object == null || getClass() != object.getClass()) {
            return false;
        } else if (object == this) {
            return true;
        } else {
            final PtzfData ptzfData = (PtzfData) object;

            return    ptzfData.getPan() == super.getPan()
                   && ptzfData.getTilt() == super.getTilt()
                   && ptzfData.getZoom() == super.getZoom()
                   && ptzfData.getFocus() == focus;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.getPan(), super.getTilt(), super.getZoom(), focus);
    }

    @NotThreadSafe
    public final static class Builder extends PtzData.Builder {
        private int focus;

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

        /**
         * Overridden only to return PtzfData.Builder, so setZoom(2).setFocus(7) chains.
         */
        @Override
        public Builder setZoom(final int zoom) {
            super.setZoom(zoom);
            return this;
        }

        public Builder setFocus(final int focus) {
            this.focus = focus;
            return this;
        }

        public int getFocus() {
            return focus;
        }

        /**
         * Clears focus after super.reset has zeroed pan, tilt and zoom.
         */
        @Override
        public void reset() {
            super.reset();
            this.focus = 0;
        }

        @NonNull
        @Override
        public PtzfData build() {
            return new PtzfData(this);
        }
    }
}
