/*
 * Immutable value for one micpod: its topology id, whether its update bit was set, and its dotted
 * version string.
 */
package com.garnelix.service.config.manager.micpod;

import androidx.annotation.NonNull;

import java.util.Objects;

public class MicpodPeripheral {

    /**
     * This is the raw signed topology id, as tested by the parser's micpod range check.
     */
    private final byte id;
    private final boolean isUpdating;

    @NonNull
    private final String version;

    public MicpodPeripheral(
            byte id,
            boolean isUpdating,
            @NonNull String version
    ) {
        this.id = id;
        this.isUpdating = isUpdating;
        this.version = version;
    }

    public byte getId() {
        return id;
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * All three fields take part, matching hashCode. Two peripherals parsed from identical
     * topology entries are therefore equal, and lists of them compare element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MicpodPeripheral that = (MicpodPeripheral) o;
        return id == that.id && isUpdating == that.isUpdating && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, isUpdating, version);
    }

    @Override
    public String toString() {
        return "MicpodPeripheral{" +
                "id=" + id +
                ", isUpdating=" + isUpdating +
                ", version='" + version + '\'' +
                '}';
    }

}
