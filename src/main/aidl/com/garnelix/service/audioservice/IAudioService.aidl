package com.garnelix.service.audioservice;

import com.garnelix.service.audioservice.IAudioServiceListener;
import com.garnelix.service.models.audio.AudioEvent;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.audio.Tone;

interface IAudioService {
    OptionalResult isAudioStreamActive();
    OptionalResult getMicGainCapability();
    OptionalResult getMicMute();
    boolean setMicMute(boolean mute);
    OptionalResult getSpeakerGainCapability();
    OptionalResult getSpeakerMute();
    boolean setSpeakerMute(boolean mute);
    boolean setAudioProcessing(boolean enable);
    OptionalResult getAudioProcessing();
    boolean setMicLevelPercentage(int level);
    OptionalResult getMicLevelPercentage();
    boolean setSpeakerLevelPercentage(int level);
    OptionalResult getSpeakerLevelPercentage();
    boolean setDeviceMode(boolean mode);
    OptionalResult getDeviceMode();
    OptionalResult getTopology();
    void registerListener(IAudioServiceListener listener);
    boolean sendEvent(in AudioEvent audioEvent, boolean isKeyPressed);
    void unregisterListener(IAudioServiceListener listener);
    boolean setMotorState(int state);
    OptionalResult getMotorState();
    boolean playTone(in Tone tone);
}
