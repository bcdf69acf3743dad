/*
 * Holds an immutable snapshot of a device: its type, its own component description, named
 * peripherals, displays, networks, update job descriptions, update context, AICV status and update
 * schedule. A Device comes from one of three public constructors, from the nested Builder, or from
 * CREATOR reading a Parcel, and each of these paths ends in the nine-argument constructor. That
 * constructor null-checks the required parts and wraps the collections in unmodifiable views.
 * writeToParcel and createFromParcel must handle the same fields in the same order, including a
 * fixed string and integer placed between the update context and the AICV status. equals, hashCode
 * and toString all cover the same nine fields.
 */
package com.garnelix.syncdatamodel.model.device;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.syncdatamodel.model.device.network.DeviceNetwork;
import com.garnelix.syncdatamodel.utils.ParcelUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Provides information about the device as well as its peripherals.
 * An example of a peripheral is a camera connected to the device.
 */
@Immutable
@SuppressLint("NewApi")
public final class Device implements Parcelable {

    /**
     * Log tag for the mismatch message written while a Device is read from a Parcel.
     */
    public static final String TAG = "Logi_DvcObj";

    @NonNull
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        @NonNull
        public Device createFromParcel(Parcel in) {
            // Reads fields in exactly the order writeToParcel writes them. A Parcel carries no
            // field names, so reordering either side shifts every later read. The type comes back
            // through Enum.valueOf on its name, so an undeclared name throws
            // IllegalArgumentException and a null string throws NullPointerException.
            DeviceType type = Objects.requireNonNull(DeviceType.valueOf(in.readString()));
            // A null self descriptor in the Parcel fails here with NullPointerException rather
            // than later in the constructor.
            Component selfDescriptor = Objects.requireNonNull(in.readParcelable(Component.class.getClassLoader()));
            Map<String, Peripheral> peripheralsMap = ParcelUtils.readParcelableMap(in, Peripheral.class);
            List<DeviceDisplay> displays = ParcelUtils.readList(in);
            List<DeviceNetwork> networks = ParcelUtils.readList(in);
            Map<String, UpdateJobDescription> updateJobDescriptionMap = ParcelUtils.readParcelableMap(in, UpdateJobDescription.class);
            // May be null; it is passed on unchanged, whereas the six- and seven-argument
            // constructors set IDLE.
            DeviceUpdateContext deviceUpdateContext = in.readParcelable(DeviceUpdateContext.class.getClassLoader());
            // These two values mirror the constants that writeToParcel puts between the update
            // context and the AICV status. They must be consumed here so the reads that follow
            // line up.
            final String incomingLibraryName = in.readString();
            final int incomingLibraryVersion = in.readInt();
            // A mismatch with the constants this class writes is only logged; reading goes on and
            // the Device is still built.
            if (2 != incomingLibraryVersion
                    || !"7.42.58".equals(incomingLibraryName)) {
                Log.e(
                        TAG,
                        String.format("UnParcelling device model. Lib version current: %s:%s incoming: %s:%s",
                                "7.42.58",
                                2,
                                incomingLibraryName,
                                incomingLibraryVersion));
            }
            DeviceAICVStatus deviceAICVStatus = in.readParcelable(DeviceAICVStatus.class.getClassLoader());
            UpdateSchedule updateSchedule = in.readParcelable(UpdateSchedule.class.getClassLoader());
            // Goes through the nine-argument constructor, so unparcelled objects get the same null
            // checks and unmodifiable wrapping.
            return new Device(type, selfDescriptor, peripheralsMap, displays, networks, updateJobDescriptionMap
                    ,  deviceUpdateContext, deviceAICVStatus, updateSchedule);
        }

        @Override
        @NonNull
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    @NonNull
    private final DeviceType type;

    @NonNull
    private final Component selfDescriptor;

    /**
     * Keyed by peripheral name and held as an unmodifiable view, so callers of the getters cannot
     * change it.
     */
    @NonNull
    private final Map<String, Peripheral> peripheralsMap;

    @NonNull
    private final List<DeviceDisplay> displays;

    @NonNull
    private final List<DeviceNetwork> networks;

    @NonNull
    private final Map<String, UpdateJobDescription> updateJobDescriptionMap;

    /**
     * Null is allowed; the Parcel and Builder paths can carry null, while the six- and
     * seven-argument constructors set IDLE.
     */
    @Nullable
    private final DeviceUpdateContext deviceUpdateContext;

    /**
     * Stored as passed; the six-argument constructor and the Builder supply mode UNKNOWN with
     * timestamp -1 when the caller gives none.
     */
    @NonNull
    private final DeviceAICVStatus aicvStatus;

    /**
     * Null means no schedule. Only the nine-argument constructor and the Builder can set one.
     */
    @Nullable
    private final UpdateSchedule updateSchedule;


    /**
     * Defaults the update context to IDLE and the update schedule to null, and keeps the caller's
     * AICV status as given.
     */
    public Device(
            @NonNull DeviceType type,
            @NonNull Component selfDescriptor,
            @NonNull Map<String, Peripheral> peripheralsMap,
            @NonNull List<DeviceDisplay> displays,
            @NonNull List<DeviceNetwork> networks,
            @NonNull Map<String, UpdateJobDescription> updateJobDescriptionMap,
            @NonNull DeviceAICVStatus deviceAICVStatus) {

        this(
                Objects.requireNonNull(type),
                Objects.requireNonNull(selfDescriptor),
                Collections.unmodifiableMap(Objects.requireNonNull(peripheralsMap)),
                Collections.unmodifiableList(Objects.requireNonNull(displays)),
                Collections.unmodifiableList(Objects.requireNonNull(networks)),
                Collections.unmodifiableMap(Objects.requireNonNull(updateJobDescriptionMap)),
                DeviceUpdateContext.IDLE,
                deviceAICVStatus,
                null
        );
    }

    /**
     * Like the seven-argument form, but also supplies an AICV status of mode UNKNOWN with
     * timestamp -1.
     */
    public Device(
            @NonNull DeviceType type,
            @NonNull Component selfDescriptor,
            @NonNull Map<String, Peripheral> peripheralsMap,
            @NonNull List<DeviceDisplay> displays,
            @NonNull List<DeviceNetwork> networks,
            @NonNull Map<String, UpdateJobDescription> updateJobDescriptionMap) {

        this(
                Objects.requireNonNull(type),
                Objects.requireNonNull(selfDescriptor),
                Collections.unmodifiableMap(Objects.requireNonNull(peripheralsMap)),
                Collections.unmodifiableList(Objects.requireNonNull(displays)),
                Collections.unmodifiableList(Objects.requireNonNull(networks)),
                Collections.unmodifiableMap(Objects.requireNonNull(updateJobDescriptionMap)),
                DeviceUpdateContext.IDLE,
                new DeviceAICVStatus(DeviceAICVMode.UNKNOWN, -1), // default
                null
        );
    }
    /**
     * Required arguments go through Objects.requireNonNull, so a null one throws
     * NullPointerException here. Collections.unmodifiableMap and unmodifiableList return read-only
     * views, not copies. The Device cannot change them, but if a caller keeps the original map or
     * list and mutates it later, the getters show that change.
     */
    public Device(
            @NonNull DeviceType type,
            @NonNull Component selfDescriptor,
            @NonNull Map<String, Peripheral> peripheralsMap,
            @NonNull List<DeviceDisplay> displays,
            @NonNull List<DeviceNetwork> networks,
            @NonNull Map<String, UpdateJobDescription> updateJobDescriptionMap,
            @Nullable DeviceUpdateContext deviceUpdateContext,
            @NonNull DeviceAICVStatus deviceAICVStatus,
            @Nullable UpdateSchedule updateSchedule) {

        this.type = Objects.requireNonNull(type);
        this.selfDescriptor = Objects.requireNonNull(selfDescriptor);
        this.peripheralsMap = Collections.unmodifiableMap(Objects.requireNonNull(peripheralsMap));
        this.displays = Collections.unmodifiableList(Objects.requireNonNull(displays));
        this.networks = Collections.unmodifiableList(Objects.requireNonNull(networks));
        this.updateJobDescriptionMap = Collections.unmodifiableMap(Objects.requireNonNull(updateJobDescriptionMap));
        this.deviceUpdateContext = deviceUpdateContext;
        this.aicvStatus = deviceAICVStatus;
        this.updateSchedule = updateSchedule;
    }

    /**
     * Copies the builder's peripherals into a fresh HashMap, so later addPeripheral calls on the
     * same Builder do not reach a Device that is already built. Displays, networks and update job
     * descriptions are always empty on this path, because the Builder has nothing to set them.
     */
    private Device(@NonNull Builder builder) {
        this(builder.type,
                builder.selfDescriptor,
                new HashMap<>(builder.peripherals),
                Collections.<DeviceDisplay>emptyList(),
                Collections.<DeviceNetwork>emptyList(),
                Collections.<String, UpdateJobDescription>emptyMap(),
                builder.deviceUpdateContext,
                builder.deviceAICVStatus,
                builder.updateSchedule);

    }

    /**
     * Returns the description of this device.
     */
    @NonNull
    public Component getSelfDescriptor() {
        return selfDescriptor;
    }

    /**
     * Returns the attached displays.
     */
    @NonNull
    public List<DeviceDisplay> getDisplays() {
        return displays;
    }

    /**
     * Returns the networks.
     */
    @NonNull
    public List<DeviceNetwork> getNetworks() {
        return networks;
    }

    /**
     * Returns all the peripherals of this device.
     */
    @NonNull
    public Map<String, Peripheral> getPeripherals() {
        // Returns the same map as getPeripheralsMap.
        return peripheralsMap;
    }

    /** GETTER */
    @Nullable
    public DeviceUpdateContext getDeviceUpdateContext() {
        return deviceUpdateContext;
    }

    /** GETTER */
    @NonNull
    public DeviceAICVStatus getAicvStatus() {
        return aicvStatus;
    }

    /** GETTER */
    @Nullable
    public UpdateSchedule getUpdateSchedule() {
        return updateSchedule;
    }

    /**
     * Returns all the peripherals of this device.
     */
    @NonNull
    public Map<String, Peripheral> getPeripheralsMap() {
        return peripheralsMap;
    }

    /**
     * Returns all the update job descriptions of this device.
     */
    @NonNull
    public Map<String, UpdateJobDescription> getUpdateJobDescriptionMap() {
        return updateJobDescriptionMap;
    }

    /**
     * Gets Device type.
     * @return {@link DeviceType} device type
     */
    @NonNull
    public DeviceType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match createFromParcel field by field. The self descriptor is written with
     * flags 0, while the other nested parcelables get the caller's flags. A null update context or
     * schedule is written as null by writeParcelable and comes back as null from readParcelable.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeParcelable(selfDescriptor, 0);
        ParcelUtils.writeParcelableMap(dest, peripheralsMap);
        ParcelUtils.writeList(dest, displays);
        ParcelUtils.writeList(dest, networks);
        ParcelUtils.writeParcelableMap(dest, updateJobDescriptionMap);
        dest.writeParcelable(deviceUpdateContext, flags);
        // Fixed pair checked on the reading side; changing either value here without changing the
        // constants in createFromParcel makes every read log a mismatch.
        dest.writeString("7.42.58");
        dest.writeInt(2);
        dest.writeParcelable(aicvStatus, flags);
        dest.writeParcelable(updateSchedule, flags);
    }

    /**
     * Type, update context and schedule go through Objects.equals; the context and schedule may be
     * null.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Device device = (Device) o;
        return selfDescriptor.equals(device.selfDescriptor) &&
                peripheralsMap.equals(device.peripheralsMap) &&
                displays.equals(device.displays) &&
                networks.equals(device.networks) &&
                Objects.equals(type, device.type) &&
                Objects.equals(deviceUpdateContext, device.deviceUpdateContext) &&
                updateJobDescriptionMap.equals(device.updateJobDescriptionMap) &&
                aicvStatus.equals(device.aicvStatus)  &&
                Objects.equals(updateSchedule, device.updateSchedule);
    }

    /**
     * Hashes the same nine fields that equals compares, so Devices that are equal get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(selfDescriptor, peripheralsMap, type, displays, networks, updateJobDescriptionMap, deviceUpdateContext, aicvStatus, updateSchedule);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Device{");
        sb.append("selfDescriptor=").append(selfDescriptor);
        sb.append(", deviceUpdateContext=").append(deviceUpdateContext);
        sb.append(", aicvStatus=").append(aicvStatus);
        sb.append(", updateSchedule=").append(updateSchedule);
        sb.append(", peripheralsMap=").append(peripheralsMap);
        sb.append(", type='").append(type).append('\'');
        sb.append(", displays='").append(displays).append('\'');
        sb.append(", networks='").append(networks).append('\'');
        sb.append(", updateJobDescriptionMap='").append(updateJobDescriptionMap).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Collects a type, a fixed self descriptor, peripherals and the optional update context, AICV
     * status and schedule, then build() turns them into a Device. Defaults match the six-argument
     * constructor: an IDLE context, AICV mode UNKNOWN with timestamp -1, and no schedule. The
     * peripherals are kept in a plain HashMap.
     */
    @NotThreadSafe
    public static final class Builder {
        @NonNull
        private final DeviceType type;
        @NonNull
        private final Component selfDescriptor;
        @Nullable
        private DeviceUpdateContext deviceUpdateContext = DeviceUpdateContext.IDLE;
        @NonNull
        private DeviceAICVStatus deviceAICVStatus = new DeviceAICVStatus(DeviceAICVMode.UNKNOWN, -1);
        @Nullable
        private UpdateSchedule updateSchedule = null;
        @NonNull
        private final Map<String, Peripheral> peripherals = new HashMap<>();

        /**
         * Runs the lambda on a fresh Component.Builder and builds it at once, so the self
         * descriptor is fixed from here on. A null type is only rejected later, when build()
         * reaches the Device constructor.
         */
        public Builder(
                @NonNull DeviceType type,
                @NonNull Consumer<Component.Builder> selfDescriptorLambda) {

            final Component.Builder selfDescriptorBuilder = new Component.Builder();

            selfDescriptorLambda.accept(selfDescriptorBuilder);

            this.selfDescriptor = selfDescriptorBuilder.build();
            this.type = type;
        }

        public Builder(@NonNull DeviceType type, @NonNull Component selfDescriptor) {
            this.selfDescriptor = selfDescriptor;
            this.type = type;
        }

        /**
         * Merges into the peripherals already added rather than replacing them, and for a shared
         * name the entry from this map wins. Example: after addPeripheral("cam", a),
         * setPeripherals({cam=b, mic=c}) leaves cam=b and mic=c.
         */
        @NonNull
        public Builder setPeripherals(@NonNull Map<String, Peripheral> peripheralsMap) {
            peripherals.putAll(peripheralsMap);
            return this;
        }

        /** SETTER */
        public Builder setDeviceUpdateContext(@Nullable DeviceUpdateContext deviceUpdateContext) {
            this.deviceUpdateContext = deviceUpdateContext;
            return this;
        }

        /** SETTER */
        public Builder setDeviceAICVStatus(@NonNull DeviceAICVStatus deviceAICVStatus) {
            this.deviceAICVStatus = deviceAICVStatus;
            return this;
        }

        /** SETTER */
        public Builder setUpdateSchedule(@Nullable UpdateSchedule updateSchedule) {
            this.updateSchedule = updateSchedule;
            return this;
        }

        /**
         * Adding under a name that is already present replaces the earlier peripheral.
         */
        @NonNull
        public Builder addPeripheral(@NonNull String name, @NonNull Peripheral peripheral) {
            peripherals.put(name, peripheral);
            return this;
        }

        /**
         * Builds the peripheral at once from a fresh Peripheral.Builder set up by the lambda, then
         * stores it under the name as the other overload does.
         */
        @NonNull
        public Builder addPeripheral(
                @NonNull String name,
                @NonNull Consumer<Peripheral.Builder> lambda) {

            final Peripheral.Builder builder = new Peripheral.Builder();

            lambda.accept(builder);

            peripherals.put(name, builder.build());

            return this;
        }

        /**
         * Each call yields a separate Device with its own copy of the peripherals collected so
         * far.
         */
        @NonNull
        public Device build() {
            return new Device(this);
        }
    }
}
