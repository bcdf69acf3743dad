/*
 * Carries one display's description across process boundaries as a Parcelable value, with value
 * equality over its fields. The Parcel constructor and writeToParcel must agree on field order.
 * Android uses CREATOR to rebuild instances on the receiving side.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * Immutable value for one display connected to the device: its system id, name, size in pixels
 * and refresh rate in Hz. Equality covers all five fields, so a set of displays changes when any
 * of them does.
 */
@Immutable
public final class DeviceDisplay implements Parcelable {

    /**
     * Has no getter, but still takes part in parceling, equals, hashCode and toString.
     */
    private final int displayId;
    @NonNull
    private final String name;
    private final int width;
    private final int height;
    private final int refreshRate;

    public DeviceDisplay(int displayId, @NonNull String name, int width, int height, int refreshRate) {
        this.displayId = displayId;
        this.name = name;
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private DeviceDisplay(Parcel in) {
        this.displayId = in.readInt();
        // A null name in the parcel throws NullPointerException here, which keeps name non-null as
        // equals needs when it calls name.equals.
        this.name = Objects.requireNonNull(in.readString());
        this.width = in.readInt();
        this.height = in.readInt();
        this.refreshRate = in.readInt();
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    /**
     * No file descriptors are written, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A change to the order or types here needs the same change in the Parcel constructor;
     * otherwise fields are read shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(displayId);
        dest.writeString(name);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(refreshRate);
    }

    /**
     * Parcelable requires this public static field; createFromParcel delegates to the private
     * Parcel constructor.
     */
    public static final Creator<DeviceDisplay> CREATOR = new Creator<DeviceDisplay>() {
        @Override
        public DeviceDisplay createFromParcel(Parcel in) {
            return new DeviceDisplay(in);
        }

        @Override
        public DeviceDisplay[] newArray(int size) {
            return new DeviceDisplay[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof; the class is final, so the two
        // agree.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceDisplay that = (DeviceDisplay) o;
        return displayId == that.displayId &&
                width == that.width &&
                height == that.height &&
                refreshRate == that.refreshRate &&
                name.equals(that.name);
    }

    /**
     * Uses the same five fields as equals, so equal displays hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(displayId, name, width, height, refreshRate);
    }

    @Override
    public String toString() {
        return "DeviceDisplay{" +
                "displayId=" + displayId +
                ", name='" + name + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", refreshRate=" + refreshRate +
                '}';
    }
}
