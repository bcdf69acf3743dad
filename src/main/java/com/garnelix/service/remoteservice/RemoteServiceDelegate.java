/*
 * Translates remote-control key events into camera pan/tilt/zoom moves, preset saves and recalls,
 * audio events and a few system actions. handleRemoteKey passes each KeyEvent to handleKey, which
 * dispatches by scan code to a per-button handler, and then to sendEventToAudioService. Most
 * button handlers tell a short press from a long press by posting a delayed message to a private
 * HandlerThread on key down and removing it on key up, and mHandlerCallback runs the chosen action
 * on that thread. Presets are stored as pan/tilt/zoom values in the ServiceConfiguration under
 * presets.preset.* and presets.home.* keys. start() must run before any key handling, because the
 * handlers use mHandler without a null check; stop() ends the thread and unbinds the managers.
 */
package com.garnelix.service.remoteservice;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.audio.AudioEvent;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.models.remote.PresetType;
import com.garnelix.service.models.remote.RemoteMode;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.remoteservice.analytics.RemoteAnalyticsManager;
import com.garnelix.service.utils.ServiceUtils;

import java.util.HashMap;
import java.util.Map;

import logitech.hardware.app.CollaborationStateManager;

public class RemoteServiceDelegate {
    /**
     * Selects the presets.preset.* keys in writePresetValues(String) and readPresetValues; any
     * other string passed to those methods selects the presets.home.* keys.
     */
    @VisibleForTesting
    static final String PRESET_NAME_PRESET_BTN = "preset";
    /**
     * Used as the home selector, but only a mismatch with PRESET_NAME_PRESET_BTN routes a call to
     * the home keys.
     */
    @VisibleForTesting
    static final String PRESET_NAME_HOME_BTN = "home";
    private static final String TAG = "Logi_RemoteS_" + RemoteServiceDelegate.class.getSimpleName();
    private static final String PACKAGE_NAME = "com.garnelix.videocollaboration.froggersettings";
    /**
     * How long the preset, home, end-call and mic-mute buttons must be held for a long press; a
     * key up before 5000 ms counts as a short press.
     */
    private static final int PRESET_BUTTON_DELAY_MS = 5000;
    /**
     * Timeout after a navigation key down: if no matching key up arrives within 10000 ms, the
     * callback stops camera movement anyway.
     */
    private static final int WAIT_FOR_UP_TIME_MS = 10000;
    /**
     * Assigned only through setListener; the callback uses it without a null check, so it must be
     * set before a preset save or a home short press fires.
     */
    private ServiceListenersDelegate<IRemoteListener> mListener;
    private Context mContext;
    @NonNull
    private PtzfServiceManager mPtzfServiceManager;
    @NonNull
    private AudioServiceManager mAudioServiceManager;
    @NonNull
    private ModeServiceManager mModeServiceManager;
    @NonNull
    private final RemoteAnalyticsManager mRemoteAnalyticsManager;
    /**
     * Read once at construction from RemoteServiceManager; it is the only store for both presets.
     */
    private ServiceConfiguration mServiceConfig = RemoteServiceManager.getServiceConfiguration();
    private RemoteMode mRemoteMode = RemoteMode.ptz;
    /**
     * Created in start() and set back to null in stop(); every press timer and navigation timeout
     * is a message on this handler.
     */
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Holds the key-down event that handleCallButton injected, so the matching key up can reuse
     * its key code and down time; null when no injected down is waiting for its up.
     */
    private KeyEvent mGeneratedHookKeyEvent = null;
    private CollaborationStateManager mCollaborationStateManager = new CollaborationStateManager();
    /**
     * Runs on mHandlerThread; each message's what is the ordinal of a HandlerMessageType.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message handlerMessage) {
            // The what value indexes HandlerMessageType.values(), so only ordinals of that enum
            // may be posted to this handler; any other value would throw here.
            HandlerMessageType msgType = HandlerMessageType.values()[handlerMessage.what];
            switch (msgType) {
                // Reached only when the preset button stayed down for the full delay, so the
                // camera's current absolute pan, tilt and zoom become the preset.
                case PresetLongKeyPressWait:
                    Log.v(TAG, "PRESET: Storing PTZ Values");
                    writePresetValues(PRESET_NAME_PRESET_BTN);
                    mListener.notifyListeners(listener -> {
                        listener.onPresetSaved(PresetType.Preset);
                    });
                    mRemoteAnalyticsManager.onPresetButtonPressed("Long");
                    break;
                case PresetHomeKeyPressWait:
                    Log.v(TAG, "HOME PRESET: Storing PTZ Values");
                    writePresetValues(PRESET_NAME_HOME_BTN);
                    mListener.notifyListeners(listener -> {
                        listener.onPresetSaved(PresetType.Home);
                    });
                    mRemoteAnalyticsManager.onHomeButtonPressed("Long");
                    break;
                // readPresetValues falls back to the cosmetic centre and zoom 100 for axes that
                // were never stored, so this always produces a target position.
                case PresetShortKeyPress:
                    Log.v(TAG, "PRESET: Appling stored PTZ Values");
                    mPtzfServiceManager.setAbsolutePtz(PtzfInput.Remote, readPresetValues(PRESET_NAME_PRESET_BTN).build());
                    mRemoteAnalyticsManager.onPresetButtonPressed("Short");
                    break;
                // The home short press only informs listeners; this class does not move the camera
                // here.
                case HomeShortKeyPress:
                    Log.v(TAG, "HOME PRESET: notifying about home button click");
                    mListener.notifyListeners(listener -> {
                        listener.onHomeButtonPressed();
                    });
                    mRemoteAnalyticsManager.onHomeButtonPressed("Short");
                    break;
                case EndCallLongKeyPressWait:
                    Log.v(TAG, "END CALL: Long press");
                    // The lookup below needs the package manager, so without a context nothing can
                    // be launched.
                    if (mContext == null) {
                        Log.e(TAG, "Context is null");
                        break;
                    }
                    try {
                        // getLaunchIntentForPackage returns null when the package has no launch
                        // activity, in which case nothing starts.
                        final Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
                        if (intent != null) {
                            intent.setAction(Intent.ACTION_VIEW);
                            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to
                            // start an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    } catch (Exception exp) {
                        Log.e(TAG, "Failed to start Application, exception: " + exp);
                    }
                    break;
                // A short end-call press is only logged.
                case EndCallShortKeyPress:
                    Log.v(TAG, "END CALL: Short press");
                    break;
                case MicMuteLongKeyPressWait:
                    Log.v(TAG, "MIC MUTE: Long press");
                    requestBugReport();
                    break;
                case MicMuteShortKeyPress:
                    Log.v(TAG, "MIC MUTE: Short press");

                    // The mute toggle applies only in HOST mode; in any other mode a short press
                    // does nothing.
                    DeviceMode deviceMode = mModeServiceManager.getDeviceMode();
                    if( deviceMode == DeviceMode.HOST ){

                        OptionalResult optionalResult = mAudioServiceManager.getMicMute();
                        if (optionalResult == null) {
                            Log.e(TAG, "Failed to get mute data");
                            break;
                        }

                        // Any nonzero result counts as muted, and the next line sets the opposite;
                        // for example, a result of 1 leads to setMicMute(false).
                        boolean muteValue = optionalResult.getResult() != 0 ? true : false;
                        mAudioServiceManager.setMicMute(!muteValue);
                    }
                    break;
                // Fires only when a navigation key down got no matching key up within
                // WAIT_FOR_UP_TIME_MS.
                case NavigationActionUpKeyPress:
                    Log.v(TAG, "Navigation ACTION_UP");
                    mPtzfServiceManager.stopMovePtz();
                    break;
            }
            // Returning true tells the Handler that the message was handled.
            return true;
        }
    };

    /**
     * Only stores the collaborators; the handler thread is created and the managers are bound in
     * start().
     */
    public RemoteServiceDelegate(@NonNull Context ctx, @NonNull PtzfServiceManager ptzfServiceManager,
                                 @NonNull AudioServiceManager audioServiceManager,
                                 @NonNull ModeServiceManager modeServiceManager,
                                 @NonNull RemoteAnalyticsManager remoteAnalyticsManager) {
        mContext = ctx;
        mPtzfServiceManager = ptzfServiceManager;
        mAudioServiceManager = audioServiceManager;
        mModeServiceManager = modeServiceManager;
        mRemoteAnalyticsManager = remoteAnalyticsManager;
    }

    public boolean start() {
        Log.v(TAG, "init");

        // A second start() reuses the existing thread instead of creating another.
        if (mHandler == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper(), mHandlerCallback);
        }
        // The && short-circuits: if the PTZF bind fails, the audio and mode managers are not bound
        // and false is returned.
        return mPtzfServiceManager.bind() && mAudioServiceManager.bind() && mModeServiceManager.bind();
    }

    public void stop() {
        Log.v(TAG, "stop");

        if (mHandler != null) {
            // Drops pending long-press and navigation-timeout messages so none of them fires after
            // stop; quit() then ends the looper.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
        // From here until the next start(), any key handler would dereference a null mHandler.
        mHandler = null;

        if (mPtzfServiceManager != null) {
            mPtzfServiceManager.unbind();
        }
        if (mAudioServiceManager != null) {
            mAudioServiceManager.unbind();
        }
        if (mModeServiceManager != null) {
            mModeServiceManager.unbind();
        }
    }

    /**
     * Both steps receive the same event, so scan codes 82 and 83 drive the local button logic and
     * also become audio events.
     */
    public void handleRemoteKey(KeyEvent event) {
        handleKey(event);
        sendEventToAudioService(event);
    }

    public void sendEventToAudioService(KeyEvent keyEvent) {
        int keyAction = keyEvent.getAction();

        // Only scan codes with a mapping are forwarded; ACTION_DOWN is sent as pressed and any
        // other action as released.
        AudioEvent audioEvent = translateHidCode(keyEvent.getScanCode());
        if (audioEvent != AudioEvent.NONE) {
            // A false return from sendEvent is only logged; the key is not retried.
            if (mAudioServiceManager.sendEvent(audioEvent, (keyAction == KeyEvent.ACTION_DOWN))) {
            } else {
                Log.e(TAG, "Failed to send HIDCode to AudioService: ");
            }
        }
    }

    /**
     * Maps scan codes to audio events, for example 115 to VOLUME_UP; every other code gives NONE,
     * which sendEventToAudioService skips.
     */
    public AudioEvent translateHidCode(int scanCode) {
        switch (scanCode) {
            case 82:
                return AudioEvent.CALL;
            case 83:
                return AudioEvent.MUTE;
            case 114:
                return AudioEvent.VOLUME_DOWN;
            case 115:
                return AudioEvent.VOLUME_UP;
            default:
                return AudioEvent.NONE;
        }
    }

    /**
     * Codes 71 to 81 except 76 match the Action entries and go to navigation; 76 is home, 82 end
     * call, 83 mic mute and 96 preset. Other codes are ignored here but may still become audio
     * events, such as 114 and 115.
     */
    public void handleKey(KeyEvent event) {
        int scanCode = event.getScanCode();
        switch (scanCode) {
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
                handleNavigationBtn(event);
                break;
            case 76:
                handleHomeBtn(event);
                break;
            case 82:
                handleEndCallBtn(event);
                break;
            case 83:
                handleMicMuteBtn(event);
                break;
            case 96:
                handlePresetBtn(event);
                break;
        }
    }

    /**
     * A null argument clears the home preset keys; otherwise each axis is clamped to the camera
     * range before it is stored.
     */
    public void setHomePosition(PtzData ptzData) {
        writeHomePresetValues(ptzData);
    }

    public void setPresetPosition(PtzData ptzData) {
        writePresetValues(ptzData);
    }

    private void writeHomePresetValues(PtzData ptzData) {
        // Empty strings are what readPresetValues treats as unset, so a later read falls back to
        // the cosmetic centre and zoom 100.
        if (ptzData == null) {
            mServiceConfig.setPropertyString("presets.home.pan", "");
            mServiceConfig.setPropertyString("presets.home.tilt", "");
            mServiceConfig.setPropertyString("presets.home.zoom", "");
            return;
        }

        PtzData finalPtzData = setPtzDataInRange(ptzData);
        mServiceConfig.setPropertyInt("presets.home.pan", finalPtzData.getPan());
        mServiceConfig.setPropertyInt("presets.home.tilt", finalPtzData.getTilt());
        mServiceConfig.setPropertyInt("presets.home.zoom", finalPtzData.getZoom());
    }

    private void writePresetValues(PtzData ptzData) {
        if (ptzData == null) {
            mServiceConfig.setPropertyString("presets.preset.pan", "");
            mServiceConfig.setPropertyString("presets.preset.tilt", "");
            mServiceConfig.setPropertyString("presets.preset.zoom", "");
            return;
        }

        PtzData finalPtzData = setPtzDataInRange(ptzData);
        mServiceConfig.setPropertyInt("presets.preset.pan", finalPtzData.getPan());
        mServiceConfig.setPropertyInt("presets.preset.tilt", finalPtzData.getTilt());
        mServiceConfig.setPropertyInt("presets.preset.zoom", finalPtzData.getZoom());
    }

    /**
     * Clamps one axis to the range reported by the PTZF service; for example, with min -100 and
     * max 100 a position of 150 becomes min(100, max(-100, 150)) = 100. If no range is available,
     * the position is returned unchanged.
     */
    private int setPtzDataInRange(PtzfType type, int position) {
        PtzfRange range = mPtzfServiceManager.getRange(type);
        if (range == null) {
            Log.e(TAG, "getRange returned null");
            return position;
        }

        int newPosition = Math.max(range.getMin(), position);
        newPosition = Math.min(range.getMax(), newPosition);

        return newPosition;
    }

    /**
     * Builds a new PtzData, asking for the range of each axis separately; the argument must not be
     * null.
     */
    private PtzData setPtzDataInRange(PtzData ptzData) {
        PtzData.Builder newPtzData = new PtzData.Builder();
        newPtzData.setPan(setPtzDataInRange(PtzfType.Pan, ptzData.getPan()));
        newPtzData.setTilt(setPtzDataInRange(PtzfType.Tilt, ptzData.getTilt()));
        newPtzData.setZoom(setPtzDataInRange(PtzfType.Zoom, ptzData.getZoom()));
        return newPtzData.build();
    }

    /**
     * Unset axes come back as the cosmetic centre and zoom 100, and a stored value that cannot be
     * parsed gives a reset builder; see readPresetValues.
     */
    public PtzData getHomePosition() {
        return readPresetValues(PRESET_NAME_HOME_BTN).build();
    }

    public PtzData getPresetPosition() {
        return readPresetValues(PRESET_NAME_PRESET_BTN).build();
    }

    /**
     * On key down, unless the device is in DEVICE mode, injects an ENDCALL key event and keeps it.
     * On key up, injects the same event with ACTION_UP so the pair matches; a key up with no
     * stored down is ignored.
     */
    void handleCallButton(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                DeviceMode deviceMode = mModeServiceManager.getDeviceMode();
                if( deviceMode == DeviceMode.DEVICE ){
                    return;
                }
                mGeneratedHookKeyEvent = createSleepKeyEvent(event);
                InputManager.getInstance().injectInputEvent(mGeneratedHookKeyEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
                break;
            case KeyEvent.ACTION_UP:
                if( mGeneratedHookKeyEvent == null ){
                    return;
                }
                // changeAction copies the stored event with a new action, keeping its key code and
                // down time.
                KeyEvent newEvent = KeyEvent.changeAction(mGeneratedHookKeyEvent, KeyEvent.ACTION_UP);
                InputManager.getInstance().injectInputEvent(newEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
                mGeneratedHookKeyEvent = null;
                break;
        }
    }

    /**
     * Copies timing, action, repeat count, meta state, device, flags and source from the event,
     * but sets the key code to KEYCODE_ENDCALL and the scan code to 0.
     */
    public KeyEvent createSleepKeyEvent(KeyEvent event) {
        return new KeyEvent(
                event.getDownTime(),
                event.getEventTime(),
                event.getAction(),
                KeyEvent.KEYCODE_ENDCALL,
                event.getRepeatCount(),
                event.getMetaState(),
                event.getDeviceId(),
                0,
                event.getFlags(),
                event.getSource());
    }

    /**
     * A key up before the delay removes the pending long-press message and posts a short press. A
     * key up after the long press has already fired finds no pending message, so a press is never
     * reported as both long and short.
     */
    private void handleEndCallBtn(KeyEvent event) {

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                mHandler.sendEmptyMessageDelayed(HandlerMessageType.EndCallLongKeyPressWait.ordinal(), PRESET_BUTTON_DELAY_MS);
                break;
            case KeyEvent.ACTION_UP:
                if (mHandler.hasMessages(HandlerMessageType.EndCallLongKeyPressWait.ordinal())) {
                    mHandler.removeMessages(HandlerMessageType.EndCallLongKeyPressWait.ordinal());
                    mHandler.sendEmptyMessage(HandlerMessageType.EndCallShortKeyPress.ordinal());
                }
                break;
        }
    }

    /**
     * Chooses KEYCODE_ENDCALL when the collaboration state is 1 or 2 and KEYCODE_CALL otherwise.
     * Unlike createSleepKeyEvent, it keeps the original scan code.
     */
    public KeyEvent createHookKeyEvent(KeyEvent event) {
        int keyCode = KeyEvent.KEYCODE_CALL;
        switch (mCollaborationStateManager.getState()) {
            case 1:
            case 2:
                keyCode = KeyEvent.KEYCODE_ENDCALL;
                break;
            default:
                keyCode = KeyEvent.KEYCODE_CALL;
                break;
        }
        return new KeyEvent(
                event.getDownTime(),
                event.getEventTime(),
                event.getAction(),
                keyCode,
                event.getRepeatCount(),
                event.getMetaState(),
                event.getDeviceId(),
                event.getScanCode(),
                event.getFlags(),
                event.getSource()
        );
    }

    /**
     * Same timing pattern as the end-call button: a down starts the long-press timer and an up
     * before it fires posts a short press.
     */
    public void handleMicMuteBtn(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                mHandler.sendEmptyMessageDelayed(HandlerMessageType.MicMuteLongKeyPressWait.ordinal(), PRESET_BUTTON_DELAY_MS);
                break;
            case KeyEvent.ACTION_UP:
                if (mHandler.hasMessages(HandlerMessageType.MicMuteLongKeyPressWait.ordinal())) {
                    mHandler.removeMessages(HandlerMessageType.MicMuteLongKeyPressWait.ordinal());
                    mHandler.sendEmptyMessage(HandlerMessageType.MicMuteShortKeyPress.ordinal());
                }
                break;
        }
    }

    public void handleNavigationBtn(KeyEvent event) {
        // Any navigation key cancels pending home and preset long presses, so moving the camera
        // while holding either button stops the preset from being saved.
        mHandler.removeMessages(HandlerMessageType.PresetHomeKeyPressWait.ordinal());
        mHandler.removeMessages(HandlerMessageType.PresetLongKeyPressWait.ordinal());

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // Only one move runs at a time: while the timeout from an earlier down is still
                // pending, further downs are dropped.
                if (mHandler.hasMessages(HandlerMessageType.NavigationActionUpKeyPress.ordinal())) {
                    Log.d(TAG, "Processing previous navigation keys, ignoring next keys");
                    break;
                }
                // The scan code travels as the message object so that the key up can be matched to
                // the key that started the move.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(HandlerMessageType.NavigationActionUpKeyPress.ordinal(), Integer.valueOf(event.getScanCode())), WAIT_FOR_UP_TIME_MS);

                PtzData.Builder ptzData = new PtzData.Builder();
                int scanCode = event.getScanCode();
                Action action = Action.findById(scanCode);
                // A null result means the code has no Action entry; the timeout is still posted,
                // but no movement starts.
                if (action == null) {
                    break;
                }
                // Each axis named by the action is set to +1 or -1, and other axes keep the
                // builder defaults; for example, UP_LEFT (71) sets tilt 1 and pan 1 for a relative
                // move.
                for (Map.Entry<MoveType, Direction> entry : action.directionHashMap.entrySet()) {
                    final int value = entry.getValue().value;
                    switch (entry.getKey()) {
                        case TILT:
                            ptzData.setTilt(value);
                            break;
                        case PAN:
                            ptzData.setPan(value);
                            break;
                        case ZOOM:
                            ptzData.setZoom(value);
                            break;
                    }
                }
                mPtzfServiceManager.moveRelativePtz(PtzfInput.Remote, ptzData.build());
                break;

            case KeyEvent.ACTION_UP:
            case KeyEvent.FLAG_CANCELED:
                // Handler.hasMessages compares the message object by identity, and Integer.valueOf
                // returns shared instances for small values such as these scan codes, so an equal
                // code matches. Releasing a different direction key leaves the move running until
                // its own key up or the timeout.
                if (mHandler.hasMessages(HandlerMessageType.NavigationActionUpKeyPress.ordinal(), Integer.valueOf(event.getScanCode()))) {
                    mHandler.removeMessages(HandlerMessageType.NavigationActionUpKeyPress.ordinal());
                    mPtzfServiceManager.stopMovePtz();
                }
                break;
        }
    }

    /**
     * Stores the camera's current absolute positions as they are, without clamping; any idx other
     * than PRESET_NAME_PRESET_BTN writes the home keys.
     */
    @VisibleForTesting
    void writePresetValues(String idx) {

        if (idx.equals(PRESET_NAME_PRESET_BTN)) {
            mServiceConfig.setPropertyInt("presets.preset.pan", mPtzfServiceManager.getAbsolute(PtzfType.Pan));
            mServiceConfig.setPropertyInt("presets.preset.tilt", mPtzfServiceManager.getAbsolute(PtzfType.Tilt));
            mServiceConfig.setPropertyInt("presets.preset.zoom", mPtzfServiceManager.getAbsolute(PtzfType.Zoom));
        } else {
            mServiceConfig.setPropertyInt("presets.home.pan", mPtzfServiceManager.getAbsolute(PtzfType.Pan));
            mServiceConfig.setPropertyInt("presets.home.tilt", mPtzfServiceManager.getAbsolute(PtzfType.Tilt));
            mServiceConfig.setPropertyInt("presets.home.zoom", mPtzfServiceManager.getAbsolute(PtzfType.Zoom));
        }
    }

    /**
     * For each axis an empty stored string means unset: pan and tilt fall back to the cosmetic
     * centre, or 0 if it is unavailable, and zoom falls back to 100. A value that cannot be parsed
     * resets the whole builder, discarding axes already read. The builder is returned so that
     * callers call build().
     */
    @VisibleForTesting
    PtzData.Builder readPresetValues(String idx) {

        PtzData.Builder ptzValues = new PtzData.Builder();

        try {
            String value = idx.equals(PRESET_NAME_PRESET_BTN) ? mServiceConfig.getPropertyString("presets.preset.pan", "") : mServiceConfig.getPropertyString("presets.home.pan", "");
            if (TextUtils.isEmpty(value)) {
                ptzValues.setPan(mPtzfServiceManager.getCosmeticCenter() != null ? mPtzfServiceManager.getCosmeticCenter().getPan() : 0);
            } else {
                ptzValues.setPan(Integer.parseInt(value));
            }

            value = idx.equals(PRESET_NAME_PRESET_BTN) ? mServiceConfig.getPropertyString("presets.preset.tilt", "") : mServiceConfig.getPropertyString("presets.home.tilt", "");
            if (TextUtils.isEmpty(value)) {
                ptzValues.setTilt(mPtzfServiceManager.getCosmeticCenter() != null ? mPtzfServiceManager.getCosmeticCenter().getTilt() : 0);
            } else {
                ptzValues.setTilt(Integer.parseInt(value));
            }

            value = idx.equals(PRESET_NAME_PRESET_BTN) ? mServiceConfig.getPropertyString("presets.preset.zoom", "") : mServiceConfig.getPropertyString("presets.home.zoom", "");
            if (TextUtils.isEmpty(value)) {
                ptzValues.setZoom(100);
            } else {
                ptzValues.setZoom(Integer.parseInt(value));
            }
        } catch (NumberFormatException exp) {
            Log.e(TAG, "Invalid number value format");
            exp.printStackTrace();
            ptzValues.reset();
        }
        return ptzValues;
    }

    /**
     * The key up also cancels a pending home long press, so releasing preset while home is held
     * keeps home from being saved.
     */
    private void handlePresetBtn(KeyEvent event) {

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                mHandler.sendEmptyMessageDelayed(HandlerMessageType.PresetLongKeyPressWait.ordinal(), PRESET_BUTTON_DELAY_MS);
                break;
            case KeyEvent.ACTION_UP:
                if (mHandler.hasMessages(HandlerMessageType.PresetLongKeyPressWait.ordinal())) {
                    mHandler.removeMessages(HandlerMessageType.PresetLongKeyPressWait.ordinal());
                    mHandler.sendEmptyMessage(HandlerMessageType.PresetShortKeyPress.ordinal());
                }
                mHandler.removeMessages(HandlerMessageType.PresetHomeKeyPressWait.ordinal());
                break;
        }
    }

    /**
     * Mirrors handlePresetBtn: the key up cancels a pending preset long press.
     */
    private void handleHomeBtn(KeyEvent event) {

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                mHandler.sendEmptyMessageDelayed(HandlerMessageType.PresetHomeKeyPressWait.ordinal(), PRESET_BUTTON_DELAY_MS);
                break;
            case KeyEvent.ACTION_UP:
                if (mHandler.hasMessages(HandlerMessageType.PresetHomeKeyPressWait.ordinal())) {
                    mHandler.removeMessages(HandlerMessageType.PresetHomeKeyPressWait.ordinal());
                    mHandler.sendEmptyMessage(HandlerMessageType.HomeShortKeyPress.ordinal());
                }
                mHandler.removeMessages(HandlerMessageType.PresetLongKeyPressWait.ordinal());
                break;
        }
    }

    private void requestBugReport() {
        // Without a context no bug report is requested.
        if (mContext != null) {
            ServiceUtils.requestBugReport(mContext);
        }
    }

    /**
     * Message codes for mHandler, sent as ordinal(); the callback turns what back into a constant
     * by index, so posting and handling stay in step only while both use these ordinals.
     */
    private enum HandlerMessageType {
        PresetHomeKeyPressWait,
        HomeShortKeyPress,
        PresetLongKeyPressWait,
        PresetShortKeyPress,
        EndCallLongKeyPressWait,
        EndCallShortKeyPress,
        MicMuteLongKeyPressWait,
        MicMuteShortKeyPress,
        NavigationActionUpKeyPress,
    }

    /**
     * Maps each navigation scan code to the axes it moves and their directions; positive pan is
     * left, positive tilt is up and positive zoom is zoom in.
     */
    private enum Action {
        UP_LEFT(createMoveTypeDirectionHashMap(Pair.create(MoveType.TILT, Direction.POSITIVE_DIRECTION), Pair.create(MoveType.PAN, Direction.POSITIVE_DIRECTION)), 71),
        UP(createMoveTypeDirectionHashMap(Pair.create(MoveType.TILT, Direction.POSITIVE_DIRECTION)), 72),
        UP_RIGHT(createMoveTypeDirectionHashMap(Pair.create(MoveType.TILT, Direction.POSITIVE_DIRECTION), Pair.create(MoveType.PAN, Direction.NEGATIVE_DIRECTION)), 73),
        LEFT(createMoveTypeDirectionHashMap(Pair.create(MoveType.PAN, Direction.POSITIVE_DIRECTION)), 75),
        RIGHT(createMoveTypeDirectionHashMap(Pair.create(MoveType.PAN, Direction.NEGATIVE_DIRECTION)), 77),
        DOWN_LEFT(createMoveTypeDirectionHashMap(Pair.create(MoveType.TILT, Direction.NEGATIVE_DIRECTION), Pair.create(MoveType.PAN, Direction.POSITIVE_DIRECTION)), 79),
        DOWN(createMoveTypeDirectionHashMap(Pair.create(MoveType.TILT, Direction.NEGATIVE_DIRECTION)), 80),
        DOWN_RIGHT(createMoveTypeDirectionHashMap(Pair.create(MoveType.TILT, Direction.NEGATIVE_DIRECTION), Pair.create(MoveType.PAN, Direction.NEGATIVE_DIRECTION)), 81),
        ZOOM_IN(createMoveTypeDirectionHashMap(Pair.create(MoveType.ZOOM, Direction.POSITIVE_DIRECTION)), 78),
        ZOOM_OUT(createMoveTypeDirectionHashMap(Pair.create(MoveType.ZOOM, Direction.NEGATIVE_DIRECTION)), 74);

        private final HashMap<MoveType, Direction> directionHashMap;
        private final int scanCode;

        Action(HashMap<MoveType, Direction> directionHashMap, int scanCode) {
            this.directionHashMap = directionHashMap;
            this.scanCode = scanCode;
        }

        /**
         * Linear search over values(); returns the first action with this scan code, or null if
         * none matches.
         */
        static Action findById(int id) {
            for (Action action : values()) {
                if (action.scanCode == id) {
                    return action;
                }
            }
            return null;
        }

        @SafeVarargs
        private static HashMap<MoveType, Direction> createMoveTypeDirectionHashMap(Pair<MoveType, Direction>... pairs) {
            HashMap<MoveType, Direction> result = new HashMap<>();
            for (Pair<MoveType, Direction> pair : pairs) {
                result.put(pair.first, pair.second);
            }
            return result;
        }
    }

    private enum MoveType {
        TILT, PAN, ZOOM
    }

    private enum Direction {
        /**
         * The value is the sign of the one-step relative move sent for that axis.
         */
        POSITIVE_DIRECTION(1), NEGATIVE_DIRECTION(-1);
        final int value;

        Direction(int value) {
            this.value = value;
        }
    }

    /**
     * Replaces any earlier listener delegate; it must be set before the callback handles a preset
     * save or a home short press.
     */
    public void setListener(ServiceListenersDelegate<IRemoteListener> listener){
        Log.d(TAG, "setListener: "+listener);
        mListener = listener;
    }
}
