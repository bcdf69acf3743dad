/*
 * Names the audio button events by integer code, with NONE set to -1; unlike its sibling enums, it
 * has no lookup from a code back to a constant.
 */
package com.garnelix.service.models.audio;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum AudioEvent implements ParcelableEnum {
    MUTE(0x01),
    VOLUME_UP(0x02),
    VOLUME_DOWN(0x03),
    CALL(0x04),
    NONE(-1);

    int value;
    public int getValue() {
        return value;
    }
    public static final Parcelable.Creator<AudioEvent> CREATOR = ParcelableEnum.defaultCreator(AudioEvent.class);

    AudioEvent(int value) {
        this.value = value;
    }
}
