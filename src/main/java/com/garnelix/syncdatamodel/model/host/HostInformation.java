/*
 * Holds a description of a host machine that cannot be changed once built: its identity, hardware,
 * operating system, IP address and several component versions. Gson maps it to and from short JSON
 * keys through @SerializedName, and it can be passed in a Parcel. Instances come from the public
 * constructor or from the private Parcel constructor that CREATOR calls. writeToParcel and the
 * Parcel constructor must handle the fourteen fields in the same order. Nine fields are marked
 * @NonNull and five are @Nullable.
 */
package com.garnelix.syncdatamodel.model.host;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class HostInformation implements Parcelable {
    @SerializedName("uid")
    @NonNull
    private final String uid;
    @SerializedName("type")
    @NonNull
    private final String type;
    @SerializedName("name")
    @NonNull
    private final String name;
    /**
     * Make and model are optional and may be null from any creation path; the Parcel constructor
     * accepts null for them.
     */
    @SerializedName("make")
    @Nullable
    private final String make;
    @SerializedName("model")
    @Nullable
    private final String model;
    @SerializedName("proc")
    @NonNull
    private final String processor;
    @SerializedName("ram")
    @NonNull
    private final String ram;
    @SerializedName("os")
    @NonNull
    private final String operatingSystem;
    @SerializedName("osv")
    @NonNull
    private final String operatingSystemVersion;
    @SerializedName("sw")
    @NonNull
    private final String softwareVersion;
    @SerializedName("ip")
    @NonNull
    private final String ipAddress;
    /**
     * The three trailing version fields are optional and may be null. readString gives back a null
     * that writeString stored, so null survives the parcel round trip.
     */
    @SerializedName("proxyVer")
    @Nullable
    private final String proxyVersion;
    @SerializedName("mwVer")
    @Nullable
    private final String middlewareVersion;
    @SerializedName("shVer")
    @Nullable
    private final String syncHandlerVersion;

    public HostInformation(@NonNull String uid,
                           @NonNull String type,
                           @NonNull String name,
                           @Nullable String make,
                           @Nullable String model,
                           @NonNull String processor,
                           @NonNull String ram,
                           @NonNull String operatingSystem,
                           @NonNull String operatingSystemVersion,
                           @NonNull String ipAddress,
                           @NonNull String softwareVersion,
                           @Nullable String proxyVersion,
                           @Nullable String middlewareVersion,
                           @Nullable String syncHandlerVersion) {
        this.uid = uid;
        this.type = type;
        this.name = name;
        this.make = make;
        this.model = model;
        this.processor = processor;
        this.ram = ram;
        this.operatingSystem = operatingSystem;
        this.operatingSystemVersion = operatingSystemVersion;
        this.softwareVersion = softwareVersion;
        this.ipAddress = ipAddress;
        this.proxyVersion = proxyVersion;
        this.middlewareVersion = middlewareVersion;
        this.syncHandlerVersion = syncHandlerVersion;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getMake() {
        return make;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    @NonNull
    public String getProcessor() {
        return processor;
    }

    @NonNull
    public String getRam() {
        return ram;
    }

    @NonNull
    public String getOperatingSystem() {
        return operatingSystem;
    }

    @NonNull
    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    @NonNull
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @NonNull
    public String getIpAddress() {
        return ipAddress;
    }

    @Nullable
    public String getProxyVersion() {
        return proxyVersion;
    }

    @Nullable
    public String getMiddlewareVersion() {
        return middlewareVersion;
    }

    @Nullable
    public String getSyncHandlerVersion() {
        return syncHandlerVersion;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    //region Parcelable implementation
    private HostInformation(Parcel in) {
        // Each @NonNull field is wrapped in requireNonNull, so a null read from the parcel fails
        // at once with a NullPointerException instead of leaving a null in a @NonNull field.
        uid = Objects.requireNonNull(in.readString());
        type = Objects.requireNonNull(in.readString());
        name = Objects.requireNonNull(in.readString());
        make = in.readString();
        model = in.readString();
        processor = Objects.requireNonNull(in.readString());
        ram = Objects.requireNonNull(in.readString());
        operatingSystem = Objects.requireNonNull(in.readString());
        operatingSystemVersion = Objects.requireNonNull(in.readString());
        // softwareVersion is read before ipAddress to match writeToParcel. Swapping the two lines
        // on either side would silently exchange the values, since both are Strings.
        softwareVersion = Objects.requireNonNull(in.readString());
        ipAddress = Objects.requireNonNull(in.readString());
        proxyVersion = in.readString();
        middlewareVersion = in.readString();
        syncHandlerVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field. Every value is a String,
        // so a mismatch causes no error on reading, only values landing in the wrong fields.
        dest.writeString(uid);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(processor);
        dest.writeString(ram);
        dest.writeString(operatingSystem);
        dest.writeString(operatingSystemVersion);
        dest.writeString(softwareVersion);
        dest.writeString(ipAddress);
        dest.writeString(proxyVersion);
        dest.writeString(middlewareVersion);
        dest.writeString(syncHandlerVersion);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no special objects such as file
        // descriptors.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances. It hands the parcel to the
     * private constructor, which reads the fields in write order.
     */
    public static final Creator<HostInformation> CREATOR = new Creator<HostInformation>() {
        @Override
        public HostInformation createFromParcel(Parcel in) {
            return new HostInformation(in);
        }

        @Override
        public HostInformation[] newArray(int size) {
            return new HostInformation[size];
        }
    };
    //endregion
}
