/*
 * Works out a single meeting state from several device signals and pushes each result to one
 * registered listener. init must run before start, which registers a collaboration-state broadcast
 * receiver and a camera availability callback, then binds the audio, mode and UVC services and
 * attaches a listener to each. Each event feeds one or both derivations:
 * updateListenerForDeviceMode uses call and UVC state and is skipped in HOST mode, while
 * updateListenerForHostMode uses the collaboration state and main camera availability and is
 * skipped in DEVICE mode. In any other mode, such as AUTO, both can run and the later call's
 * result is the one left stored. The latest inputs are cached in atomic fields so that each
 * callback can rebuild the full picture from its own single update.
 */
package com.garnelix.service.housekeepingservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.audioservice.AudioServiceListenerStub;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.audioservice.IAudioServiceListener;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.uvc.UVCState;
import com.garnelix.service.modeservice.IModeListener;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.service.uvcservice.IUVCServiceListener;
import com.garnelix.service.uvcservice.UVCServiceListener;
import com.garnelix.service.uvcservice.UVCServiceManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import logitech.hardware.app.CollaborationStateManager;

public class MeetingStatusUpdate {

    private static final String TAG = "Logi_HKS_" + MeetingStatusUpdate.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Camera id whose availability the callbacks track; updates for every other id are dropped.
     */
    private static final String MAINSTREAM_CAMERA_ID = "0";

    private Context mContext;
    /**
     * Camera availability callbacks are delivered on the main thread through this handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Receiver mReceiver;
    private CameraManager mCameraManager;

    /**
     * Starts true, so until a camera callback says otherwise the host path treats the main camera
     * as free, e.g. collaboration state 0 maps to Idle rather than VideoCall.
     */
    private AtomicBoolean mIsMainCameraAvailable = new AtomicBoolean(true);

    private final CollaborationStateManager mCollaborationStateManager = new CollaborationStateManager();

    private CameraManager.AvailabilityCallback mCameraAvailCallback = null;

    private ModeServiceManager mModeService = new ModeServiceManager();
    @Nullable
    private IModeListener mModeListener;

    private AudioServiceManager mAudioService = new AudioServiceManager();
    @Nullable
    private IAudioServiceListener mAudioListener;

    private UVCServiceManager mUVCService = new UVCServiceManager();
    @Nullable
    private IUVCServiceListener mUVCServiceListener;

    /**
     * Last known UVC, call and mode values, used to fill in the inputs that a single event does
     * not carry; they keep their defaults until the first matching callback arrives.
     */
    @NonNull
    private AtomicReference<UVCState> mCurrentUVCState = new AtomicReference<>(UVCState.Stopped);
    @NonNull
    private AtomicReference<CallState> mCurrentCallState = new AtomicReference<>(CallState.Idle);
    @NonNull
    private AtomicReference<DeviceMode> mCurrentDeviceMode = new AtomicReference<>(DeviceMode.AUTO);
    /**
     * Last state published through setAndNotifyMeetingStateChanged and returned by
     * getMeetingState.
     */
    @NonNull
    private AtomicReference<MeetingState> mMeetingState = new AtomicReference<>(MeetingState.Idle);
    private IMeetingStateListener mMeetingStateListener;

    public interface IMeetingStateListener {
        void onMeetingState(MeetingState state);
    }

    /**
     * Must run before start, since start needs the context for the receiver and the camera service
     * looked up here.
     */
    public void init(Context context, @NonNull IMeetingStateListener listener) {
        mContext = context;
        mMeetingStateListener = listener;
        mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Because of && the binds stop at the first failure; if audio binding fails, mode and UVC are
     * never attempted, while the receiver and camera callback stay registered until stop.
     */
    public boolean start() {
        registerReceiver();
        startCameraObserving();
        return startAudioObserving() && startModeObserving() && startUVCObserving();
    }

    /**
     * Each helper nulls its reference after releasing it, so a later start registers fresh
     * objects.
     */
    public void stop() {
        unregisterReceiver();
        stopAudioObserving();
        stopModeObserving();
        stopUVCObserving();
        stopCameraObserving();
    }

    /**
     * Receives collaboration state change broadcasts.
     */
    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LOGGER.traceMethodCall("action", action);

            if (action.equals("logitech.intent.action.COLLAB_STATE_CHANGED")) {
                // A missing extra yields 0, which the host path handles like any real state 0.
                Integer meetingState = intent.getIntExtra("state", 0);
                LOGGER.traceMethodCall("MeetingState", meetingState);
                // Uses the state carried by the broadcast, while the other callbacks query
                // CollaborationStateManager for it.
                updateListenerForHostMode(meetingState, mCurrentCallState.get(), mIsMainCameraAvailable.get(), mCurrentDeviceMode.get());
            }
        }
    }

    private void registerReceiver() {
        // Guard keeps repeated start calls from registering a second receiver.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("logitech.intent.action.COLLAB_STATE_CHANGED");
        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        if (mReceiver != null)
            mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private boolean startModeObserving() {
        // Binding is retried on every start, but the listener below is created and registered only
        // once while the field is non-null.
        if (!mModeService.bind()) {
            Log.e(TAG,"Failed to bind ModeService");
            return false;
        }

        if (mModeListener != null) {
            return true;
        }

        // A mode change runs both derivations in turn; in a mode where neither returns early, a
        // host result (collaboration state 0, 1 or 2) overwrites the device result, and for other
        // collaboration values the device result stands.
        mModeListener = new ModeServiceListenerStub() {
            @Override
            public void onModeChanged(DeviceMode mode) {
                LOGGER.traceMethodCall("mode", mode);
                mCurrentDeviceMode.set(mode);
                updateListenerForDeviceMode(mCurrentUVCState.get(), mCurrentCallState.get(), mode);
                updateListenerForHostMode(mCollaborationStateManager.getState(), mCurrentCallState.get(), mIsMainCameraAvailable.get(), mode);
            }
        };

        mModeService.registerListener(mModeListener);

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
        if (!mAudioService.bind()) {
            Log.e(TAG,"Failed to bind AudioService");
            return false;
        }

        if (mAudioListener != null) {
            return true;
        }

        mAudioListener = new AudioServiceListenerStub() {
            @Override
            public void onCallStateChanged(CallState state) {
                LOGGER.traceMethodCall("callstate", state);
                // Mode is read live from the service here rather than from mCurrentDeviceMode.
                DeviceMode mode = mModeService.getDeviceMode();

                // UsbEnumeration is dropped before caching, so mCurrentCallState keeps the last
                // other call state.
                if (state == CallState.UsbEnumeration) {
                    return;
                }

                mCurrentCallState.set(state);
                // UVC state is read live from the service here, not from mCurrentUVCState.
                updateListenerForDeviceMode(mUVCService.getUVCState(), state, mode);
                updateListenerForHostMode(mCollaborationStateManager.getState(), state, mIsMainCameraAvailable.get(), mode);
            }
        };

        mAudioService.registerListener(mAudioListener);

        return true;
    }

    private void stopAudioObserving() {
        if (mAudioListener != null) {
            mAudioService.unregisterListener(mAudioListener);
            mAudioListener = null;
        }

        mAudioService.unbind();
    }

    private boolean startUVCObserving() {
        if (!mUVCService.bind()) {
            Log.e(TAG,"Failed to bind UVCService");
            return false;
        }

        if (mUVCServiceListener != null) {
            return true;
        }

        // UVC updates feed only the device path, because the host path does not use UVC state.
        mUVCServiceListener = new UVCServiceListener() {
            @Override
            public void onUVCStateUpdate(UVCState uvcState) {
                LOGGER.traceMethodCall("uvcstate", uvcState);
                mCurrentUVCState.set(uvcState);
                updateListenerForDeviceMode(uvcState, mCurrentCallState.get(), mModeService.getDeviceMode());
            }
        };

        mUVCService.registerListener(mUVCServiceListener);

        return true;
    }

    private void stopUVCObserving() {
        if (mUVCServiceListener != null) {
            mUVCService.unregisterListener(mUVCServiceListener);
            mUVCServiceListener = null;
        }

        mUVCService.unbind();
    }

    private void startCameraObserving() {
        // Listen to camera availability updates via AvailabilityCallback.
        if (mCameraAvailCallback != null) {
            return;
        }

        // Availability is passed explicitly, and updateListenerForHostMode stores it into
        // mIsMainCameraAvailable even in DEVICE mode.
        mCameraAvailCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                // only listen to main camera status with cameraId "0"
                if (!MAINSTREAM_CAMERA_ID.equals(cameraId)) {
                    return;
                }
                updateListenerForHostMode(mCollaborationStateManager.getState(), mCurrentCallState.get(), true, mCurrentDeviceMode.get());
            }

            @Override
            public void onCameraUnavailable(String cameraId) {
                // only listen to main camera status with cameraId "0"
                if (!MAINSTREAM_CAMERA_ID.equals(cameraId)) {
                    return;
                }
                updateListenerForHostMode(mCollaborationStateManager.getState(), mCurrentCallState.get(), false, mCurrentDeviceMode.get());
            }
        };

        // The platform reports the current availability of known cameras right after the first
        // registration, so the camera flag gets set without waiting for a change.
        mCameraManager.registerAvailabilityCallback(mCameraAvailCallback, mHandler);
    }

    private void stopCameraObserving() {
        if (mCameraAvailCallback != null) {
            mCameraManager.unregisterAvailabilityCallback(mCameraAvailCallback);
            mCameraAvailCallback = null;
        }
    }

    /**
     * Derives the meeting state from call and UVC state; ignored while the device is in USB host mode.
     */
    protected void updateListenerForDeviceMode(UVCState uvcState, CallState callState, DeviceMode devMode) {
        LOGGER.traceMethodCall("UVCState", uvcState, "CallState", callState, "DeviceMode", devMode);

        // HOST mode is owned by updateListenerForHostMode, so this path leaves the state
        // untouched.
        if (devMode == DeviceMode.HOST) {
            return;
        }

        if (callState == CallState.UsbEnumeration) {
            return;
        }

        // Checks run in order: OnHold and Ring win regardless of UVC; Active gives AudioVideoCall
        // only with StreamStarted, else AudioCall; Idle with StreamStarted gives VideoCall;
        // anything else, e.g. Idle with Stopped, gives Idle.
        if (callState == CallState.OnHold) {
            setAndNotifyMeetingStateChanged(MeetingState.OnHold);
        }
        else if (callState == CallState.Ring) {
            setAndNotifyMeetingStateChanged(MeetingState.IncomingCall);
        }
        else if (callState == CallState.Active && uvcState == UVCState.StreamStarted) {
            setAndNotifyMeetingStateChanged(MeetingState.AudioVideoCall);
        }
        else if (callState == CallState.Active && uvcState != UVCState.StreamStarted) {
            setAndNotifyMeetingStateChanged(MeetingState.AudioCall);
        }
        else if (callState == CallState.Idle && uvcState == UVCState.StreamStarted) {
            setAndNotifyMeetingStateChanged(MeetingState.VideoCall);
        }
        else {
            setAndNotifyMeetingStateChanged(MeetingState.Idle);
        }
    }

    /**
     * Derives the meeting state from collaboration state and main camera availability;
     * ignored while the device is in USB device mode.
     */
    protected void updateListenerForHostMode(int collaborationState, CallState callState, boolean isMainCameraAvailable, DeviceMode devMode) {
        LOGGER.traceMethodCall("collaborationState", collaborationState, "CallState", callState, "DeviceMode", devMode);

        // Stored before the mode check so that the flag stays current for later host-path calls
        // even while updates are ignored.
        mIsMainCameraAvailable.set(isMainCameraAvailable);

        if (devMode == DeviceMode.DEVICE) {
            return;
        }

        // Example: state 0 with the camera unavailable yields VideoCall, and state 2 with it
        // available yields AudioCall; values other than 0, 1 and 2 leave the meeting state
        // unchanged.
        switch (collaborationState) {
            case 0:
                if (mIsMainCameraAvailable.get()) {
                    setAndNotifyMeetingStateChanged(MeetingState.Idle);
                }
                else {
                    setAndNotifyMeetingStateChanged(MeetingState.VideoCall);
                }
                break;
            case 1:
            case 2:
                // main camera not in use
                if (mIsMainCameraAvailable.get()) {
                    setAndNotifyMeetingStateChanged(MeetingState.AudioCall);
                }
                // main camera in use
                else {
                    setAndNotifyMeetingStateChanged(MeetingState.AudioVideoCall);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns Idle until the first derivation publishes a state.
     */
    public MeetingState getMeetingState() {
        return mMeetingState.get();
    }

    /**
     * Publishes on whatever thread delivered the triggering event, and notifies even when the new
     * state equals the previous one.
     */
    private void setAndNotifyMeetingStateChanged(MeetingState state) {
        mMeetingState.set(state);
        if (mMeetingStateListener != null) {
            mMeetingStateListener.onMeetingState(state);
        }
    }

}
