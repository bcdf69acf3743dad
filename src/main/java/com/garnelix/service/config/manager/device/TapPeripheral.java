/*
 * Holds a peripheral's serial id, hardware version and software version as an immutable value,
 * with equality, hashing and text form all driven by those three fields.
 */
package com.garnelix.service.config.manager.device;

import androidx.annotation.Nullable;

import java.util.Objects;

public class TapPeripheral {
    @Nullable
    private final String serialId;
    @Nullable
    private final String hwVersion;
    @Nullable
    private final String swVersion;

    /**
     * The fields are final and set once here, so an instance never changes after construction, and
     * any argument may be null.
     */
    public TapPeripheral(@Nullable String serialId, String hwVersion, String swVersion) {
        this.serialId = serialId;
        this.hwVersion = hwVersion;
        this.swVersion = swVersion;
    }

    @Nullable
    public String getSerialId() {
        return serialId;
    }

    @Nullable
    public String getHwVersion() {
        return hwVersion;
    }

    @Nullable
    public String getSwVersion() {
        return swVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TapPeripheral that = (TapPeripheral) o;
        // Objects.equals treats two nulls as equal, so two peripherals that both lack a serial id
        // still match when their versions match.
        return Objects.equals(serialId, that.serialId) && Objects.equals(hwVersion, that.hwVersion) && Objects.equals(swVersion, that.swVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serialId, hwVersion, swVersion);
    }

    @Override
    public String toString() {
        return "TapPeripheral{" +
                "serialId='" + serialId + '\'' +
                ", hwVersion='" + hwVersion + '\'' +
                ", swVersion='" + swVersion + '\'' +
                '}';
    }
}
