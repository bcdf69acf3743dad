/*
 * Two-way mapping between the sync data model's device mode and the service's own device mode
 * enum, with one constant per pair. The two convert overloads differ only in parameter type. Each
 * does a linear search over the four pairs, and null or unmatched input maps to UNKNOWN on either
 * side.
 */
package com.garnelix.service.config.manager.mode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.syncdatamodel.model.device.DeviceMode;

public enum SyncDeviceMode2LssDeviceMode {

    UNKNOWN(DeviceMode.UNKNOWN, com.garnelix.service.models.mode.DeviceMode.UNKNOWN),
    AUTO(DeviceMode.AUTO, com.garnelix.service.models.mode.DeviceMode.AUTO),
    HOST(DeviceMode.HOST, com.garnelix.service.models.mode.DeviceMode.HOST),
    DEVICE(DeviceMode.DEVICE, com.garnelix.service.models.mode.DeviceMode.DEVICE);

    @NonNull
    private final com.garnelix.service.models.mode.DeviceMode lssDeviceMode;
    @NonNull
    private final DeviceMode syncDeviceMode;

    SyncDeviceMode2LssDeviceMode(
            @NonNull DeviceMode syncDeviceMode,
            @NonNull com.garnelix.service.models.mode.DeviceMode lssDeviceMode
    ) {
        this.lssDeviceMode = lssDeviceMode;
        this.syncDeviceMode = syncDeviceMode;
    }

    @NonNull
    public static DeviceMode convert(@Nullable com.garnelix.service.models.mode.DeviceMode deviceMode) {
        for (SyncDeviceMode2LssDeviceMode value : values()) {
            // Calling equals on the stored constant means a null argument does not throw; it just
            // fails to match. For example, service HOST returns sync HOST.
            if (value.lssDeviceMode.equals(deviceMode)) {
                return value.syncDeviceMode;
            }
        }
        return DeviceMode.UNKNOWN;
    }

    @NonNull
    public static com.garnelix.service.models.mode.DeviceMode convert(@Nullable DeviceMode deviceMode) {
        for (SyncDeviceMode2LssDeviceMode value : values()) {
            if (value.syncDeviceMode.equals(deviceMode)) {
                return value.lssDeviceMode;
            }
        }
        return com.garnelix.service.models.mode.DeviceMode.UNKNOWN;
    }

}
