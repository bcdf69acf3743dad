/*
 * Names the audio stream kinds, streaming, mute and gain, by integer code; the static block
 * indexes each constant by its code once, on class load.
 */
package com.garnelix.service.models.audio;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.garnelix.service.models.ParcelableEnum;

import java.util.HashMap;
import java.util.Map;

public enum AudioStreamType implements ParcelableEnum {
    Streaming(1),
    Mute(2),
    Gain(3);

    int value;
    public int getValue() {
        return value;
    }
    public static final Parcelable.Creator<AudioStreamType> CREATOR = ParcelableEnum.defaultCreator(AudioStreamType.class);
    private static Map map = new HashMap<Integer, AudioStreamType>();

    AudioStreamType(int value) {
        this.value = value;
    }

    static {
        for (AudioStreamType enums : AudioStreamType.values()) {
            map.put(enums.value, enums);
        }
    }

    /**
     * Overloads the built-in valueOf(String); an unknown code such as 0 yields null rather than an
     * exception.
     */
    @Nullable
    public static AudioStreamType valueOf(int value) {
        return (AudioStreamType) map.get(value);
    }

}
