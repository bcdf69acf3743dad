/*
 * Lists the AICV modes and sends each across a Parcel as its own integer code rather than its name
 * or ordinal. Reading maps the code back through a linear search over values().
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enum indicating the current mode of aICV
 */
public enum DeviceAICVMode implements Parcelable {

    /** AICV is disabled */
    DISABLED(0),
    /** AICV runs dynamically based on triggers */
    DYNAMIC(1),
    /** Camera is calibrated on CallStarted */
    AT_CALL_STARTUP(2),
    /** Mode is unknown */
    UNKNOWN(3);


    public static final Parcelable.Creator<DeviceAICVMode> CREATOR =
            new Parcelable.Creator<DeviceAICVMode>() {
                @Override
                public DeviceAICVMode createFromParcel(Parcel source) {
                    return fromCode(source.readInt());
                }

                @Override
                public DeviceAICVMode[] newArray(int size) {
                    return new DeviceAICVMode[size];
                }
            };

    /**
     * Wire value; codes must stay unique, because fromCode returns the first match.
     */
    private final int code;

    DeviceAICVMode(int code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
    }

    /**
     * Codes that match no constant fall back to UNKNOWN instead of throwing. For example, code 7
     * reads as UNKNOWN, while code 1 reads as DYNAMIC.
     */
    private static DeviceAICVMode fromCode(int code) {
        for (DeviceAICVMode mode: values()) {
            if (code == mode.code) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
