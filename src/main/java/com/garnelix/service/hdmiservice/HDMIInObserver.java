/*
 * Tracks whether the single HDMI1-IN port has a signal and reports it, with camera id 1 as its
 * system id, to the status listener. init keeps the HAL manager for the first status read.
 * startObserving pushes that status, then follows kernel uevents whose SIGNAL is "on" or "off". It
 * also watches camera 1 becoming unavailable or available again, and treats this as the start and
 * end of a sharing session timed for analytics. A session starts only while port 0 is connected
 * and ends once, on the camera callback or an "off" uevent, whichever comes first.
 */
package com.garnelix.service.hdmiservice;

import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UEventObserver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.halmanager.hdmi.HDMIHalManager;
import com.garnelix.service.halmanager.hdmi.HdmiPort;
import com.garnelix.service.halmanager.hdmi.HdmiType;
import com.garnelix.service.hdmiservice.analytics.HDMIAnalyticsManager;
import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class HDMIInObserver extends HDMIObserver {

    private static final String TAG = "Logi_HDMIS_" + HDMIInObserver.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Appended to DEVPATH= so only uevents from this device path reach mHdmiInObs.
     */
    private static final String HDMI1_UDEV = "/devices/platform/soc/88c000.i2c/i2c-1/1-0056";
    /**
     * Used both as the system id in every status and, as the string "1", to filter camera
     * callbacks.
     */
    private static final int HDMI1_CAMERA_ID = 1;
    private static final String ON = "on";
    private static final String OFF = "off";

    private final HDMIUEventObserver mHdmiInObs = new HDMIUEventObserver();

    private final HDMIAnalyticsManager mAnalyticsManager;
    private final AtomicBoolean mIsSharing = new AtomicBoolean();
    /**
     * Holds the elapsedRealtime of the session start, or -1 when no session is being timed.
     */
    private final AtomicLong mStartSharingTime = new AtomicLong(-1);

    private class HDMIUEventObserver extends UEventObserver {

        @Override
        public void onUEvent(UEvent event) {
            LOGGER.traceMethodCall("event", event);

            String status = event.get("SIGNAL");
            if (ServiceUtils.isStringEmpty(status)) {
                Log.w(TAG, "Ignoring UEvent. Missing SIGNAL");
                return;
            }

            if (!(status.equals(ON) || status.equals(OFF))) {
                Log.w(TAG, "Ignoring UEvent. Unexpected status: " + status);
                return;
            }

            // Closing the session before reporting the disconnect means the analytics duration
            // ends at the unplug.
            if (status.equals(OFF)) {
                onSharingStop();
            }

            updateStatusAndNotify(0, status.equals(ON));
        }
    }

    //####################################################################################
    // HDMI sharing analytics
    //####################################################################################

    @Nullable
    private final CameraManager mCameraManager;

    @NonNull
    private final Handler mHandler;

    /**
     * Camera callbacks run on mHandler, and only camera id "1" is acted on.
     */
    private final CameraManager.AvailabilityCallback mCameraManagerListener = new CameraManager.AvailabilityCallback() {

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            LOGGER.traceMethodCall("cameraId", cameraId);
            if (!String.valueOf(HDMI1_CAMERA_ID).equals(cameraId)) return;
            onSharingStop();
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            LOGGER.traceMethodCall("cameraId", cameraId);
            if (!String.valueOf(HDMI1_CAMERA_ID).equals(cameraId)) return;
            // A camera becomes unavailable when a client opens it, which is taken here as the
            // start of sharing.
            onSharingStart();
        }
    };

    private final AtomicReference<HDMIHalManager> mHdmiHalManagerReference = new AtomicReference<>();

    HDMIInObserver(final HDMIStatusUpdateListener listener,
                   @Nullable final CameraManager cameraManager,
                   @NonNull final Handler handler,
                   @NonNull final HDMIAnalyticsManager analyticsManager) {

        super(listener);

        mCameraManager = cameraManager;
        mHandler = handler;
        mAnalyticsManager = analyticsManager;
    }

    @Override
    public boolean init(@Nullable final HDMIHalManager hdmiManager) {
        // On these boards init succeeds without storing the HAL, so isConnected reports false and
        // the first status sent is disconnected.
        if (ServiceConfiguration.isNxpDevKit() || ServiceConfiguration.isQcEVB()) return true;

        if (!isAvailable(hdmiManager)) {
            Log.e(TAG, "HDMI1-IN port doesn't exist");
            return false;
        }

        mHdmiHalManagerReference.set(hdmiManager);
        return true;
    }

    @Override
    public synchronized void startObserving() {
        LOGGER.traceMethodCall();
        /*
         * Using DEVPATH= explicitly restricts the udev events we receive to the HDMI1-IN device.
         */
        updateStatusAndNotify(0, isConnected());
        // The current state is sent before events are followed, so the listener has a status even
        // if no uevent arrives.
        mHdmiInObs.startObserving(DEV_PATH + HDMI1_UDEV);
        registerCameraManagerListener();
    }

    @Override
    @SuppressWarnings("SameParameterValue")
    public void updateStatusAndNotify(final int index, final boolean connected) {
        LOGGER.traceMethodCall("index", index, "connected", connected);

        // Puts the new status into the shared map, then returns a snapshot copy of all statuses
        // for the listener.
        List<HDMIStatus> statusList =
                updateStatusMap(statusMap -> statusMap.put(index,
                        new HDMIStatus.Builder()
                                .setIndex(index)
                                .setConnected(connected)
                                .setSystemId(HDMI1_CAMERA_ID)
                                .build()));
        mListener.onStatusUpdated(statusList);
    }

    @Override
    public synchronized void stopObserving() {
        LOGGER.traceMethodCall();
        // Unregisters in the reverse order of startObserving.
        unregisterCameraManagerListener();
        mHdmiInObs.stopObserving();
    }

    private boolean isAvailable(final HDMIHalManager hdmiHidlSrv) {
        if (hdmiHidlSrv == null) return false;

        return hdmiHidlSrv.isPortAvailable(HdmiPort.HDMI1, HdmiType.IN);
    }

    /**
     * This method must only be used if the HAL is being used.
     *
     * @return Whether HDMI1-IN is plugged.
     */
    private boolean isConnected() {
        final HDMIHalManager hdmiHalManager = mHdmiHalManagerReference.get();
        // Null when init took the board shortcut or was not called.
        if (hdmiHalManager == null) return false;

        return hdmiHalManager.isConnected(HdmiPort.HDMI1, HdmiType.IN);
    }

    private synchronized void registerCameraManagerListener() {
        if (mCameraManager == null) {
            return;
        }
        mCameraManager.registerAvailabilityCallback(mCameraManagerListener, mHandler);
    }

    private synchronized void unregisterCameraManagerListener() {
        if (mCameraManager == null) {
            return;
        }
        mCameraManager.unregisterAvailabilityCallback(mCameraManagerListener);
    }

    private void onSharingStart() {
        HDMIStatus hdmiStatus = getStatusMap().get(0);
        // Reads a copy of the map; with no entry for index 0, or a disconnected one, no session
        // starts.
        if (hdmiStatus == null || !hdmiStatus.isConnected()) return;

        mAnalyticsManager.startSharing();
        mIsSharing.set(true);

        mStartSharingTime.set(SystemClock.elapsedRealtime());
    }

    private void onSharingStop() {
        // getAndSet lets only one of the two stop paths (camera available or "off" uevent) record
        // a session; for example, a start at 10000 ms and a stop at 25000 ms reports 15000 ms.
        if (!mIsSharing.getAndSet(false)) return;
        // Guards against a session flag that was set without a valid start time.
        if (mStartSharingTime.get() <= 0) return;

        long sharingTime = SystemClock.elapsedRealtime() - mStartSharingTime.getAndSet(-1);
        mAnalyticsManager.stopSharing(sharingTime);
    }

}
