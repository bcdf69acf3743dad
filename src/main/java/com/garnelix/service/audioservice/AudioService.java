/*
 * Exposes the audio control API as a bound system service. Binder stub calls are logged, gated by
 * canInvokeFeatureApi, and forwarded to an AudioServiceDelegate, which shares the listener
 * registry with this class. On start the service registers a broadcast receiver and binds to the
 * mode, PTZF and remote services. Their callbacks switch the delegate's device mode, feed it a
 * motor-state bitmask, or report saved presets. An inner AudioConfiguration snapshots speaker mute
 * and mic level when entering DEVICE mode, then pushes them back, with Android's mic mute and
 * system stream volume, when leaving it or when the board reports active. doCreate must run before
 * doInit and doStart, since both use the delegate it builds.
 */
package com.garnelix.service.audioservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.models.audio.AudioEvent;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.audio.Tone;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.remote.PresetType;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.ptzfservice.IPtzfServiceListener;
import com.garnelix.service.ptzfservice.PtzfServiceListenerStub;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.remoteservice.IRemoteListener;
import com.garnelix.service.remoteservice.RemoteListenerStub;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.TimeUnit;

public class AudioService extends BaseService {
    private static final String TAG = "Logi_AudioS";
    public static final String MODULE_TAG = TAG + '_';
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Listener registry handed to the AudioServiceDelegate in doCreate, so callbacks raised by the
     * delegate and by notifyMuteChanged and notifyCallState reach the same registered clients.
     */
    private final ServiceListenersDelegate<IAudioServiceListener> mListenersDelegate =
            new ServiceListenersDelegate<>(TAG);
    private Integer mMeetingState = 0;
    private ModeServiceManager mModeMgr = new ModeServiceManager();
    private ModeServiceListenerStub mModeListener;
    private PtzfServiceManager mPtzfMgr = new PtzfServiceManager();
    private IPtzfServiceListener mPtzfListener;

    /**
     * Created with the service and never reset in doStop, so the saved speaker mute and mic level
     * persist across stop and start; its methods call back into the outer synchronized methods,
     * which Java's reentrant monitors permit.
     */
    private final AudioConfiguration mAudioConfiguration = new AudioConfiguration();
    /**
     * Built in doCreate; doInit, doStart, doStop and every forwarding method dereference it, so
     * none of them may run before doCreate.
     */
    private AudioServiceDelegate mAudioServiceDelegate;
    private RemoteServiceManager mRemoteMgr = new RemoteServiceManager();
    private IRemoteListener mRemoteListener;

    /**
     * Binder endpoint for clients: each method logs its arguments through LOGGER and forwards to
     * the outer method of the same name, so gating, locking and delegate calls all happen there
     * rather than in the stub.
     */
    private final IAudioService.Stub mBinder = new IAudioService.Stub() {
        @Override
        public OptionalResult isAudioStreamActive()  {
            LOGGER.traceMethodCall();
            return AudioService.this.isAudioStreamActive();
        }

        @Override
        public OptionalResult getMicGainCapability()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getMicGainCapability();
        }

        @Override
        public OptionalResult getMicMute()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getMicMute();
        }

        @Override
        public boolean setMicMute(boolean mute)  {
            LOGGER.traceMethodCall("mute", mute);
            return AudioService.this.setMicMute(mute);
        }

        @Override
        public OptionalResult getSpeakerGainCapability()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getSpeakerGainCapability();
        }

        @Override
        public OptionalResult getSpeakerMute()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getSpeakerMute();
        }

        @Override
        public boolean setSpeakerMute(boolean mute)  {
            LOGGER.traceMethodCall("mute", mute);
            return AudioService.this.setSpeakerMute(mute);
        }

        @Override
        public boolean setAudioProcessing(boolean enable)  {
            LOGGER.traceMethodCall("enable", enable);
            return AudioService.this.setAudioProcessing(enable);
        }

        @Override
        public OptionalResult getAudioProcessing()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getAudioProcessing();
        }

        @Override
        public boolean setMicLevelPercentage(int level)  {
            LOGGER.traceMethodCall("level", level);
            return AudioService.this.setMicLevelPercentage(level);
        }

        @Override
        public OptionalResult getMicLevelPercentage()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getMicLevelPercentage();
        }

        @Override
        public boolean setSpeakerLevelPercentage(int level)  {
            LOGGER.traceMethodCall("level", level);
            return AudioService.this.setSpeakerLevelPercentage(level);
        }

        @Override
        public OptionalResult getSpeakerLevelPercentage()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getSpeakerLevelPercentage();
        }

        @Override
        public boolean setDeviceMode(boolean mode)  {
            LOGGER.traceMethodCall("mode", mode);
            return AudioService.this.setDeviceMode(mode);
        }

        @Override
        public OptionalResult getDeviceMode()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getDeviceMode();
        }

        @Override
        public OptionalResult getTopology()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getTopology();
        }

        @Override
        public void registerListener(IAudioServiceListener listener)  {
            LOGGER.traceMethodCall("listener", listener);
            AudioService.this.registerListener(listener);
        }

        @Override
        public boolean sendEvent(AudioEvent audioEvent, boolean isKeyPressed)  {
            LOGGER.traceMethodCall("audioEvent", audioEvent, "isKeyPressed", isKeyPressed);
            return AudioService.this.sendEvent(audioEvent, isKeyPressed);
        }

        @Override
        public void unregisterListener(IAudioServiceListener listener)  {
            LOGGER.traceMethodCall("listener", listener);
            AudioService.this.unregisterListener(listener);
        }

        @Override
        public boolean setMotorState(int state)  {
            LOGGER.traceMethodCall("state", state);
            return AudioService.this.setMotorState(state);
        }

        @Override
        public OptionalResult getMotorState()  {
            LOGGER.traceMethodCall();
            return AudioService.this.getMotorState();
        }

        @Override
        public boolean playTone(Tone tone)  {
            LOGGER.traceMethodCall("tone", tone);
            return AudioService.this.playTone(tone);
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply,
                                  int flags) throws RemoteException {
            // Runs each incoming transaction through the service watchdog's guarded runner, tagged
            // with the stub class and transaction code, instead of calling the Binder dispatch
            // directly.
            return getServiceWatchdog().runGuardedTransaction(
                getClass(), code, () -> super.onTransact(code, data, reply, flags));
        }
    };
    private BroadcastReceiver mMediaIntentReceiver;

    @Override
    protected synchronized boolean doInit() {
        LOGGER.traceMethodCall();
        // A repeated call returns true without running the delegate's init again.
        if (isInitialized()) {
            Log.w(TAG, "already initialized");
            return true;
        }

        return mAudioServiceDelegate.init();
    }

    @Override
    protected synchronized boolean doStart() {
        LOGGER.traceMethodCall();
        // The null check keeps the receiver from being registered twice if doStart runs again;
        // doStop clears the field so a later start registers it anew.
        if (mMediaIntentReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("logitech.intent.action.COLLAB_STATE_CALL_ENDED");
            mMediaIntentReceiver = new MediaIntentReceiver();
            registerReceiver(mMediaIntentReceiver, filter);
        }

        // The && chain short-circuits: if the delegate fails to start no observer is bound, and if
        // mode observing fails PTZF and remote observing are skipped; the receiver above stays
        // registered either way until doStop.
        return mAudioServiceDelegate.start() &&
               startModeObserving() && startPtzfObserving() && startRemoteObserving();
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);

        // Every teardown step runs unconditionally, and each stop helper tolerates a listener that
        // was never created, so doStop works after a partial doStart.
        if (mMediaIntentReceiver != null) {
            unregisterReceiver(mMediaIntentReceiver);
            mMediaIntentReceiver = null;
        }

        mAudioServiceDelegate.stop();
        stopModeObserving();
        stopPtzfObserving();
        stopRemoteObserving();
    }

    private boolean startRemoteObserving() {
        // Binding comes first; when it fails nothing is registered and doStart reports failure.
        if (!mRemoteMgr.bind()) {
            return false;
        }

        // A listener left from an earlier start is kept rather than registered a second time.
        if (mRemoteListener != null) {
            return true;
        }

        mRemoteListener = new RemoteListenerStub() {
            @Override
            public void onPresetSaved(PresetType presetType) {
                LOGGER.traceMethodCall("presetType", presetType);
                // Only the fact that a preset was saved is passed on; the preset type is logged
                // but not given to the delegate.
                mAudioServiceDelegate.notifyPresetType();
            }
        };

        mRemoteMgr.registerListener(mRemoteListener);
        return true;
    }

    private void stopRemoteObserving() {
        // Unregisters before unbinding so the listener is removed while the connection still
        // exists.
        if (mRemoteListener != null) {
            mRemoteMgr.unregisterListener(mRemoteListener);
            mRemoteListener = null;
        }
        mRemoteMgr.unbind();
    }

    @Override
    public void doCreate() {
        LOGGER.traceMethodCall();
        // The delegate receives the shared listener registry, the configuration snapshot and the
        // analytics manager; the feature binder is then published under the interface's class name
        // and mBaseBinder under the name BaseServiceManager derives from both interfaces.
        mAudioServiceDelegate = new AudioServiceDelegate(mListenersDelegate, mAudioConfiguration,
                getAnalyticsManager());

        ServiceManager.addService(IAudioService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(IAudioService.class, IBaseService.class), mBaseBinder);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();
        // An intent whose action equals the IBaseService class name gets the base binder; any
        // other action, including none, gets the feature binder.
        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
    }

    private synchronized OptionalResult isAudioStreamActive() {
        // Every feature method starts with this gate; when it refuses, getters return a freshly
        // constructed OptionalResult and setters return false without touching the delegate.
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.isAudioStreamActive();
    }

    private synchronized OptionalResult getMicGainCapability() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getMicGainCapability();
    }

    private synchronized OptionalResult getMicMute() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getMicMute();
    }

    private synchronized boolean setMicMute(boolean mute) {
        // The mode read here picks the route below: HOST goes to Android's AudioManager, while any
        // other value, including null, goes to the delegate.
        DeviceMode deviceMode =  mModeMgr.getDeviceMode();
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        // Call setMicrophoneMute api to update state in Android Audio Policy Manager when in Host Mode.
        if (deviceMode == DeviceMode.HOST) {
            Log.v(TAG,"Update Mute status through android in Host Mode");
            return updateMuteStatusthroughAndroid(mute);
        } else
            return mAudioServiceDelegate.setMicMute(mute);
    }

    private synchronized OptionalResult getSpeakerGainCapability() {
        if (!canInvokeFeatureApi(false, TAG))
            return new OptionalResult();

        return mAudioServiceDelegate.getSpeakerGainCapability();
    }

    private synchronized OptionalResult getSpeakerMute() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getSpeakerMute();
    }

    private synchronized boolean setSpeakerMute(boolean mute) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        // Only a successful write refreshes the snapshot, and the snapshot re-reads the speaker
        // mute through getSpeakerMute rather than storing the requested value.
        boolean result = mAudioServiceDelegate.setSpeakerMute(mute);
        if (result) {
            mAudioConfiguration.saveSpeakerMute();
        }
        return result;
    }

    private synchronized boolean setAudioProcessing(boolean enable) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        return mAudioServiceDelegate.setAudioProcessing(enable);
    }

    private synchronized OptionalResult getAudioProcessing() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getAudioProcessing();
    }

    private synchronized boolean setMicLevelPercentage(int level) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        // On success the snapshot re-reads the level through getMicLevelPercentage, so what is
        // stored is what the delegate reports back, not necessarily the argument.
        boolean result = mAudioServiceDelegate.setMicLevelPercentage(level);
        if (result) {
            mAudioConfiguration.saveMicLevel();
        }

        return result;
    }

    private synchronized OptionalResult getMicLevelPercentage() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getMicLevelPercentage();
    }

    private synchronized boolean setSpeakerLevelPercentage(int level) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        // Unlike mic level and speaker mute, the speaker level is not saved in the snapshot;
        // syncAndroidAndAudioConf derives it from Android's system stream volume instead.
        return mAudioServiceDelegate.setSpeakerLevelPercentage(level);
    }

    private synchronized OptionalResult getSpeakerLevelPercentage() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getSpeakerLevelPercentage();
    }

    /**
     * Callers in this class pass true for DEVICE mode and false for any other mode.
     */
    private synchronized boolean setDeviceMode(boolean mode) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        return mAudioServiceDelegate.setDeviceMode(mode);
    }

    private synchronized OptionalResult getDeviceMode() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getDeviceMode();
    }

    private synchronized OptionalResult getUsbMicEnabled(){
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getUsbMicEnabled();
    }

    private void registerListener(IAudioServiceListener listener) {
        // Listener registration passes true to the gate where the other methods pass false, and
        // these two methods are not synchronized, so they do not wait on the service lock.
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mListenersDelegate.registerListener(listener);
    }

    private void unregisterListener(IAudioServiceListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mListenersDelegate.unregisterListener(listener);
    }

    private synchronized boolean sendEvent(AudioEvent audioEvent, boolean isKeyPressed) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        return mAudioServiceDelegate.sendEvent(audioEvent, isKeyPressed);
    }

    private synchronized OptionalResult getTopology() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getTopology();
    }

    /**
     * When driven by PTZF updates, the int is the bitmask built in notifyPtzfMotorState.
     */
    private synchronized boolean setMotorState(int state) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        return mAudioServiceDelegate.setMotorState(state);
    }

    private synchronized OptionalResult getMotorState() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return new OptionalResult();
        }

        return mAudioServiceDelegate.getMotorState();
    }

    /**
     * Also reached from the mode listener, which plays Tone.USBConnected each time a USB
     * connection is reported.
     */
    private synchronized boolean playTone(Tone tone) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return  false;
        }

        return mAudioServiceDelegate.playTone(tone);
    }

    private boolean startModeObserving() {
        if (!mModeMgr.bind()) {
            return false;
        }

        if (mModeListener != null) {
            return true;
        }

        // The current mode is applied once here, before the listener exists; later changes arrive
        // through onModeChanged.
        DeviceMode deviceMode = mModeMgr.getDeviceMode();
        Log.d(TAG, "startModeObserving: " + deviceMode);

        // Order matters: in DEVICE mode the snapshot is taken before the delegate switches mode,
        // capturing the values in effect beforehand; otherwise the delegate switches first and
        // only then are the snapshot and Android state pushed to it.
        if (deviceMode == DeviceMode.DEVICE) {
            mAudioConfiguration.saveSpeakerMuteAndMicLevel();
            setDeviceMode(true);
        } else {
            setDeviceMode(false);
            mAudioConfiguration.syncAndroidAndAudioConf();
        }

        mModeListener = new ModeServiceListenerStub() {
            @Override
            public void onModeChanged(DeviceMode deviceMode) {
                LOGGER.traceMethodCall("DeviceMode", deviceMode);

                notifySystemModeChange(deviceMode);
            }

            @Override
            public void onUsbConnection(boolean connected) {
                LOGGER.traceMethodCall("isConnected", connected);
                // A disconnect plays no tone.
                if (connected) {
                    AudioService.this.playTone(Tone.USBConnected);
                }
            }
        };

        mModeMgr.registerListener(mModeListener);
        return true;
    }

    private void stopModeObserving() {
        if (mModeListener != null) {
            mModeMgr.unregisterListener(mModeListener);
            mModeListener = null;
        }

        mModeMgr.unbind();
    }

    private boolean startPtzfObserving() {
        if (!mPtzfMgr.bind()) {
            return false;
        }

        if (mPtzfListener != null) {
            return true;
        }

        // Each PTZF update is turned into a motor-state bitmask and written to the delegate.
        mPtzfListener = new PtzfServiceListenerStub() {
            @Override
            public void onUpdate(PtzfData speed) {
                notifyPtzfMotorState(speed);
            }
        };

        mPtzfMgr.registerListener(mPtzfListener);
        return true;
    }

    private void stopPtzfObserving() {
        if (mPtzfListener != null) {
            mPtzfMgr.unregisterListener(mPtzfListener);
            mPtzfListener = null;
        }

        mPtzfMgr.unbind();
    }

    private void notifySystemModeChange(DeviceMode deviceMode) {
        Log.d(TAG, "notifySystemModeChange: " + deviceMode);
        // Any mic mute result other than 0 is reported as muted, and listeners get CallState.Idle
        // on every mode change, before the mode switch below.
        notifyMuteChanged(getMicMute().getResult() != 0);
        notifyCallState(CallState.Idle);
        if (deviceMode == DeviceMode.DEVICE) {
            mAudioConfiguration.saveSpeakerMuteAndMicLevel();
            setDeviceMode(true);
        } else {
            setDeviceMode(false);
            mAudioConfiguration.syncAndroidAndAudioConf();
        }

    }

    private void notifyPtzfMotorState(PtzfData state) {
        LOGGER.traceMethodCall("state", state);
        int motorState = 0;
        // One bit per axis whose value is exactly 1: pan bit 0, tilt bit 1, zoom bit 2, focus bit
        // 3; for example pan 1, tilt 0, zoom 1, focus 2 gives 0b0101 = 5, since focus 2 sets no
        // bit.
        motorState |= state.getPan() == 1 ? 0b00000001 : 0;
        motorState |= state.getTilt() == 1 ? 0b00000010 : 0;
        motorState |= state.getZoom() == 1 ? 0b00000100 : 0;
        motorState |= state.getFocus() == 1 ? 0b00001000 : 0;
        mAudioServiceDelegate.setMotorState(motorState);
    }

    /**
     * Public so code outside the binder can broadcast; each registered listener receives
     * onMuteChanged through the shared registry.
     */
    public void notifyMuteChanged(boolean mute) {
        LOGGER.traceMethodCall("mute", mute);
        mListenersDelegate.notifyListeners(listener -> listener.onMuteChanged(mute));
    }

    public void notifyCallState(CallState state) {
        LOGGER.traceMethodCall("callState", state);
        mListenersDelegate.notifyListeners(listener -> listener.onCallStateChanged(state));
    }

    /**
     * Handles the call-ended action registered in doStart by unmuting the microphone directly
     * through Android's AudioManager, bypassing setMicMute and the delegate.
     */
    private final class MediaIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any other action is logged as an error and ignored.
            switch (action) {
                case "logitech.intent.action.COLLAB_STATE_CALL_ENDED":
                    Log.d(TAG, "ACTION_COLLAB_STATE_CALL_ENDED is received, unmute Mic");
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setMicrophoneMute(false);
                    } else {
                        Log.e(TAG, "AudioManager is null");
                    }
                    break;

                default:
                    Log.e(TAG, "Unknown Intent received " + action);
                    break;
            }
        }
    }

    /**
     * Holds the values restored when the device leaves DEVICE mode; its save methods read through
     * the outer gated getters, so a refused or failed read falls back to a default instead of
     * failing.
     */
    private class AudioConfiguration implements WDTHandler.IAudioBoardStatusListener {
        /**
         * Mic level stored when the current level cannot be read.
         */
        private static final int DEFAULT_LEVEL = 50;

        private int mMicLevel;
        private boolean mSpeakerMute;

        public void saveSpeakerMuteAndMicLevel() {
            saveSpeakerMute();
            saveMicLevel();
        }

        public void saveMicLevel() {
            LOGGER.traceMethodCall();

            OptionalResult res = getMicLevelPercentage();
            if (!res.getStatus()) {
                Log.e(TAG, "Failed to get Mic Level");
                mMicLevel = DEFAULT_LEVEL;
            } else {
                mMicLevel = res.getResult();
            }
        }

        public void saveSpeakerMute() {
            OptionalResult res = getSpeakerMute();
            if (!res.getStatus()) {
                Log.e(TAG, "Failed to get Speaker Mute");
                mSpeakerMute = false;
            } else {
                // A result of 1 means muted; any other value, or a failed read, is stored as
                // unmuted.
                mSpeakerMute = res.getResult() == 1;
            }
        }

        public void syncAndroidAndAudioConf() {
            LOGGER.traceMethodCall();

            // The snapshot is written back first, then Android's own state is copied onto the
            // delegate; failures are only logged, so later steps still run.
            if (!setMicLevelPercentage(mMicLevel)) {
                Log.e(TAG, "Failed to set Mic Level");
            }
            if (!setSpeakerMute(mSpeakerMute)) {
                Log.e(TAG, "Failed to set Speaker mute");
            }

            // Without an AudioManager the snapshot values above are still applied, but the
            // Android-derived mic mute and speaker level are skipped.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                Log.e(TAG, "Failed to get audio manager service");
                return;
            }

            // Goes through setMicMute, which in HOST mode writes this value to AudioManager rather
            // than to the delegate.
            if (!setMicMute(audioManager.isMicrophoneMute())) {
                Log.e(TAG, "Failed to set mic mute");
            }

            // The system stream volume times ten becomes the speaker percentage, e.g. a stream
            // volume of 7 is sent as 70.
            if (!setSpeakerLevelPercentage(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) * 10)) {
                Log.e(TAG, "Failed to set speaker level");
            }
        }

        @Override
        public void onZyncBoardActive(boolean status) {
            LOGGER.traceMethodCall("status", status);

            // Acts only when the board reports active; false is ignored.
            if (status) {
                DeviceMode deviceMode = mModeMgr.getDeviceMode();
                // Reapplies the current mode first; if that fails, both the host-mode sync and the
                // delegate reset are skipped.
                if (!setDeviceMode(deviceMode == DeviceMode.DEVICE)) {
                    Log.e(TAG, "Failed to setDeviceMode");
                    return;
                }

                if (deviceMode == DeviceMode.HOST) {
                    syncAndroidAndAudioConf();
                }

                // Reset runs last in both modes, after mode and configuration have been pushed.
                mAudioServiceDelegate.reset();
            }
        }

        @Override
        public void requestSystemReboot() {
            LOGGER.traceMethodCall();
            // Asks the base service for a reboot with reason RUNTIME_ERROR; the last argument is
            // five seconds converted to 5000 milliseconds.
            onRebootRequired(RebootReason.RUNTIME_ERROR, true, 0L,
                    TimeUnit.SECONDS.toMillis(5L));
        }
    }

    /**
     * Package-private; returns true once setMicrophoneMute has been called, even when the
     * requested state equals the current one, and false only when no AudioManager is available.
     */
    boolean updateMuteStatusthroughAndroid(boolean mute) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Log.v(TAG, "Failed to get audio manager service");
            return false;
        }
        Log.v(TAG, "currentMute = " + audioManager.isMicrophoneMute() + " newMute = " + mute);
        // Update Mic state in Audio policy Manager.
        audioManager.setMicrophoneMute(mute);
        return true;
    }
}
