/*
 * Filters key events from one remote control out of the accessibility event stream and rewrites
 * them according to the current mode before passing them on. isRemoteKey decides whether an event
 * comes from the remote by the device's vendor and product ids (fixed, or taken from debug
 * properties) plus a known scan code, and other events pass through untouched. For a remote event,
 * onKeyEvent reads two system properties, picks one of four strategies, and applies that
 * strategy's broadcast set, block set and translation map in that order. The sets and maps are
 * filled once in the constructor and only read afterwards, so adding a mode needs all three tables
 * plus a branch in onKeyEvent.
 */
package com.android.server.accessibility;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.ArraySet;
import android.util.Slog;
import android.util.SparseArray;
import android.view.KeyEvent;

public class RemoteInterceptor extends BaseEventStreamTransformation
{
    private static final String TAG = "RemoteInterceptor";
    /**
     * Read on every remote event, so a change takes effect from the next key without rebuilding
     * this object; the value must equal a RemoteMode constant name exactly.
     */
    private static final String REMOTE_MODE_PROPERTY = "logi.remote.remote-mode";
    /**
     * Read on every remote event; an empty value means HOST, an unmatched one means UNKNOWN, and
     * only DEVICE changes the strategy.
     */
    private static final String DEVICE_MODE_PROPERTY = "logi.mode.cur";
    /**
     * Both debug properties are parsed once, in the constructor, so changing them later has no
     * effect on an existing instance.
     */
    private static final String DEBUG_REMOTE_PID = "persist.logi.remote.debug.remote-pid";
    private static final String DEBUG_REMOTE_VID = "persist.logi.remote.debug.remote-vid";
    /**
     * Only receivers that hold this permission get the button broadcast.
     */
    private static final String REMOTE_BUTTON_PERM = "com.garnelix.permission.REMOTE_BUTTON";
    /**
     * Compared with the InputDevice of each event; both ids must match for the fixed path in
     * isRemoteKey.
     */
    private static final int REMOTE_PROD_ID = 0x08D5;
    private static final int REMOTE_VEND_ID = 0x046D;

    /**
     * valueOf matches the property value case-sensitively, so the property must hold these exact
     * lowercase names; anything else falls back to ptz.
     */
    private enum RemoteMode {
        ptz,
        ui,
        teams
    }

    /**
     * Only DEVICE is tested in onKeyEvent; HOST, UNKNOWN and AUTO all fall through to the
     * remote-mode strategies.
     */
    private enum DeviceMode {
        DEVICE,
        HOST,
        UNKNOWN,
        AUTO,
    }

    /**
     * These are raw scan codes, compared against KeyEvent.getScanCode() and never against
     * getKeyCode(), so they hold whatever key code the input system assigned.
     */
    static final int LINUX_KEYCODE_DPAD_1_END = 79;
    static final int LINUX_KEYCODE_DPAD_2_DOWN = 80;
    static final int LINUX_KEYCODE_DPAD_3_PGDN = 81;
    static final int LINUX_KEYCODE_DPAD_4_LEFT = 75;
    static final int LINUX_KEYCODE_DPAD_5 = 76;
    static final int LINUX_KEYCODE_DPAD_6_RIGHT = 77;
    static final int LINUX_KEYCODE_DPAD_7_HOME = 71;
    static final int LINUX_KEYCODE_DPAD_8_UP = 72;
    static final int LINUX_KEYCODE_DPAD_9_PGUP = 73;
    static final int LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT = 74;
    static final int LINUX_KEYCODE_DPAD_ADD_ZOOM_IN = 78;
    static final int LINUX_KEYCODE_DPAD_ENTER_PRESET = 96;
    static final int LINUX_KEYCODE_DPAD_ZERO_CALL = 82;
    static final int LINUX_KEYCODE_DPAD_DOT_MUTE = 83;
    static final int LINUX_KEYCODE_ESCAPE = 1;
    static final int LINUX_KEYCODE_VOLUME_UP = 115;
    static final int LINUX_KEYCODE_VOLUME_DOWN = 114;

    /**
     * The gate for isRemoteKey: a scan code missing here bypasses every strategy, even if it
     * appears in a per-mode set.
     */
    private final ArraySet<Integer> mRemoteScanCodes = new ArraySet<Integer>();
    /**
     * Per-strategy sets of scan codes whose events are turned into cancelled ACTION_UP events
     * before forwarding.
     */
    private final ArraySet<Integer> mPtzBlockedScanCodes = new ArraySet<Integer>();
    private final ArraySet<Integer> mUiBlockedScanCodes = new ArraySet<Integer>();
    private final ArraySet<Integer> mTeamsBlockedScanCodes = new ArraySet<Integer>();
    private final ArraySet<Integer> mDeviceModeBlockedScanCodes = new ArraySet<Integer>();

    /**
     * Per-strategy sets of scan codes that trigger a broadcast in addition to forwarding;
     * broadcast and block are chosen independently.
     */
    private final ArraySet<Integer> mPtzBroadcastIntent = new ArraySet<Integer>();
    private final ArraySet<Integer> mUiBroadcastIntent = new ArraySet<Integer>();
    private final ArraySet<Integer> mTeamsBroadcastIntent = new ArraySet<Integer>();
    private final ArraySet<Integer> mDeviceModeBroadcastIntent = new ArraySet<Integer>();

    /**
     * Per-strategy maps from scan code to the Android key code that replaces the event's key code;
     * codes absent from a map keep their key code.
     */
    private final SparseArray<Integer> mPtzKeyCodeTransformation = new SparseArray<Integer>();
    private final SparseArray<Integer> mUiKeyCodeTransformation = new SparseArray<Integer>();
    private final SparseArray<Integer> mTeamsKeyCodeTransformation = new SparseArray<Integer>();
    private final SparseArray<Integer> mDeviceModeKeyCodeTransformation = new SparseArray<Integer>();

    /**
     * Zero means unset, which is the result when the debug property is absent.
     */
    private final Integer mDebugRemotePid;
    private final Integer mDebugRemoteVid;
    private final Context mContext;

    RemoteInterceptor(final Context ctx) {
        mContext = ctx;
        // Parsed as base 16, so a property value of 1a2 gives 0x1A2 (418); a value that is not
        // valid hex makes parseInt throw NumberFormatException out of the constructor.
        mDebugRemotePid = Integer.parseInt(SystemProperties.get(DEBUG_REMOTE_PID, "0"), 16);
        mDebugRemoteVid = Integer.parseInt(SystemProperties.get(DEBUG_REMOTE_VID, "0"), 16);

        // The log needs both ids set, whereas isRemoteKey takes the debug path when either one is
        // positive.
        if (mDebugRemotePid != 0 && mDebugRemoteVid != 0) {
            Slog.d(TAG, "Debug Remote activated for " + Integer.toHexString(mDebugRemoteVid)
                    + ":" + Integer.toHexString(mDebugRemotePid));
        }

        // transform, block and broadcast from scan code
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_1_END);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_2_DOWN);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_3_PGDN);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_4_LEFT);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_5);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_6_RIGHT);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_7_HOME);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_8_UP);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_9_PGUP);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_ADD_ZOOM_IN);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_ENTER_PRESET);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_ZERO_CALL);
        mRemoteScanCodes.add(LINUX_KEYCODE_DPAD_DOT_MUTE);
        mRemoteScanCodes.add(LINUX_KEYCODE_ESCAPE);
        mRemoteScanCodes.add(LINUX_KEYCODE_VOLUME_UP);
        mRemoteScanCodes.add(LINUX_KEYCODE_VOLUME_DOWN);

        // remote block
        mTeamsBlockedScanCodes.add(LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT);
        mTeamsBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ADD_ZOOM_IN);
        mTeamsBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ZERO_CALL);
        mUiBlockedScanCodes.add(LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT);
        mUiBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ADD_ZOOM_IN);
        mUiBlockedScanCodes.add(LINUX_KEYCODE_DPAD_DOT_MUTE);
        mUiBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ENTER_PRESET);
        mUiBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ZERO_CALL);
        // PTZ blocks all fourteen keypad codes, leaving only ESCAPE and the two volume keys
        // uncancelled.
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_1_END);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_2_DOWN);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_3_PGDN);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_4_LEFT);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_5);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_6_RIGHT);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_7_HOME);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_8_UP);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_9_PGUP);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ADD_ZOOM_IN);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_DOT_MUTE);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ENTER_PRESET);
        mPtzBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ZERO_CALL);

        // device mode block
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_1_END);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_2_DOWN);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_3_PGDN);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_4_LEFT);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_5);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_6_RIGHT);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_7_HOME);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_8_UP);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_9_PGUP);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ADD_ZOOM_IN);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_DOT_MUTE);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ENTER_PRESET);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_VOLUME_UP);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_VOLUME_DOWN);
        mDeviceModeBlockedScanCodes.add(LINUX_KEYCODE_DPAD_ZERO_CALL);

        // remote button intents
        mTeamsBroadcastIntent.add(LINUX_KEYCODE_DPAD_ZERO_CALL);
        mUiBroadcastIntent.add(LINUX_KEYCODE_DPAD_DOT_MUTE);
        mUiBroadcastIntent.add(LINUX_KEYCODE_VOLUME_UP);
        mUiBroadcastIntent.add(LINUX_KEYCODE_VOLUME_DOWN);
        mUiBroadcastIntent.add(LINUX_KEYCODE_DPAD_ZERO_CALL);
        // The PTZ and device-mode broadcast sets hold the same sixteen codes: everything in
        // mRemoteScanCodes except ESCAPE.
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_1_END);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_2_DOWN);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_3_PGDN);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_4_LEFT);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_5);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_6_RIGHT);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_7_HOME);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_8_UP);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_9_PGUP);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_ADD_ZOOM_IN);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_DOT_MUTE);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_ENTER_PRESET);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_VOLUME_UP);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_VOLUME_DOWN);
        mPtzBroadcastIntent.add(LINUX_KEYCODE_DPAD_ZERO_CALL);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_1_END);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_2_DOWN);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_3_PGDN);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_4_LEFT);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_5);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_6_RIGHT);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_7_HOME);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_8_UP);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_9_PGUP);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_SUBTRACT_ZOOM_OUT);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_ADD_ZOOM_IN);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_DOT_MUTE);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_ENTER_PRESET);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_VOLUME_UP);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_VOLUME_DOWN);
        mDeviceModeBroadcastIntent.add(LINUX_KEYCODE_DPAD_ZERO_CALL);

        // teams mode transformations
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_1_END, KeyEvent.KEYCODE_DPAD_DOWN_LEFT);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_2_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_3_PGDN, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_4_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_5, KeyEvent.KEYCODE_DPAD_CENTER);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_6_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_7_HOME, KeyEvent.KEYCODE_DPAD_UP_LEFT);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_8_UP, KeyEvent.KEYCODE_DPAD_UP);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_9_PGUP, KeyEvent.KEYCODE_DPAD_UP_RIGHT);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_ENTER_PRESET, 503);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_ESCAPE, KeyEvent.KEYCODE_BACK);
        mTeamsKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_DOT_MUTE, KeyEvent.KEYCODE_MUTE);

        // ui mode transformations
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_1_END, KeyEvent.KEYCODE_DPAD_DOWN_LEFT);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_2_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_3_PGDN, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_4_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_6_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_7_HOME, KeyEvent.KEYCODE_DPAD_UP_LEFT);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_8_UP, KeyEvent.KEYCODE_DPAD_UP);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_DPAD_9_PGUP, KeyEvent.KEYCODE_DPAD_UP_RIGHT);
        mUiKeyCodeTransformation.put(LINUX_KEYCODE_ESCAPE, KeyEvent.KEYCODE_BACK);

        // ptz mode transformations
        mPtzKeyCodeTransformation.put(LINUX_KEYCODE_ESCAPE, KeyEvent.KEYCODE_BACK);

        //device mode transformations
        mDeviceModeKeyCodeTransformation.put(LINUX_KEYCODE_ESCAPE, KeyEvent.KEYCODE_BACK);

        Slog.d(TAG, "Constructed");
    }

    @Override
    public void onKeyEvent(KeyEvent event, int policyFlags) {
        // Every path ends in exactly one super.onKeyEvent call, so no event is dropped here, only
        // altered.
        if (!isRemoteKey(event)) {
            super.onKeyEvent(event, policyFlags);
            return;
        }

        // Properties are read per event, so a mode change can land between a key's down and up;
        // getDeviceMode is called again for the branch below, a second property read.
        final RemoteMode mode = getRemoteMode();
        Slog.d(TAG, "Remote key pressed, keycode: " + Integer.toHexString(event.getKeyCode())
                + ", scanCode: " + Integer.toHexString(event.getScanCode())
                + ", action: " + event.getAction()
                + ", mode: " + mode + ", device mode: " + getDeviceMode());
        ArraySet<Integer> keyCodesToBlock;
        ArraySet<Integer> keyCodesBroadcastIntent;
        SparseArray<Integer> keyCodesTransformation;
        // Device mode takes precedence over whatever the remote mode is.
        if (getDeviceMode() == DeviceMode.DEVICE) {
            Slog.d(TAG, "Strategy = Device mode");
            keyCodesToBlock = mDeviceModeBlockedScanCodes;
            keyCodesBroadcastIntent = mDeviceModeBroadcastIntent;
            keyCodesTransformation = mDeviceModeKeyCodeTransformation;
        } else if (mode == RemoteMode.teams) {
            Slog.d(TAG, "Strategy = Teams mode");
            keyCodesToBlock = mTeamsBlockedScanCodes;
            keyCodesBroadcastIntent = mTeamsBroadcastIntent;
            keyCodesTransformation = mTeamsKeyCodeTransformation;
        } else if (mode == RemoteMode.ui) {
            Slog.d(TAG, "Strategy = UI mode");
            keyCodesToBlock = mUiBlockedScanCodes;
            keyCodesBroadcastIntent = mUiBroadcastIntent;
            keyCodesTransformation = mUiKeyCodeTransformation;
        } else {
            // Fallback to PTZ mode
            Slog.d(TAG, "Strategy = PTZ mode");
            // Reached for ptz, which is also what getRemoteMode returns for an empty or invalid
            // property.
            keyCodesToBlock = mPtzBlockedScanCodes;
            keyCodesBroadcastIntent = mPtzBroadcastIntent;
            keyCodesTransformation = mPtzKeyCodeTransformation;
        }

        // Broadcasting happens before blocking, so receivers see the event's original action and
        // flags rather than the cancelled form.
        if (keyCodesBroadcastIntent.contains(event.getScanCode())) {
            Slog.d(TAG, "Broadcast intent");
            Intent intent = new Intent("com.garnelix.intent.action.REMOTE_BUTTON");
            intent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.changeAction(event, event.getAction()));
            // UserHandle.CURRENT addresses the current foreground user rather than the system user
            // this service runs as.
            mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT, REMOTE_BUTTON_PERM);
        }

        if (keyCodesToBlock.contains(event.getScanCode())) {
            Slog.d(TAG, "This key event is cancelled");
            // Both the down and the up of a blocked key become cancelled ACTION_UP events; for
            // example in PTZ mode scan code 72 reaches the next stage as two cancelled ups with
            // its original key code.
            event = KeyEvent.changeAction(KeyEvent.changeFlags(event, KeyEvent.FLAG_CANCELED), KeyEvent.ACTION_UP);
        }

        // SparseArray.get returns null for a code without an entry. This runs after blocking, so a
        // blocked and translated event keeps FLAG_CANCELED and ACTION_UP; in Teams mode ENTER (96)
        // is not blocked and becomes key code 503 with its original action.
        Integer translatedValue = keyCodesTransformation.get(event.getScanCode());
        if (translatedValue != null) {
            // Only the key code changes; the scan code is kept, so later stages and a second pass
            // through this method still see the raw button.
            event = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                    translatedValue, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(),
                    event.getScanCode(), event.getFlags(), event.getSource());
            Slog.d(TAG, "Keyevent translated to: " + event);
        }

        super.onKeyEvent(event, policyFlags);
    }

    boolean isRemoteKey(KeyEvent event) {
        // An event without an InputDevice never counts as remote, and this check also guards the
        // getDevice() calls below.
        if (event.getDevice() == null) {
            return false;
        }

        if (event.getDevice().getProductId() == REMOTE_PROD_ID
                    && event.getDevice().getVendorId() == REMOTE_VEND_ID
                    && mRemoteScanCodes.contains(event.getScanCode()))  {
            return true;
        }

        // On the debug path both stored ids must still equal the device's ids, with an unset one
        // compared as 0.
        if (mDebugRemotePid > 0 || mDebugRemoteVid > 0) {
            return mDebugRemoteVid == event.getDevice().getVendorId()
                    && mDebugRemotePid == event.getDevice().getProductId()
                    && mRemoteScanCodes.contains(event.getScanCode());
        }
        return false;
    }

    /**
     * An empty property and any name valueOf rejects both give ptz, the latter with an error log;
     * because matching is case-sensitive, a value of UI is rejected.
     */
    RemoteMode getRemoteMode() {
        String mode = "";
        try {
            mode = SystemProperties.get(REMOTE_MODE_PROPERTY, "");
            if (mode.isEmpty()) {
                return RemoteMode.ptz;
            }
            return RemoteMode.valueOf(mode);
        } catch (Exception e) {
            Slog.e(TAG, "Invalid remote mode name: " + mode + " use ptz mode");
            return RemoteMode.ptz;
        }
    }

    /**
     * Unlike getRemoteMode, empty gives HOST and an invalid name gives UNKNOWN; onKeyEvent treats
     * both like any other non-DEVICE value.
     */
    DeviceMode getDeviceMode() {
        String mode = "";
        try {
            mode = SystemProperties.get(DEVICE_MODE_PROPERTY, "");
            if (mode.isEmpty()) {
                return DeviceMode.HOST;
            }
            return DeviceMode.valueOf(mode);
        } catch (Exception e) {
            Slog.e(TAG, "Invalid device mode name: " + mode);
            return DeviceMode.UNKNOWN;
        }
    }
}
