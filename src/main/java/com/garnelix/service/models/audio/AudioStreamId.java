/*
 * Names the two audio stream ids by integer code and fills a code-to-constant table from every
 * constant when the enum loads, so valueOf(int) can map a code back.
 */
package com.garnelix.service.models.audio;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.garnelix.service.models.ParcelableEnum;

import java.util.HashMap;
import java.util.Map;

public enum AudioStreamId implements ParcelableEnum {
    CallStateStream(1),
    SpeakerStream(2);

    int value;
    public int getValue() {
        return value;
    }
    public static final Parcelable.Creator<AudioStreamId> CREATOR = ParcelableEnum.defaultCreator(AudioStreamId.class);
    private static Map map = new HashMap<Integer, AudioStreamId>();

    AudioStreamId(int value) {
        this.value = value;
    }

    static {
        for (AudioStreamId enums : AudioStreamId.values()) {
            map.put(enums.value, enums);
        }
    }

    /**
     * Returns null for any code other than 1 or 2, so callers must check the result.
     */
    @Nullable
    public static AudioStreamId valueOf(int value) {
        return (AudioStreamId) map.get(value);
    }

}
