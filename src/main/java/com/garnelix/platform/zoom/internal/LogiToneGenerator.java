package com.garnelix.platform.zoom.internal;

import android.annotation.UnsupportedAppUsage;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * LogiToneGenerator
 *
 */
public class LogiToneGenerator {

    private static final String TAG = "LogiToneGenerator";  // Tag for Log Messages
    private static final String JNI_LIB_NAME  = "logi_tone_generator_jni";  // JNI Library Name

    // Volume Levels
    public static final int TONE_VOLUME_MIN       = 0;      // Minimum tone volume level
    public static final int TONE_VOLUME_MAX       = 100;    // Maximum tone volume level
    public static final int TONE_VOLUME_DEFAULT   = 80;     // Default tone volume

    // Duration Values
    public static final int TONE_DURATION_INFINITE = -1;    // Tone duration - infinite

    // Frequency (Hz) Values
    public static final int TONE_ULTRASONIC_FREQUENCY_HZ_MIN = 19000;  // Minimum tone frequency values : 19KHz
    public static final int TONE_ULTRASONIC_FREQUENCY_HZ_MAX = 21000;  // Maximum tone frequency values : 21KHz

    public enum TONE_STATE {
        TONE_IDLE(0),       // Tone generator is released
        TONE_INIT(1),       // Tone generator is initialized
        TONE_STARTING(2),   // Tone starting
        TONE_PLAYING(3),    // Tone is currently playing
        TONE_STOPPING(4),   // Tone stopping
        TONE_STOPPED(5),    // Tone is currently stopped
        TONE_RESTARTING(6); // Tone is restarting continuously

        private final int value;

        private TONE_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Written only by native code. No Java line here reads or sets it.
     */
    @UnsupportedAppUsage
    private long mNativeContext;

    /**
     * Used by startTone() when no duration is given. setToneDuration() stores any value without a
     * check.
     */
    private int mToneDuration = TONE_DURATION_INFINITE;  // Tone duration

    /**
     * Class constructor
     */
    public LogiToneGenerator() {
        // Every instance plays on the music stream at volume 80 until setVolume() changes it.
        int streamType = AudioManager.STREAM_MUSIC;
        native_setup(streamType, TONE_VOLUME_DEFAULT);
    }

    /**
     * @return  - true/false
     */
    public native boolean isInited();

    /**
     * @param   volume  - volume (TONE_VOLUME_MIN..TONE_VOLUME_MAX)
     * @return  - true/false
     */
    public boolean setVolume(int volume) {
        // Both limits are inclusive: 0 and 100 pass, while 101 returns false without reaching
        // native code.
        if (volume < TONE_VOLUME_MIN || volume > TONE_VOLUME_MAX) {
            Log.e(TAG, "setFrequencyData() : volume out of range !");
            return false;
        }

        native_setVolume(volume);

        return true;
    }

    /**
     * @param   volume  - volume (TONE_VOLUME_MIN..TONE_VOLUME_MAX)
     */
    private native void native_setVolume(int volume);

    /**
     * @param   duration    - Duration of the tone
     */
    public void setToneDuration(int duration) {
        mToneDuration = duration;
    }

    /**
     * @param   frequencies - List of frequencies to be set
     * @return  - true/false
     * Convert the Integer LIST to Int array and send to native
     */
    public boolean setFrequencyData(ArrayList<Integer> frequencies) {
        Log.v(TAG, "setFrequencyData() : frequencies = " + frequencies);

        // Sorts the caller's list in place, so the caller sees the new order afterwards.
        Collections.sort(frequencies);

        List<Integer> frequenciesNoDuplicates = frequencies.stream().distinct().collect(Collectors.toList());

        Log.v(TAG, "setFrequencyData() : sorted frequencies with No duplicates = " + frequenciesNoDuplicates);

        // Check validity of frequencies
        int[] frequenciesArray = frequenciesNoDuplicates.stream().mapToInt(i -> i).toArray();

        // After sorting and removing duplicates, the first and last entries are the lowest and
        // highest, so checking the two ends covers every value. Example: [20500, 19000, 20500]
        // becomes [19000, 20500] and passes.
        if (frequenciesArray.length == 0 || frequenciesArray[0] < TONE_ULTRASONIC_FREQUENCY_HZ_MIN ||
                frequenciesArray[frequenciesArray.length - 1] > TONE_ULTRASONIC_FREQUENCY_HZ_MAX) {
            Log.e(TAG, "setFrequencyData() : frequencies out of range !");
            return false;
        }

        boolean result = setFrequencyData(frequenciesArray);
        Log.v(TAG, "setFrequencyData() - : return result = " + result);

        return result;
    }

    /**
     * @param   frequencies - Frequency (Hz) Sample to be set
     * @return  - true/false
     */
    private native boolean setFrequencyData(int[] frequencies);

    /**
     * @return  - state
     */
    public native int getState();

    /**
     * @return  - true/false
     */
    public boolean startTone() {
        // Uses the stored duration, which is TONE_DURATION_INFINITE unless setToneDuration() was
        // called.
        return startTone(mToneDuration);
    }

    /**
     * @param   duration  - duration of tone
     * @return  - true/false
     */
    public native boolean startTone(int duration);

    public native void stopTone();

    public native void release();

    /**
     * @param   streamType  - Stream Type
     * @param   volume      - Volume
     */
    private final native void native_setup(int streamType, int volume);

    private final native void native_finalize();

    static {
        // Runs at class load, before any native method here can be called.
        System.loadLibrary(JNI_LIB_NAME);
    }

    /**
     * Called by GC
     */
    @Override
    protected void finalize() {
        // Runs only when the collector reclaims the object. release() is a separate call.
        native_finalize();
    }

}
