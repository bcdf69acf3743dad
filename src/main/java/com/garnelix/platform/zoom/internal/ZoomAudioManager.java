package com.garnelix.platform.zoom.internal;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import us.zoom.zr.vendoros.audio.IAudioManager;

/**
 * ZoomAudioManager
 *
 */
public class ZoomAudioManager implements IAudioManager {

    private static final String TAG = "Logi.Zoom.AudioManager";
    private Context mContext;

    public ZoomAudioManager(Context context) {
        Log.d(TAG, "ZoomAudioManager Constructor");
        mContext = context;
    }

    /**
     * @return  - audio capability flags
     */
    @Override
    public int getCapability() {
        Log.d(TAG, "getCapability() called");
        // 5 sets bits 0x01 and 0x04 only, and the value never changes at runtime.
        int publicCapabilities = 5;
        return publicCapabilities;
    }

    /**
     * muteMicrophone
     *
     * @param mute
     * @return true means successfully set mic mute
     */
    @Override
    public boolean muteMicrophone(boolean mute) {
        Log.d(TAG, "muteMicrophone() called with: mute = [" + mute + "]");
        // Looked up on each call rather than stored.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The method returns true without reading the mute state back.
        audioManager.setMicrophoneMute(mute);
        return true;
    }

    /**
     * isMicrophoneMuted
     *
     * @return true means mic has been muted
     */
    @Override
    public boolean isMicrophoneMuted() {
        Log.d(TAG, "isMicrophoneMuted() called");
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }

    /**
     * setMicrophoneVolume
     *
     * @param volume is the mic volume value
     * @return always false, not supported
     */
    @Override
    public boolean setMicrophoneVolume(int volume) {
        Log.d(TAG, "setMicrophoneVolume() called with: volume = [" + volume + "]");
        // The volume is only logged. No state is kept, and getMicrophoneVolume() always returns 0.
        return false;
    }

    /**
     * getMicrophoneVolume
     *
     * @return always 0, not supported
     */
    @Override
    public int getMicrophoneVolume() {
        Log.d(TAG, "getMicrophoneVolume() called ");
        return 0;
    }

    /**
     * <P>
     *  Helper method to map AudioDeviceInfo to an audio input source type.
     *  Unknown device types map to 0.
     * </P>
     * @param info - device information to return the audio input source type
     * @return Audio input source type
     */
    @Override
    public int getAudioInputSourceType(AudioDeviceInfo info) {
        Log.d(TAG, "getAudioInputSourceType() called");
        // Only these two types are recognized. Every other input type falls through to 0.
        if (info.getType() == AudioDeviceInfo.TYPE_HDMI) {
            return 2;
        } else if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
            return 1;
        }

        return 0;
    }

    /**
     * disableHardwareAudioProcess
     *
     * @param disable flag to enable or disable hardware DSP.
     * @return always false, not supported
     */
    @Override
    public boolean disableHardwareAudioProcess(boolean disable) {
        Log.d(TAG, "disableHardwareAudioProcess() called with: disable  = [" + disable + "]");
        return false;
    }

    /**
     * isHardwareAudioProcessDisabled
     *
     * @return always false
     */
    @Override
    public boolean isHardwareAudioProcessDisabled() {
        Log.d(TAG, "isHardwareAudioProcessDisabled() called");
        // Fixed false, matching disableHardwareAudioProcess(), which ignores its argument.
        return false;
    }

}
