/*
 * Turns user activity, USB connection and PIR motion signals into system wake-ups and reports each
 * one to a listener. Sources are broadcasts (screen on, collaboration state, user activity, remote
 * button, USB state) plus callbacks from the mode, audio and UVC services, which are bound in
 * start and unbound in stop. Every source goes through notifySystemWakeUp. It drops PIR motion
 * when the shared configuration disables it, wakes the device through PowerManager when asked, and
 * then calls the listener. init must supply the Context before start.
 */
package com.garnelix.service.housekeepingservice.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.garnelix.service.audioservice.AudioServiceListenerStub;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.audioservice.IAudioServiceListener;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.housekeepingservice.analytics.HouseKeepingAnalyticsManager;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.housekeeping.SystemWakeUpReason;
import com.garnelix.service.models.uvc.UVCState;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.service.uvcservice.UVCServiceListener;
import com.garnelix.service.uvcservice.UVCServiceManager;

import java.util.concurrent.atomic.AtomicReference;

public class SystemWakeUpManager {

    private static final String TAG = "Logi_HKS_" + SystemWakeUpManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Stored inverted: true means PIR motion is ignored.
     */
    private static final String SERVICE_CONFIGURATION_DISABLE_PIR_WAKEUP_KEY = "disable-pir-wakeup";

    private Context mContext;
    private SystemWakeUpBroadcastReceiver mSystemWakeUpReceiver;

    private ModeServiceManager mModeMgr;
    private ModeServiceListenerStub mModeListener;

    private AudioServiceManager mAudioServiceMgr;
    private IAudioServiceListener mAudioServiceListener;

    private UVCServiceManager mUvcServiceMgr;
    private UVCServiceListener mUvcServiceListener;

    /**
     * An AtomicReference, so callbacks running outside the synchronized methods still see the
     * listener set in init.
     */
    private AtomicReference<ISystemWakeUpListener> mSystemWakeupListenerReference;

    private final ServiceConfiguration mServiceConfig;
    private HouseKeepingAnalyticsManager mAnalyticsManager;

    public interface ISystemWakeUpListener {
        public void onSystemWakeUp(SystemWakeUpReason reason);
    }

    public SystemWakeUpManager() {
        mModeMgr = new ModeServiceManager();
        mAudioServiceMgr = new AudioServiceManager();
        mUvcServiceMgr = new UVCServiceManager();
        mSystemWakeupListenerReference = new AtomicReference<>();
        mServiceConfig = HouseKeepingServiceManager.getServiceConfiguration();
    }

    /**
     * Stores the context, listener and analytics manager, binds nothing, and always returns true.
     */
    public synchronized boolean init(Context context, ISystemWakeUpListener listener, HouseKeepingAnalyticsManager analyticsManager) {
        mContext = context;
        mSystemWakeupListenerReference.set(listener);
        mAnalyticsManager = analyticsManager;
        return true;
    }

    /**
     * The receiver is registered only once, but every call retries the three bindings. The &&
     * chain stops at the first failure, so a failed audio bind leaves UVC unbound for that call.
     */
    public synchronized boolean start() {
        if (mSystemWakeUpReceiver == null) {
            mSystemWakeUpReceiver = new SystemWakeUpBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("logitech.intent.action.COLLAB_STATE_CHANGED");
            filter.addAction("android.hardware.usb.action.USB_STATE");
            filter.addAction("com.garnelix.intent.action.USER_ACTIVITY");
            filter.addAction("com.garnelix.intent.action.REMOTE_BUTTON");
            mContext.registerReceiver(mSystemWakeUpReceiver, filter);
        }

        return startModeObserving() && startAudioObserving() && startUvcObserving();
    }

    /**
     * Unbinds all three services even if start stopped early. It then unregisters the receiver
     * only when one is registered.
     */
    public synchronized void stop() {
        stopModeObserving();
        stopAudioObserving();
        stopUvcObserving();

        if (mSystemWakeUpReceiver == null) {
            return;
        }
        mContext.unregisterReceiver(mSystemWakeUpReceiver);
        mSystemWakeUpReceiver = null;
    }

    private class SystemWakeUpBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOGGER.traceMethodCall("action", action);

            if (action == null) {
                return;
            }

            // SCREEN_ON only notifies, since the screen is already on; the other user actions also
            // wake the device.
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_USER_ACTIVITY, false);
                    break;
                case "logitech.intent.action.COLLAB_STATE_CHANGED":
                case "com.garnelix.intent.action.USER_ACTIVITY":
                case "com.garnelix.intent.action.REMOTE_BUTTON":
                    notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_USER_ACTIVITY, true);
                    break;
                case "android.hardware.usb.action.USB_STATE":
                    // Only a connect counts as a wake reason; a USB disconnect is ignored.
                    boolean connected = intent.getBooleanExtra("connected", false);
                    if (connected) {
                        notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_PC_PLUGGED_IN, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds on every call, but creates and registers the listener only once, so repeated start
     * calls add no duplicate callbacks.
     */
    private boolean startModeObserving() {
        if (!mModeMgr.bind()) {
            return false;
        }
        if (mModeListener != null) {
            return true;
        }

        mModeListener = new ModeServiceListenerStub() {
            @Override
            public void onUsbConnection(boolean connected) {
                LOGGER.traceMethodCall("connected", connected);
                // Fires for both connect and disconnect, unlike the USB_STATE broadcast, which
                // reacts only to connects.
                notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_PC_PLUGGED_IN, true);
            }
        };

        mModeMgr.registerListener(mModeListener);
        return true;
    }

    /**
     * Unregisters before unbinding and clears the field, so the next start registers a fresh
     * listener.
     */
    private void stopModeObserving() {
        if (mModeListener != null) {
            mModeMgr.unregisterListener(mModeListener);
            mModeListener = null;
        }
        mModeMgr.unbind();
    }

    /**
     * Same bind-then-register-once pattern as startModeObserving. Mute changes and call-state
     * changes both count as user activity.
     */
    private boolean startAudioObserving() {
        if (!mAudioServiceMgr.bind()) {
            return false;
        }
        if (mAudioServiceListener != null) {
            return true;
        }

        mAudioServiceListener = new AudioServiceListenerStub() {
            @Override
            public void onMuteChanged(boolean mute) {
                LOGGER.traceMethodCall("mute", mute);
                notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_USER_ACTIVITY, true);
            }

            @Override
            public void onCallStateChanged(CallState state) {
                LOGGER.traceMethodCall("state", state);
                notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_USER_ACTIVITY, true);
            }
        };

        mAudioServiceMgr.registerListener(mAudioServiceListener);
        return true;
    }

    private void stopAudioObserving() {
        if (mAudioServiceListener != null) {
            mAudioServiceMgr.unregisterListener(mAudioServiceListener);
            mAudioServiceListener = null;
        }
        mAudioServiceMgr.unbind();
    }

    /**
     * Any UVC state update counts as user activity and wakes the device.
     */
    private boolean startUvcObserving() {
        if (!mUvcServiceMgr.bind()) {
            return false;
        }
        if (mUvcServiceListener != null) {
            return true;
        }

        mUvcServiceListener = new UVCServiceListener() {
            @Override
            public void onUVCStateUpdate(UVCState uvcState) {
                LOGGER.traceMethodCall("uvcState", uvcState);
                notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_USER_ACTIVITY, true);
            }
        };

        mUvcServiceMgr.registerListener(mUvcServiceListener);
        return true;
    }

    private void stopUvcObserving() {
        if (mUvcServiceListener != null) {
            mUvcServiceMgr.unregisterListener(mUvcServiceListener);
            mUvcServiceListener = null;
        }
        mUvcServiceMgr.unbind();
    }

    /**
     * The value is stored negated under the disable key. notifySystemWakeUp ignores PIR motion
     * when that key is true.
     */
    public void setPirWakeUp(boolean enable) {
        mServiceConfig.setPropertyBoolean(SERVICE_CONFIGURATION_DISABLE_PIR_WAKEUP_KEY, !enable);
    }

    /**
     * Returns the negated disable-key value used by the PIR check in notifySystemWakeUp.
     */
    public boolean getPirWakeUp() {
        return !mServiceConfig.getPropertyBoolean(SERVICE_CONFIGURATION_DISABLE_PIR_WAKEUP_KEY);
    }

    /**
     * Wakes the system if requested and notifies the listener. PIR motion is ignored
     * while PIR wake-up is disabled in the configuration.
     */
    public void notifySystemWakeUp(SystemWakeUpReason reason, boolean needWakeUp) {
        LOGGER.traceMethodCall("reason", reason);

        // Only PIR motion is filtered; other reasons pass regardless of the flag. A filtered event
        // neither wakes the device nor reaches the listener.
        if (SystemWakeUpReason.WAKE_REASON_PIR_MOTION == reason && mServiceConfig.getPropertyBoolean(SERVICE_CONFIGURATION_DISABLE_PIR_WAKEUP_KEY)) {
            return;
        }

        // When needWakeUp is false, as for the screen-on broadcast, the listener is still told.
        if (needWakeUp) {
            wakeUpSystem(reason);
        }

        ISystemWakeUpListener listener = mSystemWakeupListenerReference.get();
        if (listener != null) {
            listener.onSystemWakeUp(reason);
        }
    }

    /**
     * Asks PowerManager to wake at the current uptime, passing the reason's value and TAG as
     * details. It uses the Context from init.
     */
    private void wakeUpSystem(SystemWakeUpReason reason) {
        LOGGER.traceMethodCall("reason", reason);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        long uptime = SystemClock.uptimeMillis();
        pm.wakeUp(uptime, reason.getValue(), TAG);
    }
}
