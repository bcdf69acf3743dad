/*
 * Watches the audio board through a watchdog GPIO line and health reports, and power-cycles it
 * through a reset GPIO line when it stops responding. init connects the GPIO manager and makes
 * sure the reset line is high, start then registers for watchdog edges, and stop undoes that
 * registration. Watchdog edges and health reports feed error and miss counters, which post reset
 * requests to a Handler on the main looper. That Handler drives the reset line low, then high two
 * seconds later, and tells the listener when the board goes down and comes back. When GPIO writes
 * or repeated resets fail, a system reboot is requested instead.
 */
package com.garnelix.service.audioservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.halmanager.gpio.GpioDirection;
import com.garnelix.service.halmanager.gpio.GpioHalManager;
import com.garnelix.service.halmanager.gpio.GpioHalManagerListener;
import com.garnelix.service.halmanager.gpio.GpioValue;
import com.garnelix.service.models.audio.AudioBoardStatus;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.TimeUnit;

/**
 * Handler.Callback receives the messages this class posts to mHandler, and GpioHalManagerListener
 * receives watchdog edges and GPIO service reconnects.
 */
public class WDTHandler implements android.os.Handler.Callback, GpioHalManagerListener {
    private static final String TAG = "Logi_AudioS_WDT";
    // GPIO names used by Audio
    private static final String GPIO_AUDIO_WATCHDOG = "16";
    private static final String GPIO_AUDIO_RESET = "26";
    // Audio Reset GPIO low and high level change interval in ms
    private static final long GPIO_LEVEL_CHANGE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);
    // Wait time for being in GPIO high state in ms
    private static final long GPIO_HIGH_WAIT_TIME_MS = TimeUnit.SECONDS.toMillis(20);
    /**
     * Number of error health reports after which a delayed reset is scheduled; the test is for
     * equality, so later errors schedule nothing until the counters are cleared.
     */
    private static final int MAX_ERROR_COUNT = 3;
    /**
     * Serves both as the attempt count for one GPIO write and as the starting budget of immediate
     * resets after a prior reset.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Callbacks are invoked from handleMessage, so they run on the main looper thread.
     */
    public interface IAudioBoardStatusListener {
        void onZyncBoardActive(boolean enabled);
        void requestSystemReboot();
    }
    private final IAudioBoardStatusListener mListener;
    private final ServiceConfiguration mServiceConfig = AudioServiceManager.getServiceConfiguration();

    /**
     * Bound to the main looper with this class as callback, so the whole reset sequence and every
     * listener call run on that thread in post order.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);
    private GpioHalManager mGpioHalManager;
    /**
     * Non-null only while a watchdog listener is registered and monitoring; start and stop use it
     * to tell whether a registration is active.
     */
    private String mGpioCallbackCookie;
    private int mErrorHealthStatusCnt;
    private int mMissingHealthStatusCnt;
    /**
     * Set once the reset line is driven high after a reset and cleared by the next NoIssue report,
     * which then tells the listener the board is active again; it also moves the miss threshold
     * from 4 to 6.
     */
    private boolean mIsResetDone;
    /**
     * Counts down by one per immediate retry reset; nothing in this class refills it, so after
     * five such retries each later trigger asks for a reboot.
     */
    private int mResetRetryCount = MAX_RETRY_COUNT;

    /**
     * Constants travel as msg.what through their ordinal, and handleMessage maps them back with
     * values().
     */
    private enum HandlerMsgType {
        ZYNQ_STATUS_NOTIFY,
        ZYNQ_RESET_REQUEST,
        GPIO_RESET_LOW,
        GPIO_RESET_HIGH,
        SYSTEM_REBOOT_REQUEST
    }

    public WDTHandler(IAudioBoardStatusListener listener) {
        mListener = listener;
    }

    /**
     * Returns at once if already connected. On a failed connect the manager is dropped so a later
     * init can try again; otherwise the result is whether the reset line ended up high.
     */
    public boolean init() {
        LOGGER.traceMethodCall();

        if (mGpioHalManager != null) {
            return true;
        }

        mGpioHalManager = new GpioHalManager();
        if (!mGpioHalManager.connect()) {
            Log.e(TAG, "Failed to connect GPIO HIDL service");
            mGpioHalManager = null;
            return false;
        }

        return powerOnZynqIfNeeded();
    }

    /**
     * Counters are cleared even if start then fails. A listener that registers but cannot start
     * monitoring is unregistered again, so the cookie is kept only for a fully working
     * registration.
     */
    public boolean start() {
        LOGGER.traceMethodCall();
        resetCounters();

        if (mGpioHalManager == null) {
            Log.e(TAG, "GPIO HALManager is not initialized");
            return false;
        }

        if (mGpioCallbackCookie != null) {
            Log.w(TAG, "GPIO callback is already registered with callbackCookie:"
                    + mGpioCallbackCookie);
            return true;
        }

        String cookie = mGpioHalManager.registerEventListener(GPIO_AUDIO_WATCHDOG, this);

        if (TextUtils.isEmpty(cookie)) {
            Log.e(TAG, "Failed to register GPIO HAL manager listener");
            return false;
        }

        Log.d(TAG, "GpioCallbackCookie = " + cookie);

        if (!mGpioHalManager.startMonitoring(cookie)) {
            Log.e(TAG, "Failed to monitor GPIO_AUDIO_WATCHDOG");
            mGpioHalManager.unregisterEventListener(cookie, this);
            return false;
        }

        mGpioCallbackCookie = cookie;

        return true;
    }

    public void stop() {
        LOGGER.traceMethodCall();
        // Drops every queued message, including a pending GPIO_RESET_HIGH, so no reset step runs
        // after stop.
        mHandler.removeCallbacksAndMessages(null);

        if (mGpioHalManager == null) {
            Log.e(TAG, "GPIO HAL is not initialized");
            return;
        }

        if (mGpioCallbackCookie != null) {
            mGpioHalManager.stopMonitoring(mGpioCallbackCookie);
            mGpioHalManager.unregisterEventListener(mGpioCallbackCookie, this);
        }

        // If a reset was cut off after GPIO_RESET_LOW, this drives the line high again. The
        // manager is kept, so a later start can register again without init.
        powerOnZynqIfNeeded();

        mGpioCallbackCookie = null;
    }

    @Override
    public void onServiceDied() {
        LOGGER.traceMethodCall();
        // If GPIO HAL fails to reconnect we will turn on Zynq on
        // the next successfull connection
    }

    @Override
    public void onReconnectSuccessfully() {
        LOGGER.traceMethodCall();
        // A reconnect may follow a reset that was cut off, so the reset line is read and raised
        // again if needed.
        powerOnZynqIfNeeded();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what always holds an ordinal of HandlerMsgType, since only this class posts to
        // mHandler.
        HandlerMsgType msgType = HandlerMsgType.values()[msg.what];
        switch (msgType) {
            case SYSTEM_REBOOT_REQUEST:
                if (!isAudioWdtHandlingAllowed()) {
                    Log.w(TAG, "Audio WDT handling is disabled, ignoring reboot request");
                    resetCounters();
                } else {
                    mListener.requestSystemReboot();
                }
                break;

            case ZYNQ_STATUS_NOTIFY:
                mListener.onZyncBoardActive((Boolean) msg.obj);
                break;

            case ZYNQ_RESET_REQUEST:
                if (!isAudioWdtHandlingAllowed()) {
                    Log.w(TAG, "Audio WDT handling is disabled, ignoring reset request");
                    resetCounters();
                } else {
                    Log.e(TAG, "Resetting Audio");
                    // Removes other queued reset requests, such as a delayed one from the health
                    // counters, so one fault leads to one power cycle.
                    mHandler.removeMessages(HandlerMsgType.ZYNQ_RESET_REQUEST.ordinal());
                    // The line goes low now and high after GPIO_LEVEL_CHANGE_INTERVAL_MS, that is
                    // 2000 ms later.
                    mHandler.sendEmptyMessage(HandlerMsgType.GPIO_RESET_LOW.ordinal());
                    mHandler.sendEmptyMessageDelayed(HandlerMsgType.GPIO_RESET_HIGH.ordinal(),
                            GPIO_LEVEL_CHANGE_INTERVAL_MS);
                }
                break;

            case GPIO_RESET_LOW:
                Log.w(TAG, "Powering Off Audio");

                if (setGpioValue(GPIO_AUDIO_RESET, GpioDirection.OUT_INITIALLY_LOW)) {
                    // The listener hears that the board is down only when the line was really
                    // driven low.
                    mHandler.sendMessage(Message.obtain(mHandler, HandlerMsgType.ZYNQ_STATUS_NOTIFY.ordinal(),
                            Boolean.FALSE));
                }
                break;

            case GPIO_RESET_HIGH:
                Log.w(TAG, "Powering On Audio");

                if (setGpioValue(GPIO_AUDIO_RESET, GpioDirection.OUT_INITIALLY_HIGH)) {
                    mIsResetDone = true;
                }

                // Counting starts over after every power-on attempt, so the miss thresholds apply
                // only to reports after the reset.
                resetCounters();
                break;
        }

        return true;
    }

    @Override
    public void onValueChanged(String port, GpioValue value) {
        LOGGER.traceMethodCall("port", port, "value", value);

        // Only a HIGH level on the watchdog port triggers an immediate reset request; LOW and
        // other ports are ignored.
        if (port.equals(GPIO_AUDIO_WATCHDOG) && value == GpioValue.HIGH) {
            mHandler.sendEmptyMessage(HandlerMsgType.ZYNQ_RESET_REQUEST.ordinal());
        }
    }

    public void notifyHealthStatus(AudioBoardStatus status) {
        LOGGER.traceMethodCall("status", status);

        switch (status) {
            case NoIssue:
                if (mIsResetDone) {
                    mHandler.sendMessage(
                            Message.obtain(mHandler, HandlerMsgType.ZYNQ_STATUS_NOTIFY.ordinal(),
                                    Boolean.TRUE));
                    mIsResetDone = false;
                }

                // A healthy report cancels any delayed reset still waiting out
                // GPIO_HIGH_WAIT_TIME_MS.
                mHandler.removeMessages(HandlerMsgType.ZYNQ_RESET_REQUEST.ordinal());
                resetCounters();
                break;

            case STMLinkFailed:
            case AudioMgrFailed:
            case ConductorFailed:
            case FWUpdaterFailed:
            case QLCLinkFailed:
                mErrorHealthStatusCnt++;
                Log.e(TAG, "Error Health status, counter: " + mErrorHealthStatusCnt);

                // Example: three failures in a row schedule a reset 20 s later; a NoIssue within
                // that time cancels it, and a fourth failure schedules nothing more.
                if (mErrorHealthStatusCnt == MAX_ERROR_COUNT) {
                    mHandler.sendEmptyMessageDelayed(
                            HandlerMsgType.ZYNQ_RESET_REQUEST.ordinal(),
                            GPIO_HIGH_WAIT_TIME_MS);
                }
                break;

            case MissedHealthStatus:
                mMissingHealthStatusCnt++;
                Log.e(TAG, "Missed Health status, counter: " + mMissingHealthStatusCnt);

                // Before any reset a delayed reset is requested; after a reset it is
                // retried right away, and a reboot is requested once retries run out
                if (!mIsResetDone && mMissingHealthStatusCnt == 4) {

                    // On the fourth miss in a row, the reset waits 20 s so a late NoIssue can
                    // still cancel it.
                    mHandler.sendEmptyMessageDelayed(
                            HandlerMsgType.ZYNQ_RESET_REQUEST.ordinal(),
                            GPIO_HIGH_WAIT_TIME_MS);
                } else if (mIsResetDone && mMissingHealthStatusCnt == 6) {
                    // Post-decrement: from the starting budget of 5, the values 5 down to 1 each
                    // send one reset, and at 0 a reboot is requested.
                    if (mResetRetryCount-- > 0) {
                        mHandler.sendEmptyMessage(HandlerMsgType.ZYNQ_RESET_REQUEST.ordinal());
                    } else {
                        mHandler.sendEmptyMessage(HandlerMsgType.SYSTEM_REBOOT_REQUEST.ordinal());
                    }
                }

                break;
        }
    }

    /**
     * Returns true when handling is disabled or the line already reads high. A failed read and a
     * LOW level both lead to driving the line high, so the board is powered whenever its state is
     * unknown.
     */
    private boolean powerOnZynqIfNeeded() {
        if (!isAudioWdtHandlingAllowed()) {
            Log.w(TAG, "Audio WDT handling is disabled, ignoring powerOnZynqIfNeeded");
            return true;
        }

        GpioValue value = getGpioValue(GPIO_AUDIO_RESET);

        if (value == GpioValue.ERROR) {
            Log.e(TAG, "Failed to get GPIO value");
            return setGpioValue(GPIO_AUDIO_RESET, GpioDirection.OUT_INITIALLY_HIGH);
        } else if (value == GpioValue.LOW) {
            Log.e(TAG, "Disabled Audio is detected, enabling");
            return setGpioValue(GPIO_AUDIO_RESET, GpioDirection.OUT_INITIALLY_HIGH);
        }

        return true;
    }

    private GpioValue getGpioValue(String port) {
        return mGpioHalManager.getValue(port);
    }

    /**
     * Tries setDirection up to MAX_RETRY_COUNT times. Example: if all five attempts fail, the last
     * --retryCount yields 0, the loop ends and a reboot is requested; a success on the fifth try
     * exits before the decrement, leaving 1, and counts as success.
     */
    private boolean setGpioValue(String port, GpioDirection value) {
        LOGGER.traceMethodCall("port", port, "value", value);
        int retryCount = MAX_RETRY_COUNT;
        boolean status = false;

        do {
            status = mGpioHalManager.setDirection(port, value);
            if (!status) {
                Log.e(TAG, "Failed to set " + value + " to GPIO-" + port + ", retrying");
            }
        } while (!status && (--retryCount > 0));

        if (retryCount == 0) {
            Log.e(TAG, "Failed to set " + value + " to GPIO-" + port + ", " +
                    "after " + MAX_RETRY_COUNT + "retries");
            mHandler.sendEmptyMessage(HandlerMsgType.SYSTEM_REBOOT_REQUEST.ordinal());
            return false;
        }

        return true;
    }

    private void resetCounters() {
        mMissingHealthStatusCnt = 0;
        mErrorHealthStatusCnt = 0;
    }

    /**
     * Both conditions must hold: the hardware revision must be past EVT2 and the
     * disable-wdt-handling property must not read as true.
     */
    private boolean isAudioWdtHandlingAllowed() {
        return ServiceConfiguration.isHwRevPostEVT2() &&
                !mServiceConfig.getPropertyBoolean("disable-wdt-handling");
    }
}
