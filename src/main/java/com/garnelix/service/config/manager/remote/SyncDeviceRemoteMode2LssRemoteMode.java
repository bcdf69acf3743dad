/*
 * Maps each DeviceRemoteMode from the sync data model to the service's RemoteMode and back, with
 * one constant per pair. Both convert overloads search the constants one by one. UNKNOWN has no
 * service counterpart, so it converts to null and serves only as the fallback in the reverse
 * direction.
 */
package com.garnelix.service.config.manager.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.models.remote.RemoteMode;
import com.garnelix.syncdatamodel.model.device.DeviceRemoteMode;

public enum SyncDeviceRemoteMode2LssRemoteMode {
    UNKNOWN(DeviceRemoteMode.UNKNOWN, null),
    TEAMS(DeviceRemoteMode.TEAMS, RemoteMode.teams),
    UI(DeviceRemoteMode.UI, RemoteMode.ui),
    PTZ(DeviceRemoteMode.PTZ, RemoteMode.ptz);

    @NonNull
    private final DeviceRemoteMode syncDeviceRemoteMode;

    @Nullable
    private final RemoteMode lssRemoteMode;

    SyncDeviceRemoteMode2LssRemoteMode(@NonNull DeviceRemoteMode syncDeviceRemoteMode,
                                       @Nullable RemoteMode lssRemoteMode) {
        this.syncDeviceRemoteMode = syncDeviceRemoteMode;
        this.lssRemoteMode = lssRemoteMode;
    }

    /**
     * Returns null for UNKNOWN, for null input and for any mode that has no row.
     */
    @Nullable
    public static RemoteMode convert(@Nullable DeviceRemoteMode syncRemoteMode) {
        for (SyncDeviceRemoteMode2LssRemoteMode value : values()) {
            if (value.syncDeviceRemoteMode.equals(syncRemoteMode)) {
                return value.lssRemoteMode;
            }
        }
        return null;
    }

    /**
     * Rows with a null service mode are skipped, so null input never matches UNKNOWN's null.
     * Example: RemoteMode.ptz gives PTZ, and null gives UNKNOWN through the fallback.
     */
    @NonNull
    public static DeviceRemoteMode convert(@Nullable RemoteMode lssRemoteMode) {
        for (SyncDeviceRemoteMode2LssRemoteMode value : values()) {
            if (value.lssRemoteMode != null && value.lssRemoteMode.equals(lssRemoteMode)) {
                return value.syncDeviceRemoteMode;
            }
        }
        return DeviceRemoteMode.UNKNOWN;
    }
}
