/*
 * Forwards ultrasonic tone control to a system service that it reaches over binder and looks up in
 * ServiceManager by name. Every public method fetches the service afresh through
 * getUltrasonicDeviceService and makes one remote call. A missing service or a RemoteException
 * becomes false, or 0 in getState, and the failure is logged. The class keeps no instance state,
 * so calls share nothing but the remote service. Argument values are sent on unchanged, and the
 * constants and TONE_STATE give the ranges and state codes callers work with.
 */
package com.garnelix.platform.zoom.internal;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.garnelix.ultrasonicdeviceservice.IUltrasonicDeviceService;

import java.util.Arrays;

/**
 * UltrasonicDeviceManager
 *
 */
public class UltrasonicDeviceManager {

    private static final String TAG   = "UltrasonicDeviceManager";  // Tag for Log Messages
    private static final boolean DEBUG         = false;
    private static final boolean DEBUG_VERBOSE = false;

    // Volume Levels
    public static final int TONE_VOLUME_MIN     = 0;      // Minimum tone volume level
    public static final int TONE_VOLUME_MAX     = 100;    // Maximum tone volume level
    /**
     * These range constants are not applied in this class; setToneVolume forwards any int, so a
     * caller wanting 0..100 must clamp before calling.
     */
    public static final int TONE_VOLUME_DEFAULT = 90;     // Default tone volume

    // Duration Values
    public static final int TONE_DURATION_INFINITE = -1;  // Tone duration - infinite

    // Frequency (Hz) Values
    public static final int TONE_ULTRASONIC_FREQUENCY_HZ_MIN = 19000;  // Minimum tone frequency values : 19KHz
    /**
     * Bounds in hertz for tone frequencies. The frequency setters pass arrays through without
     * comparing entries to them, so 18000, for example, would still reach the service.
     */
    public static final int TONE_ULTRASONIC_FREQUENCY_HZ_MAX = 21000;  // Maximum tone frequency values : 21KHz

    // Play Count
    public static final int TONE_PLAYBACK_COUNT_INFINITE = -1;  // Tone playback count - infinite
    /**
     * Named values for the playbackCount argument of setFrequencyDataWithDimensionAndCount: -1 is
     * the one named infinite and 1 the default.
     */
    public static final int TONE_PLAYBACK_COUNT_DEFAULT  = 1;   // Tone playback count - default

    // ChannelCount
    public static final int TONE_CHANNEL_COUNT_MONO   = 1;  // Mono  audio channel count for Ultrasonic Audio
    /**
     * Channel count values to pass to setChannelCount: 1 for mono, 2 for stereo.
     */
    public static final int TONE_CHANNEL_COUNT_STEREO = 2;  // Stereo audio channel count for Ultrasonic Audio

    /**
     * Registration name passed to ServiceManager.getService; if nothing is registered under
     * exactly this string, every method takes its failure path.
     */
    private static final String NAME_ULTRASONICDEVICESERVICE = "ultrasonicdeviceservice";

    /**
     * getState returns a raw int, not this enum, so compare it with getValue(); for example, a
     * result of 3 equals TONE_PLAYING.getValue(). No int-to-enum lookup exists here.
     */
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
     * Class constructor
     */
    public UltrasonicDeviceManager() {
        // Probes the service once at construction, only to log whether the device is ready; a
        // missing service does not make construction fail.
        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();

        if (objUltrasonicDeviceService != null) {
            boolean isDeviceReady = false;
            try {
                // The readiness answer is logged and then discarded, so callers must ask
                // isDeviceReady() again later; a RemoteException leaves it false.
                isDeviceReady = objUltrasonicDeviceService.isDeviceReady();
            } catch (RemoteException e) {
                Log.e(TAG, "Constructor() : Remote exception caught : " + e.getMessage());
            }

            if (isDeviceReady)
                Log.i(TAG, "Constructor() : UltrasonicDevice is Ready");
            else
                Log.i(TAG, "Constructor() : UltrasonicDevice is NOT Ready");
        } else {
            Log.i(TAG, "Constructor() : UltrasonicDeviceService is NOT Ready");
        }
    }

    /**
     * @return  - true/false
     */
    public boolean isDeviceReady() {

        boolean result;

        // Looked up again rather than reused, so a service that registers after construction is
        // still found.
        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            // Preset to false so that a RemoteException in the call below is reported as not ready
            // instead of propagating.
            result = false;

            try {
                result = objUltrasonicDeviceService.isDeviceReady();
            } catch (RemoteException e) {
                Log.e(TAG, "isDeviceReady() : Remote exception caught : " + e.getMessage());
            }

            // Logged at verbose level on both success and caught failure, so this line alone
            // cannot tell which occurred.
            Log.v(TAG, "isDeviceReady() - : return result = " + result);

            return result;
        }
        else {
            // A missing service reports not ready, the same answer as a device that is present but
            // not ready.
            Log.e(TAG, "isDeviceReady() - : return FALSE");
            return false;
        }
    }

    /**
     * @return  - true/false
     */
    public boolean startTone() {

        boolean result;
        Log.v(TAG, "startTone() +");

        // Takes no parameters, so frequencies, volume, duration and channel count reach the
        // service only through the separate setter calls made before this one.
        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                // The boolean comes straight from the service; false can mean either a refusal
                // there or, via the catch, a failed transaction.
                result = objUltrasonicDeviceService.startTone();
            } catch (RemoteException e) {
                Log.e(TAG, "startTone() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "startTone() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "startTone() - : return FALSE");
            return false;
        }
    }

    /**
     * @return  - true/false
     */
    public boolean stopTone() {

        boolean result;
        Log.v(TAG, "stopTone() +");

        // Same lookup, call and fallback as startTone; when the service is absent this just
        // returns false with no other effect here.
        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                result = objUltrasonicDeviceService.stopTone();
            } catch  (RemoteException e) {
                Log.e(TAG, "stopTone() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "stopTone() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "stopTone() - : return FALSE");
            return false;
        }
    }

    /**
     * @param   volume  - level to set
     * @return  - true/false
     */
    public boolean setToneVolume(int volume) {

        boolean result;
        Log.v(TAG, "setToneVolume() + : volume = " + volume);

        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                // No range check is made: 150 or -5 is sent as is, and the service's return value
                // decides whether it is accepted.
                result = objUltrasonicDeviceService.setToneVolume(volume);
            } catch  (RemoteException e) {
                Log.e(TAG, "setToneVolume() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "setToneVolume() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "setToneVolume() - : return FALSE");
            return false;
        }
    }

    /**
     * @param   duration - duration to be set
     * @return  - true/false
     */
    public boolean setToneDuration(int duration) {

        boolean result;
        Log.v(TAG, "setToneDuration() + : duration = " + duration);

        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                // TONE_DURATION_INFINITE (-1) is an ordinary int here and is forwarded unchanged
                // like any other duration.
                result = objUltrasonicDeviceService.setToneDuration(duration);
            } catch  (RemoteException e) {
                Log.e(TAG, "setToneDuration() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "setToneDuration() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "setToneDuration() - : return FALSE");
            return false;
        }
    }

    /**
     * @param   frequencies - Frequency (Hz) Sample to be set
     * @return  - true/false
     */
    public boolean setFrequencyData(int[] frequencies) {

        boolean result;
        // Logged at debug level with Arrays.toString, which prints null for a null array rather
        // than throwing.
        Log.d(TAG, "setFrequencyData() : frequencies = " + Arrays.toString(frequencies));

        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                // The array is handed to the binder proxy as given; this method does no sorting,
                // de-duplication or range check.
                result = objUltrasonicDeviceService.setFrequencyData(frequencies);
            } catch  (RemoteException e) {
                Log.e(TAG, "setFrequencyData() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "setFrequencyData() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "setFrequencyData() - : return FALSE");
            return false;
        }
    }

    /**
     * @param   frequencies - Frequency (Hz) Sample to be set
     * @param   isSerial    - flag for whether the sample should be serialized
     * @return  - true/false
     */
    public boolean setFrequencyDataWithDimension(int[] frequencies, boolean isSerial) {

        boolean result;
        // One of three frequency setters in this class that differ only in the extra values they
        // forward alongside the array.
        Log.d(TAG, "setFrequencyDataWithDimension() : isSerial    = " + isSerial);
        Log.d(TAG, "setFrequencyDataWithDimension() : frequencies = " + Arrays.toString(frequencies));

        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                // isSerial is forwarded unchanged, and the service decides how the frequencies are
                // laid out for each value.
                result = objUltrasonicDeviceService.setFrequencyDataWithDimension(frequencies, isSerial);
            } catch  (RemoteException e) {
                Log.e(TAG, "setFrequencyDataWithDimension() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "setFrequencyDataWithDimension() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "setFrequencyDataWithDimension() - : return FALSE");
            return false;
        }
    }

    /**
     * @param   frequencies  - Frequency (Hz) Sample to be set
     * @param   isSerial     - flag for whether the sample should be serialized
     * @param   playbackCount- playbackCount  of the tone
     * @return  - true/false
     */
    public boolean setFrequencyDataWithDimensionAndCount(int[] frequencies, boolean isSerial, int playbackCount) {

        boolean result;
        Log.d(TAG, "setFrequencyDataWithDimensionAndCount() : isSerial      = " + isSerial);
        Log.d(TAG, "setFrequencyDataWithDimensionAndCount() : playbackCount = " + playbackCount);
        Log.d(TAG, "setFrequencyDataWithDimensionAndCount() : frequencies   = " + Arrays.toString(frequencies));

        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                // Works like setFrequencyDataWithDimension but also sends playbackCount, for which
                // this class names -1 and 1; any other int is forwarded too.
                result = objUltrasonicDeviceService.setFrequencyDataWithDimensionAndCount(frequencies, isSerial, playbackCount);
            } catch  (RemoteException e) {
                Log.e(TAG, "setFrequencyDataWithDimensionAndCount() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "setFrequencyDataWithDimensionAndCount() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "setFrequencyDataWithDimensionAndCount() - : return FALSE");
            return false;
        }
    }

    /**
     * @param   channelCount    - Number of channels to be set
     * @return  - true/false
     */
    public boolean setChannelCount(int channelCount) {

        boolean result;
        Log.v(TAG, "setChannelCount() + : channelCount = " + channelCount);

        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            result = false;

            try {
                // channelCount is not restricted to the mono and stereo constants; 6, for example,
                // is forwarded, and the service's answer decides the result.
                result = objUltrasonicDeviceService.setChannelCount(channelCount);
            } catch  (RemoteException e) {
                Log.e(TAG, "setChannelCount() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "setChannelCount() - : return result = " + result);

            return result;
        }
        else {
            Log.e(TAG, "setChannelCount() - : return FALSE");
            return false;
        }
    }

    /**
     * @return  - state
     */
    public int getState() {

        int state;

        // Simply return the latest state
        IUltrasonicDeviceService objUltrasonicDeviceService = getUltrasonicDeviceService();
        if (objUltrasonicDeviceService != null) {
            // 0 is both the fallback and TONE_IDLE's code, so a lost service or a failed call
            // reads the same as an idle generator.
            state = 0;

            try {
                state = objUltrasonicDeviceService.getState();
            } catch  (RemoteException e) {
                Log.e(TAG, "getState() : Remote exception caught : " + e.getMessage());
            }

            Log.v(TAG, "getState() - : return state = " + state);

            return state;
        }
        else {
            Log.e(TAG, "getState() - : return 0. State not initialized.");
            return 0;
        }
    }

    /**
     * @return  - UltrasonicDeviceService
     */
    private static IUltrasonicDeviceService getUltrasonicDeviceService() {

        // ServiceManager.getService returns null when no binder is registered under the name, and
        // the next check turns that into a null result.
        IBinder binder = ServiceManager.getService(NAME_ULTRASONICDEVICESERVICE);

        if (binder == null) {
            Log.e(TAG, "getUltrasonicDeviceService() - : [binder == null] => " + NAME_ULTRASONICDEVICESERVICE + " NOT found");
            return null;
        }

        // asInterface gives a local object when the service lives in this process and a proxy
        // otherwise. Because it is called on every lookup, the new binder of a restarted service
        // is picked up.
        IUltrasonicDeviceService ultrasonicDeviceService = IUltrasonicDeviceService.Stub.asInterface(binder);

        if (ultrasonicDeviceService == null) {
            Log.e(TAG, "getUltrasonicDeviceService() - : binder could NOT be cast to IUltrasonicDeviceService interface");
            return null;
        }

        return ultrasonicDeviceService;
    }

}
