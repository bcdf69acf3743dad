/*
 * Maps the integer status codes of an audio board to named constants, with MissedHealthStatus set
 * to -1. A lookup table is filled once, when the enum loads, so that valueOf(int) can turn a raw
 * code back into a constant.
 */
package com.garnelix.service.models.audio;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.garnelix.service.models.ParcelableEnum;

import java.util.HashMap;
import java.util.Map;

public enum AudioBoardStatus implements ParcelableEnum {
    NoIssue(0x00),
    STMLinkFailed(0x01),
    ConductorFailed(0x02),
    AudioMgrFailed(0x03),
    FWUpdaterFailed(0x04),
    QLCLinkFailed(0x05),
    MissedHealthStatus(-1);

    int value;
    public static final Parcelable.Creator<AudioBoardStatus> CREATOR = ParcelableEnum.defaultCreator(AudioBoardStatus.class);
    /**
     * Declared before the static block so the table already exists when the block fills it,
     * because static initializers run in text order.
     */
    private static Map map = new HashMap<Integer, AudioBoardStatus>();

    AudioBoardStatus(int value) {
        this.value = value;
    }

    static {
        for (AudioBoardStatus enums : AudioBoardStatus.values()) {
            map.put(enums.value, enums);
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String): 3 gives AudioMgrFailed, while an unlisted code such
     * as 7 gives null.
     */
    @Nullable
    public static AudioBoardStatus valueOf(int value) {
        return (AudioBoardStatus) map.get(value);
    }
}
