/*
 * Carries extra state for one network: SSID, security, signal, frequency, error code, status, an
 * active flag, and the time of the last change. Every field except the timestamp is optional.
 * Nullable boxed values are written into Parcels with marker bytes so that null survives the trip.
 * The Builder supplies defaults (DISCONNECTED status, inactive, current time) for anything not set
 * before build().
 */
package com.garnelix.syncdatamodel.model.device.network;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import javax.annotation.Nullable;

public class DeviceNetworkProperties implements Parcelable {
    @Nullable
    private final String ssid;
    @Nullable
    private final String security;
    /**
     * Boxed so that an absent signal stays distinct from a reading of 0.
     */
    @Nullable
    private final Integer signal;
    @Nullable
    private final String frequency;
    @Nullable
    private final String errorCode;
    @Nullable
    private final DeviceNetworkStatus status;
    @Nullable
    private final Boolean isActive;

    /**
     * Primitive and always present. It takes part in equals, so two otherwise identical values
     * recorded at different times are unequal.
     */
    private final long lastChangesTimestamp;

    /**
     * Package-private, so code outside this package creates instances only through the Builder or
     * the Parcel CREATOR.
     */
    DeviceNetworkProperties(
            @Nullable String ssid,
            @Nullable String security,
            @Nullable Integer signal,
            @Nullable String frequency,
            @Nullable String errorCode,
            @Nullable DeviceNetworkStatus status,
            @Nullable Boolean isActive,
            long lastChangesTimestamp) {
        this.ssid = ssid;
        this.security = security;
        this.signal = signal;
        this.frequency = frequency;
        this.errorCode = errorCode;
        this.status = status;
        this.isActive = isActive;
        this.lastChangesTimestamp = lastChangesTimestamp;
    }

    /**
     * Reads fields in the order writeToParcel writes them; a change to one side must be mirrored
     * on the other.
     */
    protected DeviceNetworkProperties(Parcel in) {
        ssid = in.readString();
        security = in.readString();
        // A leading byte of 0 means no signal followed; any other value means an int comes next.
        if (in.readByte() == 0) {
            signal = null;
        } else {
            signal = in.readInt();
        }
        frequency = in.readString();
        errorCode = in.readString();
        status = in.readParcelable(DeviceNetworkStatus.class.getClassLoader());
        byte tmpIsActive = in.readByte();
        // Decodes the three-state byte: 0 is null, 1 is true, and any other value, which the
        // writer sends as 2, is false.
        isActive = tmpIsActive == 0 ? null : tmpIsActive == 1;
        lastChangesTimestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(security);
        // Presence flag before the value. For example, signal -60 writes byte 1 then int -60,
        // while null writes only byte 0.
        if (signal == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(signal);
        }
        dest.writeString(frequency);
        dest.writeString(errorCode);
        // writeParcelable records a null status as a null marker, and readParcelable returns null
        // for it, so no separate flag is needed.
        dest.writeParcelable(status, flags);
        // Packs the nullable Boolean into one byte: null to 0, true to 1, false to 2.
        dest.writeByte((byte) (isActive == null ? 0 : isActive ? 1 : 2));
        dest.writeLong(lastChangesTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceNetworkProperties> CREATOR = new Creator<DeviceNetworkProperties>() {
        @Override
        public DeviceNetworkProperties createFromParcel(Parcel in) {
            return new DeviceNetworkProperties(in);
        }

        @Override
        public DeviceNetworkProperties[] newArray(int size) {
            return new DeviceNetworkProperties[size];
        }
    };

    @Nullable
    public String getSsid() {
        return ssid;
    }

    @Nullable
    public String getSecurity() {
        return security;
    }

    @Nullable
    public String getFrequency() {
        return frequency;
    }

    @Nullable
    public String getErrorCode() {
        return errorCode;
    }

    @Nullable
    public DeviceNetworkStatus getStatus() {
        return status;
    }

    /**
     * Collapses null to false; callers that need to tell unset from false cannot do so through
     * this getter.
     */
    public boolean isActive() {
        return isActive != null && isActive;
    }

    public long getLastChangesTimestamp() {
        return lastChangesTimestamp;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final DeviceNetworkProperties that = (DeviceNetworkProperties) o;
        // The timestamp is compared first as the cheapest check; status is compared by identity.
        return lastChangesTimestamp == that.lastChangesTimestamp &&
                Objects.equals(ssid, that.ssid) &&
                Objects.equals(security, that.security) &&
                Objects.equals(signal, that.signal) &&
                Objects.equals(frequency, that.frequency) &&
                Objects.equals(errorCode, that.errorCode) &&
                status == that.status &&
                Objects.equals(isActive, that.isActive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                ssid,
                security,
                signal,
                frequency,
                errorCode,
                status,
                isActive,
                lastChangesTimestamp
        );
    }

    @Override
    public String toString() {
        return "DeviceNetworkProperties{" +
                "ssid='" + ssid + '\'' +
                ", security='" + security + '\'' +
                ", signal=" + signal +
                ", frequency='" + frequency + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", status=" + status +
                ", isActive=" + isActive +
                ", lastChangesTimestamp=" + lastChangesTimestamp +
                '}';
    }

    @Nullable
    public Integer getSignal() {
        return signal;
    }

    /**
     * Every setter returns this for chaining and accepts null except setLastChangesTimestamp.
     */
    public static class Builder {
        @Nullable
        private String ssid;
        @Nullable
        private String security;
        @Nullable
        private String frequency;
        @Nullable
        private String errorCode;
        @Nullable
        private Integer signal;
        @Nullable
        private DeviceNetworkStatus status;
        @Nullable
        private Boolean isActive;

        private long lastChangesTimestamp;

        /**
         * The timestamp is taken when the builder is created, not at build(). A builder made at
         * time 1000 and built at 5000 yields 1000 unless setLastChangesTimestamp was called.
         */
        public Builder() {
            this.status = DeviceNetworkStatus.DISCONNECTED;
            this.isActive = false;
            this.lastChangesTimestamp = System.currentTimeMillis();
        }

        public Builder setSsid(@Nullable final String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setSignal(@Nullable final Integer signal) {
            this.signal = signal;
            return this;
        }

        public Builder setSecurity(@Nullable final String security) {
            this.security = security;
            return this;
        }

        public Builder setFrequency(@Nullable final String frequency) {
            this.frequency = frequency;
            return this;
        }

        public Builder setErrorCode(@Nullable final String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setStatus(@Nullable final DeviceNetworkStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Null is allowed and passes through to the instance, where isActive() reports false and
         * the parcel byte is 0.
         */
        public Builder setIsActive(@Nullable final Boolean isActive) {
            this.isActive = isActive;
            return this;
        }

        public Builder setLastChangesTimestamp(long lastChangesTimestamp) {
            this.lastChangesTimestamp = lastChangesTimestamp;
            return this;
        }

        /**
         * Passes current values to a new instance; the builder can be built again with the same or
         * changed values.
         */
        public DeviceNetworkProperties build() {
            return new DeviceNetworkProperties(
                    ssid,
                    security,
                    signal,
                    frequency,
                    errorCode,
                    status,
                    isActive,
                    lastChangesTimestamp
            );
        }
    }
}
