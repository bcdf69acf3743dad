/*
 * Stand-in for the ultrasonic tone service, registered in ServiceManager as
 * "ultrasonicdeviceservice" by another program on the device, which drives the speaker's
 * ultrasonic pairing tone. No speaker here: the stand-in keeps the tone settings it is given and
 * runs the tone's state (TONE_STATE values of UltrasonicDeviceManager) by the clock, so a tone of
 * finite duration and count ends by itself.
 */
package com.garnelix.ultrasonicdeviceservice;

import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

public class UltrasonicDeviceService extends IUltrasonicDeviceService.Stub {
    private static final String TAG = "UltrasonicDeviceService";

    private static final int TONE_INIT = 1;
    private static final int TONE_PLAYING = 3;
    private static final int TONE_STOPPED = 5;

    private static final int VOLUME_MIN = 0;
    private static final int VOLUME_MAX = 100;
    private static final int FREQUENCY_HZ_MIN = 19000;
    private static final int FREQUENCY_HZ_MAX = 21000;
    private static final int INFINITE = -1;

    private int mState = TONE_INIT;
    private int mVolume = 90;
    private int mDurationMs = INFINITE;
    private int[] mFrequencies;
    private boolean mSerial;
    private int mPlaybackCount = 1;
    private int mChannelCount = 1;
    private long mStartedAt;

    public UltrasonicDeviceService() {
    }

    /** The stand-in tone generator is set up when the service is created. */
    @Override
    public synchronized boolean isDeviceReady() {
        return true;
    }

    /** Needs frequency data first. */
    @Override
    public synchronized boolean startTone() {
        if (mFrequencies == null) {
            Log.e(TAG, "startTone: no frequency data");
            return false;
        }
        mState = TONE_PLAYING;
        mStartedAt = SystemClock.elapsedRealtime();
        Log.d(TAG, "startTone: " + Arrays.toString(mFrequencies) + " serial=" + mSerial
                + " volume=" + mVolume + " duration=" + mDurationMs + " count=" + mPlaybackCount
                + " channels=" + mChannelCount);
        return true;
    }

    @Override
    public synchronized boolean stopTone() {
        mState = TONE_STOPPED;
        return true;
    }

    @Override
    public synchronized boolean setToneVolume(int volume) {
        if (volume < VOLUME_MIN || volume > VOLUME_MAX) {
            return false;
        }
        mVolume = volume;
        return true;
    }

    /** In milliseconds; -1 plays until stopped. */
    @Override
    public synchronized boolean setToneDuration(int duration) {
        if (duration < INFINITE) {
            return false;
        }
        mDurationMs = duration;
        return true;
    }

    @Override
    public boolean setFrequencyData(int[] frequencies) {
        return setFrequencyDataWithDimensionAndCount(frequencies, false, 1);
    }

    @Override
    public boolean setFrequencyDataWithDimension(int[] frequencies, boolean isSerial) {
        return setFrequencyDataWithDimensionAndCount(frequencies, isSerial, 1);
    }

    /** Every frequency must lie in 19..21 kHz; a count of -1 repeats until stopped. */
    @Override
    public synchronized boolean setFrequencyDataWithDimensionAndCount(int[] frequencies, boolean isSerial,
            int playbackCount) {
        if (frequencies == null || frequencies.length == 0 || playbackCount == 0 || playbackCount < INFINITE) {
            return false;
        }
        for (int frequency : frequencies) {
            if (frequency < FREQUENCY_HZ_MIN || frequency > FREQUENCY_HZ_MAX) {
                return false;
            }
        }
        mFrequencies = frequencies.clone();
        mSerial = isSerial;
        mPlaybackCount = playbackCount;
        return true;
    }

    @Override
    public synchronized boolean setChannelCount(int channelCount) {
        if (channelCount != 1 && channelCount != 2) {
            return false;
        }
        mChannelCount = channelCount;
        return true;
    }

    @Override
    public synchronized int getState() {
        if (mState == TONE_PLAYING && mDurationMs != INFINITE && mPlaybackCount != INFINITE
                && SystemClock.elapsedRealtime() - mStartedAt >= (long) mDurationMs * mPlaybackCount) {
            mState = TONE_STOPPED;
        }
        return mState;
    }
}
