/*
 * Lists the tones that can be played, each tied to a numeric id returned by getToneId. The ids run
 * without gaps from 0x01 to 0x12, and there is no lookup from an id back to a tone.
 */
package com.garnelix.service.models.audio;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum Tone implements ParcelableEnum {
    MaxVolumeLegacy(0x01),
    CameraPresetLegacy(0x02),
    AudioSpeakerTest(0x03),
    PowerOn(0x04),
    PowerOff(0x05),
    Warning(0x06),
    Error(0x07),
    Toast(0x08),
    USBConnected(0x09),
    ConnectedToUSB(0x0a),
    BTPairing(0x0b),
    BTPaired(0x0c),
    VolumeUp(0x0d),
    VolumeDown(0x0e),
    VolumeMax(0x0f),
    MuteOn(0x10),
    MuteOff(0x11),
    PresetSaved(0x12);


    public static final Parcelable.Creator<Tone> CREATOR = ParcelableEnum.defaultCreator(Tone.class);

    private final int mTone;

    Tone(int tone){
        mTone = tone;
    }

    public int getToneId(){
        return mTone;
    }

}
