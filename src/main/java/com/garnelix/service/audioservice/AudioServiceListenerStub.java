/*
 * Empty implementation of IAudioServiceListener.Stub, letting a subclass override only the
 * callbacks it needs.
 */
package com.garnelix.service.audioservice;

import com.garnelix.service.models.audio.AudioBoardStatus;
import com.garnelix.service.models.audio.CallState;

/**
 * Every callback here does nothing, so events are dropped unless a subclass overrides them.
 */
public class AudioServiceListenerStub extends IAudioServiceListener.Stub {
    @Override
    public void onMuteChanged(boolean mute) {

    }

    @Override
    public void onCallStateChanged(CallState state) {

    }

    @Override
    public void onMicpodConnectionChanged(boolean connection) {

    }

    @Override
    public void onAudioBoardStatusChanged(AudioBoardStatus status) {

    }
}
