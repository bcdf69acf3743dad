/*
 * Describes one address family's configuration: DHCP or STATIC, plus an optional address, subnet
 * mask, gateway and two DNS servers, all kept as strings with no format checks. Instances are
 * immutable and travel through Parcels with the type first and the five strings after. The Builder
 * collects the same values mutably, can report which strings are empty, and copies them into a new
 * instance on build().
 */
package com.garnelix.syncdatamodel.model.device.network;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

@Immutable
@SuppressLint("NewApi")
public class DeviceNetworkIpInfo implements Parcelable {
    /**
     * Public as well as exposed through getType; being final, it cannot be reassigned from
     * outside.
     */
    @NonNull
    public final Type type;
    @Nullable
    private final String address;
    @Nullable
    private final String subnetMask;
    @Nullable
    private final String gateway;
    @Nullable
    private final String dns1;
    @Nullable
    private final String dns2;

    /**
     * Stores every value as given; any of the five strings may be null and none is validated.
     */
    public DeviceNetworkIpInfo(@NonNull Type type,
                               @Nullable String address,
                               @Nullable String subnetMask,
                               @Nullable String gateway,
                               @Nullable String dns1,
                               @Nullable String dns2) {
        this.type = type;
        this.address = address;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public String getAddress() {
        return address;
    }

    @Nullable
    public String getSubnetMask() {
        return subnetMask;
    }

    @Nullable
    public String getGateway() {
        return gateway;
    }

    @Nullable
    public String getDns1() {
        return dns1;
    }

    @Nullable
    public String getDns2() {
        return dns2;
    }

    /**
     * Each constant carries a fixed lowercase label in api. Parcels carry name(), not api, so
     * changing a label does not affect stored parcels.
     */
    public enum Type implements Parcelable {
        DHCP("dhcp"), STATIC("static");

        public final String api;

        Type(String api) {
            this.api = api;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Type> CREATOR = new Creator<Type>() {
            @Override
            public Type createFromParcel(Parcel in) {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a null one, so an unreadable type fails here instead of
                // becoming null.
                return Type.valueOf(in.readString());
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };
    }

    /**
     * Type first, then the five strings in the order writeToParcel writes them. readString gives
     * back null where null was written, so absent values survive the trip.
     */
    private DeviceNetworkIpInfo(Parcel in) {
        this.type = Objects.requireNonNull(in.readParcelable(Type.class.getClassLoader()));
        this.address = in.readString();
        this.subnetMask = in.readString();
        this.gateway = in.readString();
        this.dns1 = in.readString();
        this.dns2 = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor's order exactly; the type goes through writeParcelable
        // so its enum CREATOR restores it.
        dest.writeParcelable(this.type, flags);
        dest.writeString(this.address);
        dest.writeString(this.subnetMask);
        dest.writeString(this.gateway);
        dest.writeString(this.dns1);
        dest.writeString(this.dns2);
    }

    public static final Creator<DeviceNetworkIpInfo> CREATOR = new Creator<DeviceNetworkIpInfo>() {
        @Override
        public DeviceNetworkIpInfo createFromParcel(Parcel in) {
            return new DeviceNetworkIpInfo(in);
        }

        @Override
        public DeviceNetworkIpInfo[] newArray(int size) {
            return new DeviceNetworkIpInfo[size];
        }
    };

    @Override
    @NonNull
    public String toString() {
        return "DeviceIpInfo{" +
                "address='" + address + '\'' +
                ", subnetMask='" + subnetMask + '\'' +
                ", gateway='" + gateway + '\'' +
                ", dns1='" + dns1 + '\'' +
                ", dns2='" + dns2 + '\'' +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        DeviceNetworkIpInfo that = (DeviceNetworkIpInfo) o;
        // Null strings count as equal to each other via Objects.equals, so two DHCP entries with
        // no address set are equal.
        return type == that.type &&
                Objects.equals(address, that.address) &&
                Objects.equals(subnetMask, that.subnetMask) &&
                Objects.equals(gateway, that.gateway) &&
                Objects.equals(dns1, that.dns1) &&
                Objects.equals(dns2, that.dns2);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals to keep hashing consistent.
        return Objects.hash(type, address, subnetMask, gateway, dns1, dns2);
    }

    /**
     * The type must be non-null both at construction and in setType; requireNonNull throws
     * NullPointerException otherwise. The strings default to null.
     */
    public static class Builder {
        @NonNull
        private Type type;
        @Nullable
        private String address;
        @Nullable
        private String subnetMask;
        @Nullable
        private String gateway;
        @Nullable
        private String dns1;
        @Nullable
        private String dns2;

        public Builder(@NonNull final Type type) {
            Objects.requireNonNull(type);
            this.type = type;
        }

        /**
         * Returns nothing, unlike the other setters, so it cannot sit inside a call chain.
         */
        public void setType(@NonNull final Type type) {
            Objects.requireNonNull(type);
            this.type = type;
        }

        public Builder setAddress(@Nullable final String address) {
            this.address = address;
            return this;
        }

        public Builder setSubnetMask(@Nullable final String subnetMask) {
            this.subnetMask = subnetMask;
            return this;
        }

        public Builder setGateway(@Nullable final String gateway) {
            this.gateway = gateway;
            return this;
        }

        public Builder setDns1(@Nullable final String dns1) {
            this.dns1 = dns1;
            return this;
        }

        public Builder setDns2(@Nullable final String dns2) {
            this.dns2 = dns2;
            return this;
        }

        /**
         * Copies the current values into a new instance; the builder stays usable and later
         * changes do not reach earlier results.
         */
        public DeviceNetworkIpInfo build() {
            return new DeviceNetworkIpInfo(
                    type,
                    address,
                    subnetMask,
                    gateway,
                    dns1,
                    dns2
            );
        }

        /**
         * TextUtils.isEmpty is true for null or length zero only; a value of " " counts as not
         * empty and returns false.
         */
        public boolean isDns1Empty() {
            return TextUtils.isEmpty(this.dns1);
        }

        public boolean isDns2Empty() {
            return TextUtils.isEmpty(this.dns2);
        }

        public boolean isAddressEmpty() {
            return TextUtils.isEmpty(this.address);
        }

        public boolean isGatewayEmpty() {
            return TextUtils.isEmpty(this.gateway);
        }
    }
}
