/*
 * Runs a device mode switch as a chain of messages on an Android Handler: each step is a State
 * whose ordinal is the message what, with the target DeviceMode ordinal in arg1. update clears the
 * queue and posts CHECK_MODE, which either applies a forced mode at once or goes on to
 * CHECK_MEETING and then CHECK_HDMI_OUT_AND_TAP. That last step either opens a countdown dialog,
 * changes the mode directly, or stops. Changing the mode stores it in the mode service
 * configuration, bumps a switch counter and tells the callback. The open dialog and its type are
 * shared state, cleared by the dismiss listener, and the public entry points and handleMessage all
 * lock on this handler.
 */
package com.garnelix.service.modeservice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.modeservice.analytics.ModeAnalyticsManager;
import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.ui.dialog.SystemDialog;
import com.garnelix.service.ui.dialog.SystemDialogFactory;
import com.garnelix.service.ui.dialog.SystemToast;
import com.garnelix.service.utils.ServiceUtils;

/**
 * runs Mode Switch process
 */
public class ModeSwitchHandler extends Handler {

    private static final String TAG = "Logi_ModeS_" + ModeSwitchHandler.class.getSimpleName();

    /**
     * Configuration of the mode service type, which changeMode uses to record the current mode and
     * count switches.
     */
    private final ServiceConfiguration mSrvCfg = ModeServiceManager.getServiceConfiguration();

    private final Context mContext;
    private final IModeSwitchCallback mCallback;
    private SystemDialog mDialog;
    private DialogType mDialogType;
    private final long mCountDownTime;
    private DeviceMode mDeviceMode;
    /**
     * Volatile because setForceMode writes it without the lock. AUTO means no forcing; any other
     * value makes checkMode skip every check and go straight to CHANGE_MODE.
     */
    private volatile DeviceMode mForceMode = DeviceMode.AUTO;

    private ModeAnalyticsManager mModeAnalyticsManager;

    /**
     * Clearing both fields on dismiss lets checkMode tell later that no transfer dialog is open.
     */
    private final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mDialog = null;
            mDialogType = null;
        }
    };

    /**
     * Ordinals serve as Message.what codes, so the order of the constants is the message encoding.
     * handleMessage has no case for WAIT_SIGNAL, so posting it ends the chain.
     */
    private enum State {
        CHECK_MODE, CHECK_MEETING, CHECK_HDMI_OUT_AND_TAP, NOTIFICATION, CHANGE_MODE, WAIT_SIGNAL
    }

    public interface IModeSwitchCallback {
        boolean isHdmiInAvailable();

        boolean isHdmiOutAvailable();

        boolean isUsbAvailable();

        boolean isTapAvailable();

        void onModeChanged(DeviceMode deviceMode);

        boolean inMeeting();
    }

    /**
     * The Handler superclass is built without a Looper, so it binds to the calling thread's
     * Looper.
     */
    ModeSwitchHandler(final DeviceMode deviceMode, final Context context,
                      final long countDownTime, final IModeSwitchCallback callback, ModeAnalyticsManager modeAnalyticsManager) {
        mDeviceMode = deviceMode;
        mContext = context;
        mCountDownTime = countDownTime;
        mCallback = callback;
        mModeAnalyticsManager = modeAnalyticsManager;
    }

    /**
     * The analytics manager stays null here, so the blocked-switch reports in checkMode and
     * checkMeeting are skipped.
     */
    ModeSwitchHandler(final Looper looper, final DeviceMode deviceMode, final Context context,
                      final long countDownTime, final IModeSwitchCallback callback) {
        super(looper);

        mDeviceMode = deviceMode;
        mContext = context;
        mCountDownTime = countDownTime;
        mCallback = callback;
    }

    /**
     * Passing null removes every pending callback and message, so a new request replaces any step
     * still queued. An open dialog is left alone; checkMode decides whether to hide it.
     */
    public synchronized void update(final DeviceMode deviceMode) {
        Log.v(TAG, "update");
        removeCallbacksAndMessages(null);
        sendMessage(State.CHECK_MODE, deviceMode);
    }

    /**
     * For example, update(HOST, 500) runs CHECK_MODE after 500 ms unless another update or stop
     * clears the queue first.
     */
    public synchronized void update(final DeviceMode deviceMode, long delayMillis) {
        Log.v(TAG, "update");
        removeCallbacksAndMessages(null);
        sendMessageDelayed(State.CHECK_MODE, deviceMode, delayMillis);
    }

    public synchronized void stop() {
        Log.v(TAG, "stop");
        removeCallbacksAndMessages(null);
        hideDialog();
        mDialog = null;
    }

    public synchronized DeviceMode getDeviceMode() {
        return mDeviceMode;
    }

    /**
     * Nothing is posted here; the new value only takes effect at the next CHECK_MODE.
     */
    public void setForceMode(DeviceMode mode) {
        mForceMode = mode;
    }

    public DeviceMode getForceMode() {
        return mForceMode;
    }

    /**
     * Removing pending messages of the same state first keeps at most one queued message per state
     * for these sends. This variant leaves arg1 at 0.
     */
    private void sendMessage(State state) {
        removeMessages(state.ordinal());
        sendMessage(obtainMessage(state.ordinal()));
    }

    private void sendMessage(State state, DeviceMode deviceMode) {
        removeMessages(state.ordinal());
        sendMessage(obtainMessage(state.ordinal(), deviceMode.ordinal(), 0));
    }

    private void sendMessageDelayed(State state, DeviceMode deviceMode, long delayMillis) {
        removeMessages(state.ordinal());
        sendMessageDelayed(obtainMessage(state.ordinal(), deviceMode.ordinal(), 0), delayMillis);
    }

    /**
     * Decodes what and arg1 through the values() arrays, so both must be ordinals produced by the
     * send helpers.
     */
    @Override
    public synchronized void handleMessage(Message msg) {
        final State state = State.values()[msg.what];
        final DeviceMode deviceMode = DeviceMode.values()[msg.arg1];
        Log.v(TAG, "State: " + state + " Mode: " + deviceMode);
        switch (state) {
            case CHECK_MODE:
                checkMode(deviceMode);
                break;

            case CHECK_MEETING:
                checkMeeting(deviceMode);
                break;

            case CHECK_HDMI_OUT_AND_TAP:
                checkHDMIOutAndTap(deviceMode);
                break;

            case NOTIFICATION:
                showNotification(deviceMode);
                break;

            case CHANGE_MODE:
                changeMode(deviceMode);
                break;
        }
    }

    private void checkMode(DeviceMode deviceMode) {
        if (mForceMode != DeviceMode.AUTO) {
            sendMessage(State.CHANGE_MODE, mForceMode);
            return;
        }

        // The target already matches the current mode, so there is nothing to switch. If a
        // transfer dialog is still open, the request that opened it has been reversed (for example
        // by reconnecting), so the dialog is hidden and the block is reported.
        if (mDeviceMode == deviceMode) {
            sendMessage(State.WAIT_SIGNAL);

            if (mDialog != null && (mDialogType == DialogType.TRANSFER_TO_HOST_MODE
                    || mDialogType == DialogType.TRANSFER_TO_DEVICE_MODE)) {

                if (mModeAnalyticsManager != null) {
                    mModeAnalyticsManager.onModeSwitchBlocked("Re-Connected/Re-Disconnected");
                }

                mDialog.hide();
            }

        } else {
            sendMessage(State.CHECK_MEETING, deviceMode);
        }
    }

    private void checkMeeting(DeviceMode deviceMode) {
        // Only a switch to DEVICE is held back by a meeting; a switch to HOST passes through.
        if (deviceMode == DeviceMode.DEVICE && mCallback != null && mCallback.inMeeting()) {

            if (mModeAnalyticsManager != null) {
                mModeAnalyticsManager.onModeSwitchBlocked("InMeeting");
            }

            showTransitionBlockedNotification();
            sendMessage(State.WAIT_SIGNAL);
        } else {
            sendMessage(State.CHECK_HDMI_OUT_AND_TAP, deviceMode);
        }
    }

    private void checkHDMIOutAndTap(final DeviceMode deviceMode) {
        // With no callback to ask, the hardware checks are skipped and the mode changes directly.
        if (null == mCallback) {
            Log.e(TAG, "There is no cb to check HDMI out or TAP");
            sendMessage(State.CHANGE_MODE, deviceMode);
            return;
        }

        // With an HDMI output or TAP present, the user gets a countdown dialog. Without either,
        // DEVICE is applied at once, while any other target ends in WAIT_SIGNAL with no change.
        if (mCallback.isHdmiOutAvailable() || mCallback.isTapAvailable()) {
            Log.d(TAG, "There is a HDMI output or TAP, show a notification");
            sendMessage(State.NOTIFICATION, deviceMode);
        } else if (DeviceMode.DEVICE == deviceMode) {
            Log.d(TAG, "There is no HDMI output or TAP, only MODE_DEVICE");
            sendMessage(State.CHANGE_MODE, deviceMode);
        } else {
            Log.e(TAG, "We stay in MODE_DEVICE without any HDMI Output or TAP");
            sendMessage(State.WAIT_SIGNAL);
        }
    }

    private void showNotification(DeviceMode deviceMode) {
        showDialog(
                deviceMode == DeviceMode.DEVICE ? DialogType.TRANSFER_TO_DEVICE_MODE : DialogType.TRANSFER_TO_HOST_MODE,
                deviceMode);
    }

    /**
     * The mode field is updated before the callback runs, so getDeviceMode already returns the new
     * mode inside onModeChanged. The property is written through the temporary setter.
     */
    private void changeMode(DeviceMode deviceMode) {
        mDeviceMode = deviceMode;
        mSrvCfg.setPropertyStringTemp(ModeServiceProperties.PROP_NAME_CURRENT, deviceMode.name());
        mSrvCfg.incrementCounter(ModeServiceProperties.PROP_NAME_SWITCH);

        if (mCallback != null) {
            mCallback.onModeChanged(deviceMode);
        }

        if (mDeviceMode == DeviceMode.DEVICE) {
            Log.v(TAG, "Switched to DEVICE deviceMode.");
        } else if (deviceMode == DeviceMode.HOST) {
            Log.v(TAG, "Switched to HOST deviceMode.");
        }

        sendMessage(State.WAIT_SIGNAL);
    }

    /**
     * Runs from the dialog callback and posts CHANGE_MODE, so the change happens in handleMessage
     * under this handler's lock.
     */
    private void transferringMode(DeviceMode deviceMode) {
        sendMessage(State.CHANGE_MODE, deviceMode);
    }

    private void showDialog(final DialogType dialogType, final DeviceMode deviceMode) {
        // Hiding the previous dialog first avoids leaving two transfer dialogs on screen.
        hideDialog();

        String subtitle = "";
        // A missing HDMI input takes priority over a missing USB link; with both present the
        // subtitle stays empty.
        if (!mCallback.isHdmiInAvailable()) {
            subtitle = mContext.getString(R.string.device_mode_dialog_connect_hdmi_subtitle);
        } else if (!mCallback.isUsbAvailable()) {
            subtitle = mContext.getString(R.string.device_mode_dialog_connect_usb_subtitle);
        }

        switch (dialogType) {
            case TRANSFER_TO_DEVICE_MODE:
                mDialog = SystemDialogFactory.createDialog(
                        mContext,
                        DialogType.TRANSFER_TO_DEVICE_MODE,
                        subtitle,
                        mDismissListener,
                        () -> transferringMode(deviceMode),
                        mCountDownTime);
                break;

            case TRANSFER_TO_HOST_MODE:
                // The host dialog does not use the subtitle chosen above; it shows the room type
                // returned by ServiceUtils instead.
                mDialog = SystemDialogFactory.createDialog(
                        mContext,
                        DialogType.TRANSFER_TO_HOST_MODE,
                        ServiceUtils.requestRoomType(mContext),
                        mDismissListener,
                        () -> transferringMode(deviceMode),
                        mCountDownTime);
                break;

            default:
                Log.e(TAG, "Trying to show unknown dialog type : " + dialogType);
                break;
        }

        mDialogType = dialogType;
        mDialog.show();
    }

    private void hideDialog() {
        if (null != mDialog) {
            mDialog.hide();
        }
    }

    private void showTransitionBlockedNotification() {
        // Without an application context the toast is skipped, and the switch is still blocked by
        // the caller.
        final Context appContext = mContext.getApplicationContext();
        if (null == appContext) {
            return;
        }
        SystemToast.createToast(appContext, R.string.change_mode_after_meeting_ended).show();
    }

}
