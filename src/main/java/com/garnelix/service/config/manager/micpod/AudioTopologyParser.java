/*
 * Filters the audio service's topology entries down to micpods and turns each one into a
 * MicpodPeripheral. getMicpods is the only public entry point. It keeps entries whose id falls in
 * a fixed inclusive range. For each kept entry it takes the update flag from the top bit of the
 * update byte and builds a dotted version string from the unsigned version fields.
 */
package com.garnelix.service.config.manager.micpod;

import androidx.annotation.NonNull;

import com.garnelix.service.models.audio.Topology;

import java.util.List;
import java.util.stream.Collectors;

public class AudioTopologyParser {

    @NonNull
    public List<MicpodPeripheral> getMicpods(@NonNull List<Topology> audioTopology) {
        // Input order is kept. An empty list, or one with no ids in range, yields an empty list.
        return audioTopology.stream()
                .filter(topology -> isMicpod(topology.getId()))
                .map(this::toMicpod)
                .collect(Collectors.toList());
    }

    private MicpodPeripheral toMicpod(Topology topology) {
        return new MicpodPeripheral(
                topology.getId(),
                isUpdating(topology.getUptPerc()),
                getSwVersion(topology.getVerMajor(), topology.getVerMinor(), topology.getVerBuild())
        );
    }

    private boolean isMicpod(byte id) {
        return id >= 0x21 &&
                id <= 0x27;
    }

    private boolean isUpdating(byte updateStatus) {
        return getMostSignificantBit(updateStatus) == 1;
    }

    /**
     * Masking with 0xff before the shift is needed. For byte 0x80 the result is 1, while shifting
     * the sign-extended value would give -1 and isUpdating would return false.
     */
    private int getMostSignificantBit(byte value) {
        return (value & 0xff) >> 7;
    }

    @NonNull
    private String getSwVersion(byte major, byte minor, short buildVersion) {
        // String.valueOf makes the whole expression string concatenation; without it, an int plus
        // '.' would add numerically. Major 0xFF, minor 2 and build 300 give "255.2.300".
        return String.valueOf(Byte.toUnsignedInt(major)) +
                '.' +
                Byte.toUnsignedInt(minor) +
                '.' +
                Short.toUnsignedInt(buildVersion);
    }

    private String topologyToString(Topology topology) {
        return "Topology{" +
                "id=" + topology.getId() +
                ", fatherId=" + topology.getFatherId() +
                ", slotIdx=" + topology.getSlotIdx() +
                ", uptPerc=" + topology.getUptPerc() +
                ", majorVersion=" + topology.getVerMajor() +
                ", minorVersion=" + topology.getVerMinor() +
                ", buildVersion=" + topology.getVerBuild() +
                ", fpgaVersion=" + topology.getFpgaVer() +
                '}';
    }

}
