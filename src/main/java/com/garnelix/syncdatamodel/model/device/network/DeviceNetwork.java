/*
 * Holds one device network as an immutable aggregate of a connection type, IPv4 and IPv6 address
 * settings, proxy settings and extra properties, and carries it across Android Parcels. The nested
 * Builder starts each part from a default sub-builder (DHCP for both address families, no proxy,
 * default properties). Callers adjust those sub-builders in place, and build() assembles a new
 * value from their current state. Parcel writing and reading visit the nested parcelables in one
 * fixed order, and equals and hashCode cover the same five fields.
 */
package com.garnelix.syncdatamodel.model.device.network;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

@SuppressLint("NewApi")
@Immutable
public class DeviceNetwork implements Parcelable {

    /**
     * All five fields are marked non-null; the public constructor stores its arguments as given,
     * while the Parcel constructor enforces non-null with requireNonNull.
     */
    @NonNull
    private final DeviceNetworkType type;
    @NonNull
    private final DeviceNetworkIpInfo deviceNetworkIpV4Info;
    @NonNull
    private final DeviceNetworkIpInfo deviceNetworkIpV6Info;
    @NonNull
    private final  DeviceNetworkProxy deviceNetworkProxy;
    @NonNull
    private final  DeviceNetworkProperties deviceNetworkProperties;

    /**
     * Keeps the given part objects by reference; each of them is itself declared immutable or
     * final-fielded, so sharing them between instances does not let one change the other.
     */
    public DeviceNetwork(
            @NonNull DeviceNetworkType type,
            @NonNull DeviceNetworkIpInfo deviceNetworkIpV4Info,
            @NonNull DeviceNetworkIpInfo deviceNetworkIpV6Info,
            @NonNull DeviceNetworkProxy deviceNetworkProxy,
            @NonNull DeviceNetworkProperties deviceNetworkProperties) {
        this.type = type;
        this.deviceNetworkIpV4Info = deviceNetworkIpV4Info;
        this.deviceNetworkIpV6Info = deviceNetworkIpV6Info;
        this.deviceNetworkProxy = deviceNetworkProxy;
        this.deviceNetworkProperties = deviceNetworkProperties;
    }
    @NonNull
    public DeviceNetworkIpInfo getDeviceNetworkIpV6Info() {
        return deviceNetworkIpV6Info;
    }
    @NonNull
    public DeviceNetworkIpInfo getDeviceNetworkIpV4Info() {
        return deviceNetworkIpV4Info;
    }

    @NonNull
    public DeviceNetworkType getType() {
        return type;
    }

    /**
     * The network keeps no timestamp of its own, so this reads straight through to the properties
     * object and changes whenever a different properties value is supplied.
     */
    public long getLastChangesTimestamp() {
        return deviceNetworkProperties.getLastChangesTimestamp();
    }

    @NonNull
    public DeviceNetworkProxy getDeviceNetworkProxy() {
        return deviceNetworkProxy;
    }

    @NonNull
    public DeviceNetworkProperties getDeviceNetworkProperties() {
        return deviceNetworkProperties;
    }

    /**
     * Parcelable so it can be written with writeParcelable alongside the other nested parts of a
     * DeviceNetwork.
     */
    public enum DeviceNetworkType implements Parcelable {
        WIFI, ETHERNET;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the constant name is written, and CREATOR rebuilds it with valueOf. Renaming a
            // constant therefore makes earlier parcels fail with IllegalArgumentException when
            // read.
            dest.writeString(name());
        }

        public static final Creator<DeviceNetworkType> CREATOR = new Creator<DeviceNetworkType>() {
            @Override
            public DeviceNetworkType createFromParcel(Parcel in) {
                return DeviceNetworkType.valueOf(in.readString());
            }

            @Override
            public DeviceNetworkType[] newArray(int size) {
                return new DeviceNetworkType[size];
            }
        };
    }

    /**
     * Reads in exactly the order writeToParcel writes: IPv4, IPv6, proxy, properties, type. Any
     * slot that held null makes requireNonNull throw NullPointerException, so a parcel never
     * yields a DeviceNetwork with a missing part.
     */
    private DeviceNetwork(Parcel in) {
        this.deviceNetworkIpV4Info = Objects.requireNonNull(in.readParcelable(DeviceNetworkIpInfo.class.getClassLoader()));
        this.deviceNetworkIpV6Info = Objects.requireNonNull(in.readParcelable(DeviceNetworkIpInfo.class.getClassLoader()));
        this.deviceNetworkProxy = Objects.requireNonNull(in.readParcelable(DeviceNetworkIpInfo.class.getClassLoader()));
        this.deviceNetworkProperties = Objects.requireNonNull(in.readParcelable(DeviceNetworkProperties.class.getClassLoader()));
        this.type = Objects.requireNonNull(in.readParcelable(DeviceNetworkType.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor; swapping two lines would hand
        // each value to the wrong field or fail on a type mismatch.
        dest.writeParcelable(this.deviceNetworkIpV4Info, flags);
        dest.writeParcelable(this.deviceNetworkIpV6Info, flags);
        dest.writeParcelable(this.deviceNetworkProxy, flags);
        dest.writeParcelable(this.deviceNetworkProperties, flags);
        dest.writeParcelable(this.type, flags);
    }

    public static final Creator<DeviceNetwork> CREATOR = new Creator<DeviceNetwork>() {
        @Override
        public DeviceNetwork createFromParcel(Parcel in) {
            return new DeviceNetwork(in);
        }

        @Override
        public DeviceNetwork[] newArray(int size) {
            return new DeviceNetwork[size];
        }
    };

    @Override
    @NonNull
    public String toString() {
        return "DeviceNetwork{" +
                "deviceIpV4Info=" + deviceNetworkIpV4Info + "" +
                "deviceIpInfo=" + deviceNetworkIpV6Info + "" +
                "deviceNetworkProxy=" + deviceNetworkProxy + "" +
                "deviceNetworkProperties=" + deviceNetworkProperties + "" +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DeviceNetwork that = (DeviceNetwork) o;
        // Two networks are equal only when all five parts match; the type enum is compared by
        // identity.
        return Objects.equals(this.deviceNetworkProperties, that.deviceNetworkProperties) &&
                Objects.equals(this.deviceNetworkIpV4Info, that.deviceNetworkIpV4Info) &&
                Objects.equals(this.deviceNetworkIpV6Info, that.deviceNetworkIpV6Info) &&
                Objects.equals(this.deviceNetworkProxy, that.deviceNetworkProxy) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal networks always hash alike.
        return Objects.hash(
                deviceNetworkIpV4Info,
                deviceNetworkIpV6Info,
                deviceNetworkProxy,
                type,
                deviceNetworkProperties);
    }

    /**
     * Mutable collector whose sub-builders stay the same objects for its lifetime; only the
     * connection type is fixed at construction.
     */
    public static class Builder {
        @NonNull
        private final DeviceNetworkType type;
        @NonNull
        private final DeviceNetworkIpInfo.Builder deviceNetworkIpInfoV4Builder;
        @NonNull
        private final DeviceNetworkIpInfo.Builder deviceNetworkIpInfoV6Builder;
        @NonNull
        private final DeviceNetworkProxy.Builder deviceNetworkProxyBuilder;
        @NonNull
        private final DeviceNetworkProperties.Builder deviceNetworkPropertiesBuilder;

        /**
         * Starts both address families as DHCP, the proxy as NONE, and properties from their
         * builder's defaults. A caller that only sets the type gets a complete network from
         * build().
         */
        public Builder(
                @NonNull DeviceNetworkType type) {
            this.type = type;
            this.deviceNetworkIpInfoV4Builder = new DeviceNetworkIpInfo.Builder(DeviceNetworkIpInfo.Type.DHCP);
            this.deviceNetworkIpInfoV6Builder = new DeviceNetworkIpInfo.Builder(DeviceNetworkIpInfo.Type.DHCP);
            this.deviceNetworkProxyBuilder = new DeviceNetworkProxy.Builder(DeviceNetworkProxyType.NONE);
            this.deviceNetworkPropertiesBuilder = new DeviceNetworkProperties.Builder();
        }

        @NonNull
        public DeviceNetworkType getType() {
            return type;
        }

        /**
         * Returns the live sub-builder, not a copy, so settings made through it show up in the
         * next build().
         */
        @NonNull
        public DeviceNetworkIpInfo.Builder getDeviceNetworkIpInfoV4Builder() {
            return deviceNetworkIpInfoV4Builder;
        }

        @NonNull
        public DeviceNetworkIpInfo.Builder getDeviceNetworkIpInfoV6Builder() {
            return deviceNetworkIpInfoV6Builder;
        }

        @NonNull
        public DeviceNetworkProxy.Builder getDeviceNetworkProxyBuilder() {
            return deviceNetworkProxyBuilder;
        }

        @NonNull
        public DeviceNetworkProperties.Builder getDeviceNetworkPropertiesBuilder() {
            return deviceNetworkPropertiesBuilder;
        }

        @NonNull
        public DeviceNetwork build() {
            // Each call builds every sub-builder afresh, so the builder can be reused. Later
            // changes to it do not alter networks already built.
            return new DeviceNetwork(
                    type,
                    deviceNetworkIpInfoV4Builder.build(),
                    deviceNetworkIpInfoV6Builder.build(),
                    deviceNetworkProxyBuilder.build(),
                    deviceNetworkPropertiesBuilder.build()
            );
        }
    }
}
