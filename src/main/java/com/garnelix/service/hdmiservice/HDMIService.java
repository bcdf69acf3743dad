/*
 * Runs the HDMI service. It exposes port status, listener registration and CEC and HDMI-IN control
 * over a binder interface. doCreate publishes the binders and builds the HDMI-OUT and HDMI-IN
 * observers, and doInit then connects the HAL manager and initialises the CEC controller and both
 * observers with it, so doCreate must run first. doStart begins observing ports, broadcasts,
 * housekeeping power events and displays, and doStop undoes this. Observer callbacks notify remote
 * listeners and analytics, and an HDMI-OUT change also switches HDMI-IN on or off. A resolution
 * change on a known display requests a reboot.
 */
package com.garnelix.service.hdmiservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.halmanager.hdmi.HDMIHalManager;
import com.garnelix.service.hdmiservice.analytics.HDMIAnalyticsManager;
import com.garnelix.service.hdmiservice.cec.CECController;
import com.garnelix.service.housekeepingservice.HouseKeepingListenerStub;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.models.housekeeping.PowerState;
import com.garnelix.service.models.housekeeping.SystemWakeUpReason;
import com.garnelix.service.utils.hdmi.HDMIUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HDMIService extends BaseService {
    private static final String TAG = "Logi_HDMIS";
    public static final String MODULE_TAG = TAG + "_";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * The fallback returned by getCecOffSecTimer when the property is unset or not positive: 20 *
     * 60 = 1200 seconds.
     */
    private static final int DEF_CEC_OFF_TIMER = 20 * 60; // default value - 20min (in sec)
    /**
     * Selects which listener callback notifyListener invokes. Any other value notifies nobody.
     */
    private static final int NOTIFY_HDMI_OUT = 0;
    private static final int NOTIFY_HDMI_IN = 1;

    /**
     * Maps display id to the real size recorded when the display was first seen. The size is not
     * refreshed on change, so later comparisons are against that first size. The synchronized
     * wrapper locks each individual call.
     */
    private final Map<Integer, Point> mDisplayHashMap = Collections.synchronizedMap(new HashMap<>());

    private Context mContext;
    /**
     * Main-looper handler shared with both observers.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ServiceListenersDelegate<IHDMIListener> mListenersDelegate = new ServiceListenersDelegate<>(TAG);
    /**
     * Observers report through these method references, which route into the synchronized update
     * methods below.
     */
    private final HDMIStatusUpdateListener mHdmiOutListener = this::updateHdmiOutStatus;
    private final HDMIStatusUpdateListener mHdmiInListener = this::updateHdmiInStatus;
    @Nullable
    private HDMIBroadcastReceiver mBroadcastReceiver;
    private final ServiceConfiguration mSrvCfg = HDMIServiceManager.getServiceConfiguration();
    private HDMIObserver mHdmiOutObs;
    private HDMIObserver mHdmiInObs;
    private HDMIOutConfigCheck mHdmiOutConfigCheck;
    private HDMIHalManager mHDMIHalManager;
    private HouseKeepingServiceManager mHkServiceMgr = new HouseKeepingServiceManager();
    private HouseKeepingListenerStub mHkServiceListener;

    private HDMIAnalyticsManager mAnalyticsManager;

    /**
     * Each call is traced and then forwarded to the service's private method of the same name,
     * which applies its own gating.
     */
    private final IHDMIService.Stub mBinder = new IHDMIService.Stub() {

        @Override
        public List<HDMIStatus> getHdmiOutStatus() {
            LOGGER.traceMethodCall();
            return HDMIService.this.getHdmiOutStatus();
        }

        @Override
        public List<HDMIStatus> getHdmiInStatus() {
            LOGGER.traceMethodCall();
            return HDMIService.this.getHdmiInStatus();
        }

        @Override
        public void registerListener(final IHDMIListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            HDMIService.this.registerListener(listener);
        }

        @Override
        public void unregisterListener(final IHDMIListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            HDMIService.this.unregisterListener(listener);
        }

        @Override
        public void sendCecOn(final int index) {
            LOGGER.traceMethodCall("index", index);
            HDMIService.this.sendCecOn(index);
        }

        @Override
        public void sendCecOff(final int index) {
            LOGGER.traceMethodCall("index", index);
            HDMIService.this.sendCecOff(index);
        }

        @Override
        public void setCecOffSecTimer(final int sec) {
            // Negative values are rejected here before tracing, and again in the service method.
            if (sec < 0) {
                Log.e(TAG, "setCecOffSecTimer: sec is negative");
                return;
            }
            LOGGER.traceMethodCall("sec", sec);
            HDMIService.this.setCecOffSecTimer(sec);
        }

        @Override
        public int getCecOffSecTimer() {
            LOGGER.traceMethodCall();
            return HDMIService.this.getCecOffSecTimer();
        }

        @Override
        public boolean isHdmiInEnabled() {
            LOGGER.traceMethodCall();
            return HDMIService.this.isHdmiInEnabled();
        }

        @Override
        public boolean setHdmiIn(boolean enable) {
            LOGGER.traceMethodCall();
            return HDMIService.this.setHdmiIn(enable);
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            // Every incoming transaction runs through the service watchdog's guarded runner rather
            // than straight into the stub's dispatcher.
            return HDMIService.this.getServiceWatchdog().runGuardedTransaction(getClass(), code, () ->
                    super.onTransact(code, data, reply, flags)
            );
        }

        @Override
        public void setCEC(boolean enabled) {
            LOGGER.traceMethodCall();
            HDMIService.this.setCEC(enabled);
        }

        @Override
        public boolean isCECEnabled() {
            LOGGER.traceMethodCall();
            return HDMIService.this.isCECEnabled();
        }
    };

    /**
     * Lets the CEC controller read HDMI-OUT status through the service's gated getter, so it gets
     * an empty list whenever that getter refuses.
     */
    private final CECController mCecController = new CECController() {
        @Override
        public List<HDMIStatus> getHdmiOutStatus() {
            return HDMIService.this.getHdmiOutStatus();
        }
    };

    @Override
    protected synchronized boolean doInit() {
        LOGGER.traceMethodCall();
        try {
            // The HAL manager is built only once, so a repeated init reuses it and only retries
            // connect and the later steps.
            if (mHDMIHalManager == null) {
                mHDMIHalManager = new HDMIHalManager();
            }
        } catch (Exception e) {
            Log.e(TAG, "Get HDMI HIDL service failed: " + e.toString());
            return false;
        }

        if (!mHDMIHalManager.connect()) {
            Log.e(TAG, "Can't connect to HDMI HAL on INIT!");
            return false;
        }

        // Each step needs the connected HAL manager, and the first failure aborts init with false,
        // leaving any later components uninitialised.
        if (!mCecController.init(mHDMIHalManager)) {
            Log.e(TAG, "Failed to init HDMI CEC");
            return false;
        }

        if (!mHdmiOutObs.init(mHDMIHalManager)) {
            Log.e(TAG, "Failed to init HDMI-OUT OBS");
            return false;
        }

        if (!mHdmiInObs.init(mHDMIHalManager)) {
            Log.e(TAG, "Failed to init HDMI-IN OBS");
            return false;
        }

        // Checks the configuration once against the status that the out-observer holds after init.
        mHdmiOutConfigCheck.checkConfiguration(mHdmiOutObs.getStatusList());
        return true;
    }

    /**
     * Keeps mDisplayHashMap in step with the displays and feeds analytics. Only displays already
     * in the map are checked for resolution changes.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(final int displayId) {
            Log.d(TAG, "onDisplayAdded " + displayId);
            DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager == null) {
                Log.e(TAG, "DisplayManager not found");
                return;
            }

            Display display = displayManager.getDisplay(displayId);
            if (display == null) {
                Log.e(TAG, "There is no valid display with the given id: " + displayId);
                return;
            }
            DisplayInfo info = new DisplayInfo(display);
            // Stores the size at add time, which becomes the baseline that onDisplayChanged
            // compares against.
            mDisplayHashMap.put(displayId, info.mRealSize);
            mAnalyticsManager.displayInfoAdded(display);
            mAnalyticsManager.displayResolutionAdded(info.mId, info.mRealSize);
        }

        @Override
        public void onDisplayRemoved(final int displayId) {
            Log.d(TAG, "onDisplayRemoved " + displayId);
            mDisplayHashMap.remove(displayId);
        }

        @Override
        public void onDisplayChanged(final int displayId) {
            Log.d(TAG, "onDisplayChanged " + displayId);
            // Displays never recorded, whether added before observing started or missed, are
            // ignored.
            if (!mDisplayHashMap.containsKey(displayId)) {
                return;
            }
            DisplayManager displayManager = getDisplayManager();
            if (displayManager == null) {
                Log.e(TAG, "DisplayManager not found");
                return;
            }
            Display newDisplay = displayManager.getDisplay(displayId);
            if (newDisplay == null) {
                Log.e(TAG, "There is no valid display with the given id: " + displayId);
                return;
            }
            mAnalyticsManager.displayInfoChanged(newDisplay);
            DisplayInfo newInfo = new DisplayInfo(newDisplay);
            Point oldSize = mDisplayHashMap.get(displayId);
            // Example: a display recorded at 1920x1080 that now reports 3840x2160 fails the
            // equality check, so a reboot is requested. Because the map is not updated, each
            // further change event sees the same difference again.
            if (oldSize != null && newInfo.checkForResolutionChange(oldSize)) {
                onRebootRequired(RebootReason.RESOLUTION_CHANGED, true, 0, 10000);
            }
        }
    };

    @Override
    protected synchronized boolean doStart() {
        LOGGER.traceMethodCall();
        // Observers start before the broadcast receiver, which is handed both observers and the
        // CEC controller. The result is true only if both housekeeping and display observing
        // start, and display observing is skipped when housekeeping fails.
        mHdmiOutObs.startObserving();
        mHdmiInObs.startObserving();
        mBroadcastReceiver.start(this, mHdmiOutObs, mHdmiInObs, mCecController);
        return startHkObserving()
                && startDisplayObserving();
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);
        // Pending delayed CEC messages, such as a scheduled CEC off, are dropped before anything
        // else is torn down.
        mCecController.removeAllMessages();
        mBroadcastReceiver.stop(this);
        mHdmiOutConfigCheck.hidePopup();
        mHdmiOutObs.stopObserving();
        mHdmiInObs.stopObserving();
        stopHkObserving();
        stopDisplayObserving();
    }

    @Override
    protected boolean shouldStop(boolean isFwUpdate) {
        // Reports false for a firmware-update stop and true otherwise.
        return !isFwUpdate;
    }

    @Override
    protected void doCreate() {
        LOGGER.traceMethodCall();
        mContext = this;
        mAnalyticsManager = new HDMIAnalyticsManager(getAnalyticsManager());
        ServiceManager.addService(IHDMIService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(IHDMIService.class, IBaseService.class), mBaseBinder);
        // The out-observer is assigned under the service lock. The QCOM or NXP variant is chosen
        // by ServiceConfiguration.isNxpDevKit.
        synchronized (this) {
            DisplayManager displayManager = getDisplayManager();
            mHdmiOutObs = ServiceConfiguration.isNxpDevKit()
                    ? new HDMIOutObserverNXP(mHdmiOutListener, displayManager, mHandler)
                    : new HDMIOutObserverQCOM(mHdmiOutListener, displayManager, mHandler);
        }
        mHdmiInObs = new HDMIInObserver(mHdmiInListener, getCameraManager(), mHandler, mAnalyticsManager);
        mBroadcastReceiver = new HDMIBroadcastReceiver();
        mHdmiOutConfigCheck = new HDMIOutConfigCheck(this);
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        LOGGER.traceMethodCall();
        // Returns the base binder only when the intent action equals the IBaseService class name.
        // Every other action gets the HDMI binder.
        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
    }

    private synchronized void updateHdmiOutStatus(final List<HDMIStatus> statusList) {
        Log.v(TAG, "updateHdmiOutStatus: " + statusList);
        notifyListener(NOTIFY_HDMI_OUT, statusList);
        // The order is listeners, analytics, configuration check, then HDMI-IN switching. All of
        // it runs under the service lock.
        mAnalyticsManager.updateHdmiOutStatus(statusList);
        mHdmiOutConfigCheck.checkConfiguration(statusList);

        // HDMI-IN is enabled only while at least one HDMI-OUT is connected
        setHdmiIn(statusList.stream().anyMatch(HDMIStatus::isConnected));
    }

    private synchronized void updateHdmiInStatus(final List<HDMIStatus> statusList) {
        Log.v(TAG, "updateHdmiInStatus: " + statusList);
        notifyListener(NOTIFY_HDMI_IN, statusList);
        mAnalyticsManager.updateHdmiInStatus(statusList);
        // Any HDMI-IN change triggers CEC on to every connected device, whether the input was
        // plugged or unplugged.
        mCecController.sendCecOnToAllConnectedDevices();
    }

    private List<HDMIStatus> getHdmiOutStatus() {
        // When the feature API check refuses, callers get an empty list instead of the observer's
        // list.
        if (!canInvokeFeatureApi(false, TAG)) {
            return Collections.emptyList();
        }
        return mHdmiOutObs.getStatusList();
    }

    private List<HDMIStatus> getHdmiInStatus() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return Collections.emptyList();
        }
        return mHdmiInObs.getStatusList();
    }

    private synchronized int getHdmiOutPluggedNumber() {
        return HDMIUtils.getHdmiPluggedNumber(mHdmiOutObs.getStatusList());
    }

    private void registerListener(final IHDMIListener listener) {
        // Registration uses the stricter variant of the feature check, with true, while status and
        // CEC calls pass false.
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }
        mListenersDelegate.registerListener(listener);
    }

    private void unregisterListener(final IHDMIListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }
        mListenersDelegate.unregisterListener(listener);
    }

    private synchronized void notifyListener(final int notifyType, final List<HDMIStatus> statusList) {
        // Each registered listener receives the same list object for the selected notify type.
        mListenersDelegate.notifyListeners(listener -> {
            if (notifyType == NOTIFY_HDMI_OUT) {
                listener.onHdmiOutChanged(statusList);
            } else if (notifyType == NOTIFY_HDMI_IN) {
                listener.onHdmiInChanged(statusList);
            }
        });
    }

    private synchronized void sendCecOn(final int index) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }
        // The command goes to the controller first, then the same index is recorded in analytics.
        mCecController.sendCecOn(index);
        mAnalyticsManager.sendCecOn(index);
    }

    private synchronized void sendCecOff(final int index) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }
        mCecController.sendCecOff(index);
        mAnalyticsManager.sendCecOff(index);
    }

    private synchronized void setCEC(boolean enabled) {
        mCecController.setCEC(enabled);
    }

    private synchronized boolean isCECEnabled() {
        return mCecController.isCECEnabled();
    }

    private synchronized void setCecOffSecTimer(final int sec) {
        if (sec < 0) {
            Log.e(TAG, "setCecOffSecTimer: negative time: " + sec);
            return;
        }
        // The value is stored as the cec-off-timer property. Zero passes this check, but
        // getCecOffSecTimer reads any value of zero or less back as the 1200 second default.
        mSrvCfg.setPropertyInt("cec-off-timer", sec);
        mAnalyticsManager.setCecOffTimer(sec);
    }

    private synchronized int getCecOffSecTimer() {
        // Example: an unset property or a stored 0 yields 1200, while a stored 300 yields 300.
        int cecTimer = mSrvCfg.getPropertyInt("cec-off-timer", DEF_CEC_OFF_TIMER);
        if (cecTimer <= 0) {
            Log.e(TAG, "getCecOffSecTimer: time got from property is not valid: " + cecTimer);
            return DEF_CEC_OFF_TIMER;
        }
        return cecTimer;
    }

    private synchronized boolean isHdmiInEnabled() {
        // Before doInit creates the HAL manager, both HDMI-IN calls report false.
        if (mHDMIHalManager == null) {
            Log.e(TAG, "Failed to get HDMI HIDL SRV");
            return false;
        }
        return mHDMIHalManager.isHdmiInEnabled();
    }

    private synchronized boolean setHdmiIn(boolean enable) {
        if (mHDMIHalManager == null) {
            Log.e(TAG, "Failed to get HDMI HIDL SRV");
            return false;
        }
        return mHDMIHalManager.setHdmiIn(enable);
    }

    private boolean startHkObserving() {
        if (!mHkServiceMgr.bind()) {
            return false;
        }
        // The listener is created and registered only once. A later call after a successful bind
        // returns true without registering again.
        if (mHkServiceListener != null) {
            return true;
        }

        mHkServiceListener = new HouseKeepingListenerStub() {
            @Override
            public void onPowerStateChanged(PowerState state) {
                LOGGER.traceMethodCall("state", state);
                // Every power-state change cancels pending CEC messages, so leaving standby before
                // the timer expires cancels the scheduled CEC off.
                mCecController.removeAllMessages();
                if (state == PowerState.Standby) {
                    int sec = getCecOffSecTimer();
                    Log.d(TAG, "Send CEC off after " + sec + "sec later");
                    // The delay is the configured timer in seconds, for example 1200 by default.
                    mCecController.sendCecOffToAllConnectedDevicesDelayed(sec);
                }
            }

            @Override
            public void onTapPirStateChanged(final boolean state) {
                LOGGER.traceMethodCall("state", state);
                mCecController.sendCecOnToAllConnectedDevices();
            }

            @Override
            public void onSystemWakeUp(SystemWakeUpReason reason) {
                LOGGER.traceMethodCall();
                mCecController.sendCecOnToAllConnectedDevices();
            }
        };
        mHkServiceMgr.registerListener(mHkServiceListener);
        return true;
    }

    private void stopHkObserving() {
        if (mHkServiceListener != null) {
            mHkServiceMgr.unregisterListener(mHkServiceListener);
            mHkServiceListener = null;
        }
        // The listener is unregistered before unbinding and cleared, so the next startHkObserving
        // registers a fresh one.
        mHkServiceMgr.unbind();
    }

    private boolean startDisplayObserving() {
        if (mContext == null) {
            return false;
        }
        DisplayManager displayManager = getDisplayManager();
        if (displayManager == null) {
            return false;
        }
        // The listener is registered before the current displays are snapshot, so a display added
        // in between is still caught. A duplicate put simply overwrites the same id. A null
        // handler delivers callbacks on the calling thread's looper.
        displayManager.registerDisplayListener(mDisplayListener, null);
        Display[] displays = displayManager.getDisplays();
        for (Display display : displays) {
            DisplayInfo info = new DisplayInfo(display);
            mDisplayHashMap.put(info.mId, info.mRealSize);
            mAnalyticsManager.displayInfoAdded(display);
            mAnalyticsManager.displayResolutionAdded(info.mId, info.mRealSize);
        }
        return true;
    }

    private void stopDisplayObserving() {
        DisplayManager displayManager = getDisplayManager();
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(mDisplayListener);
        }
    }

    /**
     * Snapshot of one display's id and real size taken at construction.
     */
    private class DisplayInfo {
        private final int mId;
        private final Point mRealSize;

        private DisplayInfo(@NonNull final Display display) {
            mId = display.getDisplayId();
            mRealSize = new Point();

            display.getRealSize(mRealSize);
        }

        /**
         * Compares the snapshot with the stored size. On a difference it records the old size in
         * analytics and returns true. Example: 1280x720 against stored 1280x720 returns false.
         */
        private boolean checkForResolutionChange(@NonNull final Point oldSize) {
            Log.d(TAG, "checkForResolutionChanged");
            if (!mRealSize.equals(oldSize.x, oldSize.y)) {
                Log.d(TAG, "Resolution changed from " + oldSize + " to " + mRealSize);
                mAnalyticsManager.displayResolutionChanged(mId, oldSize);
                return true;
            }
            return false;
        }
    }

    @Nullable
    private DisplayManager getDisplayManager() {
        Object displayManager = getSystemService(Context.DISPLAY_SERVICE);
        // Returns null when the system service is missing or of another type.
        return displayManager instanceof DisplayManager ? (DisplayManager) displayManager : null;
    }

    @Nullable
    private CameraManager getCameraManager() {
        Object cameraManager = getSystemService(Context.CAMERA_SERVICE);
        return cameraManager instanceof CameraManager ? (CameraManager) cameraManager : null;
    }
}
