/*
 * Describes a network proxy setting: a proxy type plus an optional server string and port. Three
 * constructors cover a bare type, a manual server and port pair, and a full set; the Builder feeds
 * the full one. Parcels carry the server, then the port with -1 for absent, then the type. equals
 * and hashCode use all three fields.
 */
package com.garnelix.syncdatamodel.model.device.network;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@SuppressLint("NewApi")
@Immutable
public class DeviceNetworkProxy implements Parcelable {
    @NonNull
    private final DeviceNetworkProxyType type;
    @Nullable
    private final String server;
    @Nullable
    private final Integer port;

    /**
     * Type-only form: server and port are left null; a null type throws NullPointerException.
     */
    public DeviceNetworkProxy(@NonNull final DeviceNetworkProxyType type) {
        this.type = Objects.requireNonNull(type);
        this.server = null;
        this.port = null;
    }

    /**
     * Always MANUAL; the int port is boxed, so the port is never null on this path.
     */
    public DeviceNetworkProxy(@NonNull final String server, int port) {
        this.type = DeviceNetworkProxyType.MANUAL;
        this.server = server;
        this.port = port;
    }

    /**
     * Accepts any mix of server and port, including null for either, with only the type required.
     */
    public DeviceNetworkProxy(@NonNull final DeviceNetworkProxyType type, @Nullable final String server, @Nullable final Integer port) {
        this.type = Objects.requireNonNull(type);
        this.server = server;
        this.port = port;
    }

    @NonNull
    public DeviceNetworkProxyType getType() {
        return type;
    }

    @Nullable
    public String getServer() {
        return server;
    }

    @Nullable
    public Integer getPort() {
        return port;
    }

    @Override
    @NonNull
    public String toString() {
        return "DeviceNetworkProxy{" +
                "mode='" + type + '\'' +
                ", server='" + server + '\'' +
                ", port=" + port +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final DeviceNetworkProxy that = (DeviceNetworkProxy) o;
        // Objects.equals treats two null ports or servers as equal.
        return Objects.equals(port, that.port) &&
                Objects.equals(type, that.type) &&
                Objects.equals(server, that.server);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, server, port);
    }

    /**
     * Reads server, port, type in the order writeToParcel writes them. -1 marks a missing port, so
     * a port stored as -1 also reads back as null.
     */
    private DeviceNetworkProxy(final Parcel in) {
        this.server = in.readString();
        int parcelPort = in.readInt();
        if (parcelPort == -1) {
            this.port = null;
        } else {
            this.port = parcelPort;
        }
        this.type = Objects.requireNonNull(in.readParcelable(DeviceNetworkProxyType.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.server);
        // An absent port is encoded as the sentinel -1 so the int slot is always present in the
        // parcel.
        if (port == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(this.port);
        }
        dest.writeParcelable(this.type, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceNetworkProxy> CREATOR = new Creator<DeviceNetworkProxy>() {
        @Override
        public DeviceNetworkProxy createFromParcel(final Parcel in) {
            return new DeviceNetworkProxy(in);
        }

        @Override
        public DeviceNetworkProxy[] newArray(final int size) {
            return new DeviceNetworkProxy[size];
        }
    };

    /**
     * Only the type is required; server and port stay null until set.
     */
    public static class Builder {
        @NonNull
        private DeviceNetworkProxyType type;
        @Nullable
        private String server;
        @Nullable
        private Integer port;

        public Builder(@NonNull final DeviceNetworkProxyType type) {
            Objects.requireNonNull(type);
            this.type = type;
        }

        /**
         * Returns nothing, unlike setServer and setPort, so it cannot be chained.
         */
        public void setType(@NonNull final DeviceNetworkProxyType type) {
            Objects.requireNonNull(type);
            this.type = type;
        }

        @NonNull
        public Builder setServer(@Nullable final String server) {
            this.server = server;
            return this;
        }

        @NonNull
        public Builder setPort(@Nullable final Integer port) {
            this.port = port;
            return this;
        }

        /**
         * Goes through the three-argument constructor, which checks the type for null again.
         */
        @NonNull
        public DeviceNetworkProxy build() {
            return new DeviceNetworkProxy(type, server, port);
        }
    }
}
