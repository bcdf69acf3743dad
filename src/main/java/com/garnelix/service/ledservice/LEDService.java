/*
 * Turns events from several system services and from broadcasts into LED light requests, and
 * exposes a binder so other processes can set, unset or customize lights directly. doCreate
 * publishes the binders and builds the delegate that drives the lights, so it must run before
 * start. doStart registers a broadcast receiver, then binds the audio, mode, HDMI, remote,
 * firmware-update and housekeeping services in that order and registers one listener on each. Each
 * callback maps its event to a LedLightId and calls setLight or unsetLight, which check
 * canInvokeFeatureApi and forward to the delegate under the service lock. doStop unregisters
 * everything and stops the delegate.
 */
package com.garnelix.service.ledservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.audioservice.AudioServiceListenerStub;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.audioservice.IAudioServiceListener;
import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.fwupdate.FWUpdateListenerStub;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.fwupdate.IFWUpdateListener;
import com.garnelix.service.hdmiservice.HDMIServiceManager;
import com.garnelix.service.hdmiservice.IHDMIListener;
import com.garnelix.service.housekeepingservice.HouseKeepingListenerStub;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.housekeepingservice.IHouseKeepingListener;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.models.led.LedLightId;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.remote.PresetType;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.modeservice.IModeListener;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.remoteservice.IRemoteListener;
import com.garnelix.service.remoteservice.RemoteListenerStub;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.utils.hdmi.HDMIUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LEDService extends BaseService {
    private static final String TAG = "Logi_LEDS";

    public static final String MODULE_TAG = TAG + "_";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Fallback pairing timeout in milliseconds (20000 ms, 20 s), used when the pairing-started
     * intent carries a zero or absent timeout extra.
     */
    private static final int DEFAULT_PAIRING_TIMEOUT = 20000;
    private static final String MAINSTREAM_CAMERA_ID = "0";

    /**
     * Built with no looper argument, so it posts to the thread that constructs the service. The
     * pairing timeout is the only thing posted to it, which is why
     * removeCallbacksAndMessages(null) cancels exactly that timeout.
     */
    private Handler mHandler = new Handler();

    /**
     * Last known counts of plugged HDMI inputs and outputs. The HDMI listener compares each new
     * count with these to choose between connected and disconnected lights; updateHDMIStatus seeds
     * them.
     */
    private int mHdmiInConnected = 0;
    private int mHdmiOutConnected = 0;
    private Receiver mReceiver;
    private Context mContext;

    private ModeServiceManager mModeService = new ModeServiceManager();
    private IModeListener mModeListener;

    private RemoteServiceManager mRemoteService = new RemoteServiceManager();
    private IRemoteListener mRemoteListener;

    private AudioServiceManager mAudioService = new AudioServiceManager();
    private IAudioServiceListener mAudioListener;

    private HDMIServiceManager mHDMIService = new HDMIServiceManager();
    private IHDMIListener mHDMIListener;

    private FWUpdateServiceManager mFWUpdateService = new FWUpdateServiceManager();
    private IFWUpdateListener mFWUpdateListener;

    private HouseKeepingServiceManager mHouseKeepingService = new HouseKeepingServiceManager();
    private IHouseKeepingListener mHouseKeepingListener;

    private CallState mCurrentCallState = CallState.Idle;
    /**
     * Last mode seen by updateLedOnModeChange. It starts as AUTO, so the first change to another
     * mode also triggers the call-ended light.
     */
    private DeviceMode mCurrentDeviceMode = DeviceMode.AUTO;
    /**
     * Stays null until doCreate runs. setLight, unsetLight and setCustomLight dereference it
     * without a check.
     */
    private IServiceDelegate mServiceDelegate;
    /**
     * Seeded from the mode service when mode observing starts, so that only real transitions
     * afterwards produce USB lights.
     */
    private boolean mUsbConnected;

    /**
     * Handles screen on/off and the four pairing actions registered in registerReceiver. It shares
     * mHandler with the pairing timeout.
     */
    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            LOGGER.traceMethodCall("action", action);
            switch (action) {
                case "com.garnelix.service.ledservice.ACTION_PAIRING_STARTED":
                    setLight(LedLightId.BtPairingMode);
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // A timeout extra of 30 gives 30000 ms. A missing key reads as 0 and falls
                        // back to 20000 ms.
                        int pairingTimeout = extras.getInt("com.garnelix.service.ledservice.PAIRING_TIMEOUT_SEC", 0) * 1000;
                        if (pairingTimeout == 0)
                            pairingTimeout = DEFAULT_PAIRING_TIMEOUT;
                        // Every repeated start clears the earlier timeout before adding its own.
                        // The extra is in seconds and is passed to postDelayed in
                        // milliseconds. No timeout is scheduled when the intent carries no extras
                        // at all.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.postDelayed(() -> setLight(LedLightId.BtPairingFailed), pairingTimeout);
                    }
                    break;
                case "com.garnelix.service.ledservice.ACTION_PAIRING_SUCCEDED":
                    // Success and failure both cancel the pending timeout, so BtPairingFailed is
                    // not shown later on top of the final result.
                    setLight(LedLightId.BtPaired);
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                case "com.garnelix.service.ledservice.ACTION_PAIRING_FAILED":
                    setLight(LedLightId.BtPairingFailed);
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                case "com.garnelix.service.ledservice.ACTION_PAIRING_STOPPED":
                    // Stopping unsets the paired light rather than the pairing-mode light, and
                    // cancels any pending timeout.
                    unsetLight(LedLightId.BtPaired);
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                // Screen off sets the sleep light and screen on removes it, so the sleep light
                // follows the display state.
                case Intent.ACTION_SCREEN_OFF:
                    setLight(LedLightId.SleepMode);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    unsetLight(LedLightId.SleepMode);
                    break;
            }
        }
    }

    @Override
    protected boolean doInit() {
        return true;
    }

    @Override
    protected synchronized boolean doStart() {
        LOGGER.traceMethodCall();
        registerReceiver();
        // The && chain short-circuits. If one bind fails, the services after it are not bound and
        // start returns false. The delegate is started inside startModeObserving, so it stays
        // stopped if the audio or mode bind fails. The receiver is registered before any bind and
        // stays registered either way.
        return startAudioObserving() &&
                startModeObserving() &&
                startHDMIObserving() &&
                startRemoteObserving() &&
                startFWObserving() &&
                startHKObserving();
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);
        unregisterReceiver();

        stopAudioObserving();
        stopHDMIObserving();
        stopRemoteObserving();
        stopModeObserving();
        stopFWObserving();
        stopHKObserving();

        if (mServiceDelegate != null) {
            mServiceDelegate.stop();
        }
    }

    @Override
    protected boolean shouldStop(boolean isFwUpdate) {
        // Returns true only when the stop is not for a firmware update.
        return isFwUpdate == false;
    }

    @Override
    public void doCreate() {
        LOGGER.traceMethodCall();
        mContext = this;
        // Publishes the LED interface under its class name, and the base-service interface under
        // the name BaseServiceManager derives from both interface classes.
        ServiceManager.addService(ILEDService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(ILEDService.class, IBaseService.class),
                mBaseBinder);
        // The delegate receives two handlers on the main looper, the hardware and light-factory
        // helpers, and the analytics manager.
        mServiceDelegate = new LEDServiceDelegate(
                new Handler(getMainLooper()),
                new Handler(getMainLooper()),
                new LedHardwareDelegate(),
                new LedLightFactory(),
                getAnalyticsManager());
    }

    @Override
    public IBinder onBind(final Intent intent) {
        LOGGER.traceMethodCall();
        // An intent whose action equals the base-service interface name gets the base binder. Any
        // other action, including null, gets the LED binder.
        return IBaseService.class.getName().equals(intent.getAction()) ?
                mBaseBinder : mBinder;
    }

    /**
     * bind runs on every start, while the listener is created and registered only once; a listener
     * that already exists returns true right after binding.
     */
    private boolean startFWObserving() {
        if (!mFWUpdateService.bind())
        {
            Log.e(TAG, "Failed to bind FwUpdateService");
            return false;
        }

        if (mFWUpdateListener != null)
            return true;

        mFWUpdateListener = new FWUpdateListenerStub() {
            // Set only by UpdateStarted. The completed and failed lights are shown only when this
            // flag is set, so a NoUpdateRequired result with no UpdateStarted before it shows no
            // light. The flag is cleared on any of those final states.
            private boolean mUpdateInProgress = false;

            @Override
            public void onStateUpdate(FWUpdateFlow flow, FWUpdateGlobalState state) {
                Log.d(TAG, "onStateUpdate: flow=" + flow + " state=" + state);
                switch (state) {
                    case UpdateStarted:
                        setLight(LedLightId.FWUpdateProgress);
                        mUpdateInProgress = true;
                        break;

                    case Completed:
                    case NoUpdateRequired:
                        if (mUpdateInProgress) {
                            setLight(LedLightId.FWUpdateCompleted);
                        }
                        mUpdateInProgress = false;
                        break;

                    case UpdateFailed:
                    case UpdatePartialyFailed:
                    case BlockedByMeeting:
                    case NoConnection:
                    case FailedToGetManifest:
                    case FailedToGetNextManifest:
                    case IncorrectManifestFile:
                    case FailedToDownloadImages:
                        if (mUpdateInProgress) {
                            setLight(LedLightId.FWUpdateFailed);
                        }
                        mUpdateInProgress = false;
                        break;

                    // The USB flow states set lights directly, whatever the in-progress flag
                    // holds.
                    case UsbConnectionInitialized:
                        setLight(LedLightId.FWUpdateUsbConnection);
                        break;
                    case UsbTransmission:
                        setLight(LedLightId.FWUpdateUsbTransfer);
                        break;
                    case UsbConnectionTimeout:
                    case UsbConnectionError:
                    case UsbTransmissionError:
                        setLight(LedLightId.FWUpdateFailed);
                        break;
                }
            }
        };
        mFWUpdateService.registerListener(mFWUpdateListener);
        return true;
    }

    /**
     * Unregisters before unbinding and clears the field, so the next start builds and registers a
     * new listener.
     */
    private void stopFWObserving() {
        if (mFWUpdateListener != null) {
            mFWUpdateService.unregisterListener(mFWUpdateListener);
            mFWUpdateListener = null;
        }
        mFWUpdateService.unbind();
    }


    private boolean startRemoteObserving() {

        if (!mRemoteService.bind())
        {
            Log.e(TAG, "Failed to bind RemoteService");
            return false;
        }

        if (mRemoteListener != null)
            return true;

        mRemoteListener = new RemoteListenerStub() {

            @Override
            public void onPresetSaved(PresetType type) {
                Log.d(TAG, "onPresetSaved: " + type);
                // Every preset type gives the same stored-preset light.
                setLight(LedLightId.RemotePresetStored);
            }
        };
        mRemoteService.registerListener(mRemoteListener);
        return true;
    }

    private void stopRemoteObserving() {
        if (mRemoteListener != null) {
            mRemoteService.unregisterListener(mRemoteListener);
            mRemoteListener = null;
        }
        mRemoteService.unbind();
    }

    private boolean startHDMIObserving() {
        if (!mHDMIService.bind()) {
            Log.e(TAG, "Failed to bind HDMIService");
            return false;
        }

        if (mHDMIListener != null)
            return true;

        mHDMIListener = new IHDMIListener.Stub() {

            @Override
            public void onHdmiOutChanged(java.util.List<HDMIStatus> hdmi_status) throws RemoteException {
                if (hdmi_status == null) {
                    Log.e(TAG, "onHdmiOutChanged: list hdmi_status is null");
                    return;
                }
                // With one output known and two now plugged, HdmiConnected is set; with zero
                // plugged, HdmiDisconnected. An equal count sets no light, and the stored count is
                // updated in every case.
                int hdmi_out_cnt = HDMIUtils.getHdmiPluggedNumber(hdmi_status);
                Log.d(TAG, "onHdmiOutChanged cnt: " + Integer.toString(hdmi_out_cnt));
                if (hdmi_out_cnt > mHdmiOutConnected)
                    setLight(LedLightId.HdmiConnected);
                else if (hdmi_out_cnt < mHdmiOutConnected)
                    setLight(LedLightId.HdmiDisconnected);
                mHdmiOutConnected = hdmi_out_cnt;

            }

            @Override
            public void onHdmiInChanged(List<HDMIStatus> hdmi_status) throws RemoteException {
                if (hdmi_status == null) {
                    Log.e(TAG, "onHdmiInChanged: list hdmi_status is null");
                    return;
                }
                // Input changes share the connected and disconnected light ids with outputs but
                // keep their own count.
                int hdmi_in_cnt = HDMIUtils.getHdmiPluggedNumber(hdmi_status);
                Log.d(TAG, "onHdmiInChanged cnt: " + Integer.toString(hdmi_in_cnt));
                if (hdmi_in_cnt > mHdmiInConnected)
                    setLight(LedLightId.HdmiConnected);
                else if (hdmi_in_cnt < mHdmiInConnected)
                    setLight(LedLightId.HdmiDisconnected);
                mHdmiInConnected = hdmi_in_cnt;

            }
        };
        mHDMIService.registerListener(mHDMIListener);
        // Reads the current counts right after registering, so the first callback compares against
        // the real plug state instead of zero. No light is set for the devices already plugged.
        updateHDMIStatus();
        return true;

    }

    private void stopHDMIObserving() {
        if (mHDMIListener != null) {
            mHDMIService.unregisterListener(mHDMIListener);
            mHDMIListener = null;
        }
        mHDMIService.unbind();
    }

    private boolean startModeObserving() {
        if (!mModeService.bind())
        {
            Log.e(TAG, "Failed to bind ModeService");
            return false;
        }

        if (mModeListener != null)
            return true;

        mModeListener = new ModeServiceListenerStub() {
            @Override
            public void onModeChanged(DeviceMode mode) {
                LOGGER.traceMethodCall("mode", mode);
                updateLedOnModeChange(mode);
            }

            @Override
            public void onUsbConnection(boolean isConnected) {
                LOGGER.traceMethodCall("isConnected", isConnected);
                LEDService.this.onUsbConnection(isConnected);
            }
        };
        mModeService.registerListener(mModeListener);
        // Seeds the USB state before any callback can compare against it. Then it starts the
        // delegate with the power-on light for the current mode: DEVICE gives PowerOnDeviceMode,
        // and any other mode gives PowerOnHostMode.
        mUsbConnected = mModeService.isUsbConnected();
        mServiceDelegate.start(getLightByMode(mModeService.getDeviceMode()));
        return true;
    }

    private void stopModeObserving() {
        if (mModeListener != null) {
            mModeService.unregisterListener(mModeListener);
            mModeListener = null;
        }
        mModeService.unbind();
    }

    private boolean startAudioObserving() {
        if (!mAudioService.bind())
        {
            Log.e(TAG, "Failed to bind AudioService");
            return false;
        }

        if (mAudioListener != null)
            return true;

        mAudioListener = new AudioServiceListenerStub() {
            @Override
            public void onMuteChanged(boolean isMuted) {
                LOGGER.traceMethodCall("mute", isMuted);
                if (isMuted) {
                    setLight(LedLightId.MicMute);
                } else {
                    unsetLight(LedLightId.MicMute);
                }
            }
        };
        mAudioService.registerListener(mAudioListener);
        // Pushes the current mute state at once, so the mic LED is correct without waiting for the
        // first change.
        updateMicStatus();
        return true;
    }

    private void stopAudioObserving() {
        if (mAudioListener != null) {
            mAudioService.unregisterListener(mAudioListener);
            mAudioListener = null;
        }
        mAudioService.unbind();
    }

    /**
     * Maps meeting states to call lights: AudioVideoCall and VideoCall share the video light, and
     * Idle maps to CallEnded. A state not listed here makes get return null, and that null is
     * passed to setLight.
     */
    private static final Map<MeetingState, LedLightId> sMeetingStateToLed = new EnumMap<>(MeetingState.class);
    static {
        sMeetingStateToLed.put(MeetingState.IncomingCall, LedLightId.IncomingCall);
        sMeetingStateToLed.put(MeetingState.OnHold, LedLightId.CallOnHold);
        sMeetingStateToLed.put(MeetingState.AudioCall, LedLightId.AudioCall);
        sMeetingStateToLed.put(MeetingState.AudioVideoCall, LedLightId.VideoCall);
        sMeetingStateToLed.put(MeetingState.VideoCall, LedLightId.VideoCall);
        sMeetingStateToLed.put(MeetingState.Idle, LedLightId.CallEnded);
    }

    private boolean startHKObserving() {
        if (!mHouseKeepingService.bind())
        {
            Log.e(TAG, "Failed to bind HouseKeepingService");
            return false;
        }

        if (mHouseKeepingListener != null)
            return true;

        mHouseKeepingListener = new HouseKeepingListenerStub() {

            @Override
            public void onMeetingStateChanged(MeetingState state) {
                setLight(sMeetingStateToLed.get(state));
            }
        };
        mHouseKeepingService.registerListener(mHouseKeepingListener);
        return true;
    }

    private void stopHKObserving() {
        if (mHouseKeepingListener != null) {
            mHouseKeepingService.unregisterListener(mHouseKeepingListener);
            mHouseKeepingListener = null;
        }
        mHouseKeepingService.unbind();
    }

    /**
     * A non-null mReceiver means it is already registered, so repeated starts do not register
     * twice.
     */
    private void registerReceiver() {

        if (mReceiver != null)
            return;

        mReceiver = new Receiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.garnelix.service.ledservice.ACTION_PAIRING_STARTED");
        filter.addAction("com.garnelix.service.ledservice.ACTION_PAIRING_SUCCEDED");
        filter.addAction("com.garnelix.service.ledservice.ACTION_PAIRING_FAILED");
        filter.addAction("com.garnelix.service.ledservice.ACTION_PAIRING_STOPPED");
        // Calls Context.registerReceiver with the filter. The no-argument method of the same name
        // is this private wrapper.
        registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        // Cleared even when nothing was registered, so the next registerReceiver creates a new
        // receiver.
        mReceiver = null;
    }

    /**
     * Cross-process entry points that forward to the synchronized outer methods, so remote calls
     * and listener callbacks reach the delegate one at a time. setCustomLight is the only one not
     * traced.
     */
    private final ILEDService.Stub mBinder = new ILEDService.Stub() {
        @Override
        public void setLight(final LedLightId lightId) {
            LOGGER.traceMethodCall("lightId", lightId);
            LEDService.this.setLight(lightId);
        }

        @Override
        public void setCustomLight(int color, int stepTime, boolean isBreathing) {
            LEDService.this.setCustomLight(color, stepTime, isBreathing);
        }

        @Override
        public void unsetLight(final LedLightId lightId) {
            LOGGER.traceMethodCall("lightId", lightId);
            LEDService.this.unsetLight(lightId);
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            // Every incoming transaction runs through the service watchdog's guarded transaction,
            // keyed by this stub's class and the transaction code.
            return getServiceWatchdog().runGuardedTransaction(getClass(), code,
                    () -> super.onTransact(code, data, reply, flags));
        }
    };

    private synchronized void setLight(LedLightId id) {
        // When canInvokeFeatureApi refuses, the request is dropped without an error reaching the
        // caller. unsetLight and setCustomLight use the same gate.
        if (!canInvokeFeatureApi(false, TAG))
            return;
        mServiceDelegate.setLight(id);
    }

    private synchronized void setCustomLight(int color, int stepTime, boolean isBreathing) {
        if (!canInvokeFeatureApi(false, TAG))
            return;
        mServiceDelegate.setCustomLight(color, stepTime, isBreathing);
    }

    private synchronized void onUsbConnection(boolean isConnected) {
        // Compares before overwriting, so only a real change lights an LED: connected after
        // disconnected gives UsbConnected, and a repeated true gives nothing. The null check
        // covers callbacks that arrive before doCreate has built the delegate.
        boolean isChanged = isConnected != mUsbConnected;
        mUsbConnected = isConnected;
        if (isChanged && (mServiceDelegate != null)) {
            setLight(isConnected ? LedLightId.UsbConnected : LedLightId.UsbDisconnected);
        }
    }

    private synchronized void unsetLight(LedLightId id){
        if (!canInvokeFeatureApi(false, TAG))
            return;
        LOGGER.traceMethodCall("ledLightId", id);
        mServiceDelegate.unsetLight(id);
    }

    private LedLightId getLightByMode(final DeviceMode deviceMode) {
        // Only DEVICE selects the device-mode power light. AUTO and every other mode select the
        // host-mode light.
        return deviceMode == DeviceMode.DEVICE ?
                LedLightId.PowerOnDeviceMode : LedLightId.PowerOnHostMode;
    }

    private void updateMicStatus() {
        Log.d(TAG, "getMicStatus");
        // The call can return null, in which case the LED is left unchanged.
        final OptionalResult optionalResult = mAudioService.getMicMute();
        if (optionalResult == null) {
            Log.e(TAG, "Unable to get the mic mute status");
            return;
        }
        // Only a result of exactly 1 sets MicMute; any other value unsets it.
        if (optionalResult.getResult() == 1) {
            setLight(LedLightId.MicMute);
        } else {
            unsetLight(LedLightId.MicMute);
        }
    }

    private void updateHDMIStatus() {
        // Only records the counts; no light is set here.
        mHdmiInConnected = HDMIUtils.getHdmiPluggedNumber(mHDMIService.getHdmiInStatus());
        mHdmiOutConnected = HDMIUtils.getHdmiPluggedNumber(mHDMIService.getHdmiOutStatus());
        Log.d(TAG, "HDMI_IN: " + mHdmiInConnected + " HDMI_OUT: " + mHdmiOutConnected);
    }

    private void updateLedOnModeChange(DeviceMode devMode) {
        // Sets the power-on light on every callback, even when the mode is unchanged. CallEnded is
        // set and the call state reset only on a real change. For example, AUTO then DEVICE gives
        // PowerOnDeviceMode and then CallEnded; a second DEVICE gives PowerOnDeviceMode alone.
        setLight(getLightByMode(devMode));

        if (mCurrentDeviceMode != devMode) {
            setLight(LedLightId.CallEnded);
            mCurrentDeviceMode = devMode;
            mCurrentCallState = CallState.Idle;
        }
    }
}
