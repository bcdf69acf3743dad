/*
 * Exposes an ultrasonic tone device to the Zoom vendor audio interface by forwarding each call to
 * one UltrasonicDeviceManager created in the constructor. Every public operation first checks that
 * delegate for null, then calls it inside a try that catches RuntimeException, so a missing or
 * failing device yields false (or state 0) instead of a crash. When the device reports ready at
 * construction, a status broadcast carrying true is sent through the stored Context. The frequency
 * overloads fill in defaults and convert the tone list before making the single delegate call.
 */
package com.garnelix.platform.zoom.internal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import us.zoom.zr.vendoros.audio.IUltrasonicDeviceManager;

public class ZoomUltrasonicDeviceManager implements IUltrasonicDeviceManager {
    /**
     * Null when construction or the first readiness check threw; every method treats null as no
     * device and returns its default.
     */
    private UltrasonicDeviceManager mUltrasonicDeviceManager;
    private static final String TAG = "Logi.Zoom.UltrasonicManager";
    private Context mContext;
    private static final String EVENT_ULTRASONIC_DEVICE_STATUS_EXTRA = "status";
    private static final boolean DEBUG = false;

    /**
     * Constructor
     *
     * @param context context
     */
    public ZoomUltrasonicDeviceManager(Context context) {
        Log.d(TAG, "Constructor() : context = " + context);
        this.mContext = context;
        if (mUltrasonicDeviceManager == null) {
            try {
                mUltrasonicDeviceManager = new UltrasonicDeviceManager();
                // Only a ready device is announced; a device that is not ready at construction
                // produces no broadcast at all.
                boolean result = mUltrasonicDeviceManager.isDeviceReady();
                if (result) {
                    sendReadyBroadcast(result);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "ZoomUltrasonicDeviceManager() : RuntimeException caught ! Crash handled gracefully !!");
                Log.e(TAG, "ZoomUltrasonicDeviceManager() : Could not instantiate UltrasonicDeviceManager object" , e);
                // Clears the delegate even when the object was built and only isDeviceReady threw,
                // so all later calls take the null fallback path.
                mUltrasonicDeviceManager = null;
            }
        }


    }

    @Override
    public boolean isReady() {
        if (mUltrasonicDeviceManager != null) {
            // Stays false if the delegate throws, so an exception reads the same as not ready to
            // the caller.
            boolean result = false;
            try {
                result = mUltrasonicDeviceManager.isDeviceReady();
            } catch (RuntimeException e) {
                Log.e(TAG, "isReady() : Remote exception caught : " + e.getMessage());
            }
            Log.v(TAG, "isReady() - : return result = " + result);
            return result;
        }
        Log.e(TAG, "isReady() - : return FALSE");
        return false;
    }

    private void sendReadyBroadcast(boolean isReady) {
        Log.v(TAG, "sendReadyBroadcast() : isReady = " + isReady);
        Intent intent = new Intent();
        // Receivers match on this action and read the boolean under the status extra; mContext
        // must be non-null for sendBroadcast to succeed.
        intent.setAction("us.zoom.zr.vendoros.event.ULTRASONIC_DEVICE_STATUS");
        intent.putExtra(EVENT_ULTRASONIC_DEVICE_STATUS_EXTRA, isReady);
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean start(boolean on) {
        if (mUltrasonicDeviceManager != null) {
            boolean result = false;
            try {
                // True starts the tone and false stops it; either way the delegate's own success
                // flag is returned, or false on exception.
                if (on) {
                    result = mUltrasonicDeviceManager.startTone();
                } else {
                    result = mUltrasonicDeviceManager.stopTone();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "start() : Remote exception caught : " + e.getMessage());
            }
            Log.v(TAG, "start(" + on + ") - : return result = " + result);
            return result;
        }
        Log.e(TAG, "start(" + on + ") - : return FALSE");
        return false;
    }

    @Override
    public boolean setVolume(int volume) {
        if (mUltrasonicDeviceManager != null) {
            boolean result = false;
            try {
                result = mUltrasonicDeviceManager.setToneVolume(volume);
            } catch (RuntimeException e) {
                Log.e(TAG, "setVolume() : Remote exception caught : " + e.getMessage());
            }
            Log.v(TAG, "setVolume() - : return result = " + result);
            return result;
        }
        Log.e(TAG, "setVolume() - : return FALSE");
        return false;
    }

    @Override
    public boolean setToneDuration(int duration) {

        if (mUltrasonicDeviceManager != null) {
            boolean result = false;
            try {
                result = mUltrasonicDeviceManager.setToneDuration(duration);

            } catch (RuntimeException e) {
                Log.e(TAG, "setToneDuration() : Remote exception caught : " + e.getMessage());
            }
            Log.v(TAG, "setToneDuration() - : return result = " + result);
            return result;
        }
        Log.e(TAG, "setToneDuration() - : return FALSE");
        return false;
    }

    @Override
    public boolean setFrequencyData(ArrayList<Integer> ultraTones) {
        // Defaults isSerial to true; a call with [18000, 19000] becomes setFrequencyData(list,
        // true, -1) through the next overload.
        return setFrequencyData(ultraTones, true);
    }

    public boolean setFrequencyData (ArrayList<Integer> ultraTones, boolean isSerial) {
        // The playbackCount of -1 is passed through unchanged to the delegate.
        return setFrequencyData(ultraTones, isSerial, -1);
    }

    public boolean setFrequencyData (ArrayList<Integer> ultraTones, boolean isSerial, int playbackCount) {
        if (mUltrasonicDeviceManager != null) {
            // Unboxes the list, so [18000, 19000] becomes {18000, 19000}; a null list or null
            // element throws NullPointerException here, outside the try, so it reaches the caller.
            int[] frequencies = ultraTones.stream().mapToInt(i -> i).toArray();
            boolean result = false;
            try {
                result = mUltrasonicDeviceManager.setFrequencyDataWithDimensionAndCount(
                        frequencies, isSerial, playbackCount);
            } catch (RuntimeException e) {
                Log.e(TAG, "setFrequencyData() : Remote exception caught : " + e.getMessage());
            }
            Log.v(TAG, "setFrequencyData() - : return result = " + result);
            return result;
        }
        Log.e(TAG, "setFrequencyData() - : return FALSE");
        return false;
    }

    public boolean setChannelCount(int channelCount) {

        if (mUltrasonicDeviceManager != null) {
            boolean result = false;
            try {
                result = mUltrasonicDeviceManager.setChannelCount(channelCount);
            } catch (RuntimeException e) {
                Log.e(TAG, "setChannelCount() : Remote exception caught : " + e.getMessage());
            }
            Log.v(TAG, "setChannelCount() - : return result = " + result);
            return result;
        }
        Log.e(TAG, "setChannelCount() - : return FALSE");
        return false;
    }

    public int getState() {

        if (mUltrasonicDeviceManager != null) {
            // Returned both when the delegate throws and when it is absent below, so callers
            // cannot tell either case from a real state of 0.
            int state = 0;
            try {
                state = mUltrasonicDeviceManager.getState();
            } catch (RuntimeException e) {
                Log.e(TAG, "getState() : Remote exception caught : " + e.getMessage());
            }
            Log.v(TAG, "getState() - : return state = " + state);
            return state;
        }
        Log.e(TAG, "getState() - : return 0. State not initialized.");
        return 0;
    }


}
