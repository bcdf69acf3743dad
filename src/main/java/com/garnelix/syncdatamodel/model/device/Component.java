package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.garnelix.syncdatamodel.annotation.IgnoreIfEmpty;
import com.garnelix.syncdatamodel.utils.Assert;
import com.garnelix.syncdatamodel.utils.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents a "component" that is either a Host device, Peripheral device, or subcomponent of a
 * Peripheral.
 */
@Immutable
public final class Component implements Parcelable {

    /** The component's unique identifier. */
    @SerializedName(value = "uid")
    @NonNull
    private final String uid;
    /** Identifier of what product this component represents. */
    @SerializedName(value = "pid")
    @Nullable
    private final String pid;
    /** Identifier of the vendor that manufactured this component. */
    @SerializedName(value = "vid")
    @Nullable
    private final String vid;
    /** The name of the device. (i.e "Room 354") */
    @SerializedName(value = "name")
    @NonNull
    private final String name;
    /** The status of the device. */
    @SerializedName(value = "status")
    @NonNull
    private final Status status;
    /** The update status of the device. */
    @SerializedName(value = "updateStatus")
    @NonNull
    private final UpdateStatus updateStatus;
    /** The firmware version the device is currently running. */
    @IgnoreIfEmpty
    @SerializedName(value = "sw")
    @NonNull
    private final String firmwareVersion;
    /** The properties associated with this Component. (i.e "temperature") */
    @NonNull
    private final Map<String, String> properties;
    /** The functions list associated with this device. (i.e "audio", "network", "display") */
    @NonNull
    private final List<String> functions;

    /** Key in the properties map for the serial number. */
    @NonNull
    public static final String PROP_SERIAL_NUMBER = "serial";

    /** The Logitech vendor ID. */
    @NonNull
    private static final String LOGITECH_VID = "0x046d";
    /** The "Operating system name" in the properties when the Component is a Logitech device. */
    @NonNull
    public static final String LOGITECH_OS_NAME = "Logi CollabOS";

    /**
     * The status of a device, with the following mapping of serialized values:
     * <p>
     * <ol>
     * <li>{@link #UNKNOWN} <- -1 (indeterminate)</li>
     * <li>{@link #OFFLINE} <- 0 (offline)</li>
     * <li>{@link #ONLINE} <- 1 (not in use)</li>
     * <li>{@link #IDLE_AVAILABLE} <- 2 (available - in use - app must be launched)</li>
     * <li>{@link #IN_USE} <- 3 (in use - app is in foreground)</li>
     * <li>{@link #AUDIO_ONLY} <- 4 (audio only in use)</li>
     * <li>{@link #ENUMERATING} <- 5 (device is enumerating; typically when connecting
     * ethernet or USB cable)</li>
     * <li>{@link #WHITEBOARD} <- 6 (device is in whiteboard sharing mode)</li>
     * <li>{@link #SCREEN_SHARE} <- 7 (device is in screen sharing mode)</li>
     * </ol>
     */
    public enum Status {
        /**
         * State is unknown.
         */
        @SerializedName(value = "-1")
        UNKNOWN(-1),
        /**
         * Offline: The instance of the device is currently offline.
         */
        @SerializedName(value = "0")
        OFFLINE(0),
        /**
         * Online: The instance is online and is ready to be of use.
         */
        @SerializedName(value = "1")
        ONLINE(1),
        /**
         * Idle Available: The instance is in use but its application is in the background.
         */
        @SerializedName(value = "2")
        IDLE_AVAILABLE(2),
        /**
         * In Use: The instance is active and its apps are in the foreground.
         */
        @SerializedName(value = "3")
        IN_USE(3),
        /**
         * Audio Only: The resource is operating in an audio-only mode.
         */
        @SerializedName(value = "4")
        AUDIO_ONLY(4),
        /**
         * Enumerating: The device is enumerating; typically when connecting ethernet or USB cable.
         */
        @SerializedName(value = "5")
        ENUMERATING(5),
        /**
         * Whiteboard: The device is operating in whiteboard sharing mode.
         */
        @SerializedName(value = "6")
        WHITEBOARD(6),
        /**
         * Screen Share: The device is operating in screen share mode.
         */
        @SerializedName(value = "7")
        SCREEN_SHARE(7);

        /**
         * This is the numeric code used in JSON, not the ordinal. UNKNOWN has value -1 but ordinal
         * 0, and ONLINE has value 1 but ordinal 2.
         */
        public final int value;

        Status(final int value) {
            this.value = value;
        }
    }

    /**
     * Every construction path, including the Builder and the Parcel, ends here. So vid is always
     * the fixed vendor ID and is neither parcelled nor taken from the Builder.
     */
    public Component(@NonNull final String uid,
            @Nullable final String pid,
            @NonNull final String name,
            @NonNull final String firmwareVersion,
            @NonNull final Map<String, String> properties,
            @NonNull final Status status,
            @NonNull final UpdateStatus updateStatus,
            @NonNull final List<String> functions) {
        // Every Component is assigned the Logitech vendor ID.
        this.vid = LOGITECH_VID;
        this.uid = Assert.emptyStringIfNull(uid);
        this.pid = pid;
        this.name = Assert.emptyStringIfNull(name);
        this.firmwareVersion = Assert.emptyStringIfNull(firmwareVersion);
        // Status and update status must be non-null, or NullPointerException is thrown. The
        // Builder defaults both to UNKNOWN, so only an explicit null passed to a setter reaches
        // this.
        this.status = Objects.requireNonNull(status);
        this.updateStatus = Objects.requireNonNull(updateStatus);
        // Both collections are copied and wrapped as read-only views. Later changes to the passed
        // map or list, including further add calls on the same Builder after build(), do not
        // show through this Component.
        this.properties = Collections.unmodifiableMap(
                new HashMap<>(Objects.requireNonNull(properties)));
        this.functions = Collections.unmodifiableList(
                new ArrayList<>(Objects.requireNonNull(functions)));
    }

    private Component(@NonNull final Builder builder) {
        this(builder.uid, builder.pid, builder.name, builder.firmwareVersion, builder.properties,
                builder.status, builder.updateStatus, builder.functions);
    }

    /**
     * Reads must stay in the exact order writeToParcel writes: uid, pid, name, firmware version,
     * properties, status, update status, functions. Statuses are restored by ordinal, so
     * reordering or inserting enum constants changes what parcelled data means. An ordinal outside
     * the enum throws ArrayIndexOutOfBoundsException.
     */
    protected Component(@NonNull final Parcel in) {
        this(Assert.emptyStringIfNull(in.readString()),
                in.readString(),
                Assert.emptyStringIfNull(in.readString()),
                Assert.emptyStringIfNull(in.readString()),
                ParcelUtils.readStringMap(in),
                Status.values()[in.readInt()],
                UpdateStatus.values()[in.readInt()],
                ParcelUtils.readList(in));
    }

    @NonNull
    public final String getUid() {
        return uid;
    }

    @Nullable
    public String getPid() {
        return pid;
    }

    @Nullable
    public String getVid() {
        return vid;
    }

    @NonNull
    public final String getName() {
        return name;
    }

    @NonNull
    public final String getFirmwareVersion() {
        return firmwareVersion;
    }

    @NonNull
    public final Status getStatus() {
        return status;
    }

    @NonNull
    public final UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    @NonNull
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Reads the property with the specified key, or the empty string if no such key exists.
     * @param propertyKey The non-null key in this Component's property map to look up.
     */
    @NonNull
    public final String getProperty(@NonNull final String propertyKey){
        Objects.requireNonNull(propertyKey);
        // A missing key gives "", so an absent property and an empty one look the same to callers.
        return properties.getOrDefault(propertyKey, "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        dest.writeString(uid);
        dest.writeString(pid);
        dest.writeString(name);
        dest.writeString(firmwareVersion);
        ParcelUtils.writeStringMap(dest, properties);
        // The ordinal is written, not value, so ONLINE is written as 2 here but as 1 in JSON.
        dest.writeInt(status.ordinal());
        dest.writeInt(updateStatus.ordinal());
        ParcelUtils.writeList(dest, functions);
    }

    @Override
    public boolean equals(final Object o) {
        // vid is left out of equals and hashCode because every instance gets the same constant.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Component component = (Component) o;
        return uid.equals(component.uid)
                && Objects.equals(pid, component.pid)
                && name.equals(component.name)
                && status == component.status
                && updateStatus == component.updateStatus
                && firmwareVersion.equals(component.firmwareVersion)
                && properties.equals(component.properties)
                && functions.equals(component.functions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, pid, name, status, updateStatus, firmwareVersion, properties,
                functions);
    }

    @Override
    public String toString() {
        return "Component{"
                + "uid='" + uid + '\''
                + ", pid='" + pid + '\''
                + ", name='" + name + '\''
                + ", status=" + status
                + ", updateStatus=" + updateStatus
                + ", firmwareVersion='" + firmwareVersion + '\''
                + ", properties=" + properties
                + ", functions=" + functions
                + '}';
    }

    /**
     * Defaults are an empty uid, name and firmware version, a null pid, UNKNOWN status and update
     * status, and no properties or functions.
     */
    @NotThreadSafe
    public static final class Builder {
    
        @NonNull
        private String uid = "";
        @Nullable
        private String pid;
        @NonNull
        private String name = "";
        @NonNull
        private String firmwareVersion = "";
        @NonNull
        private final Map<String, String> properties = new HashMap<>();
        @NonNull
        private Status status = Status.UNKNOWN;
        @NonNull
        private UpdateStatus updateStatus = UpdateStatus.UNKNOWN;
        @NonNull
        private List<String> functions = new ArrayList<>();

        public Builder() {}

        @NonNull
        public Builder setUid(@NonNull final String uid) {
            this.uid = uid;
            return this;
        }

        @Nullable
        public Builder setPid(@Nullable final String pid) {
            this.pid = pid;
            return this;
        }

        @NonNull
        public Builder setName(@NonNull final String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public Builder setFirmwareVersion(@NonNull final String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        @NonNull
        public Builder setStatus(@NonNull final Status status) {
            this.status = status;
            return this;
        }

        @NonNull
        public Builder setUpdateStatus(@NonNull final UpdateStatus updateStatus) {
            this.updateStatus = updateStatus;
            return this;
        }

        /**
         * A property with an existing key replaces the earlier value. addProperties merges the
         * same way.
         */
        @NonNull
        public Builder addProperty(@NonNull final String propKey, @NonNull final String propValue) {
            properties.put(propKey, propValue);
            return this;
        }

        @NonNull
        public Builder addProperties(@NonNull final Map<String, String> props) {
            properties.putAll(props);
            return this;
        }

        /**
         * Functions accumulate across calls, and duplicates are kept.
         */
        @NonNull
        public Builder addFunctions(@NonNull final List<String> functions) {
            this.functions.addAll(functions);
            return this;
        }

        @NonNull
        public Component build() {
            return new Component(this);
        }
    }

    /**
     * Restores an instance through the Parcel constructor, which must mirror writeToParcel.
     */
    @NonNull public static final Creator<Component> CREATOR = new Creator<Component>() {
        @NonNull
        @Override
        public Component createFromParcel(@NonNull final Parcel in) {
            return new Component(in);
        }

        @NonNull
        @Override
        public Component[] newArray(final int size) {
            return new Component[size];
        }
    };
}
