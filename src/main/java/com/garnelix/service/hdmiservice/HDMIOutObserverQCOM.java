/*
 * Tracks the connection state of two HDMI output ports, with hotplug changes arriving as kernel
 * uevents. init accepts a HAL manager only if it reports both HDMI1 and HDMI2 as available output
 * ports, and stores it for later queries. startObserving first seeds slots 0 and 1 from the HAL
 * and publishes the list. It then attaches one uevent observer per device path and the base
 * class's display listener. stopObserving detaches them in reverse order, and each accepted uevent
 * becomes a plugged or unplugged flag for one slot.
 */
package com.garnelix.service.hdmiservice;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.UEventObserver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.halmanager.hdmi.HDMIHalManager;
import com.garnelix.service.halmanager.hdmi.HdmiPort;
import com.garnelix.service.halmanager.hdmi.HdmiType;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.atomic.AtomicReference;

public class HDMIOutObserverQCOM extends HDMIOutObserver {
    private static final String TAG = "Logi_HDMIS_" + HDMIOutObserverQCOM.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    private static final String HDMI1_UDEV = "/devices/platform/soc/a98000.i2c/i2c-3/3-0039";
    private static final String HDMI2_UDEV = "/devices/platform/soc/a8c000.i2c/i2c-2/2-003b";

    private static final String PLUGGED = "plugged";
    private static final String UNPLUGGED = "unplugged";

    /**
     * Both observers run the same handler. The slot that gets updated comes from the key inside
     * the event, not from which device path matched.
     */
    private final HDMIUEventObserver mHdmi1OutObs = new HDMIUEventObserver();
    private final HDMIUEventObserver mHdmi2OutObs = new HDMIUEventObserver();
    /**
     * Set only after init passes every check. Until then isConnected reports false for every port.
     */
    private final AtomicReference<HDMIHalManager> mHdmiHalManagerReference = new AtomicReference<>();

    HDMIOutObserverQCOM(final HDMIStatusUpdateListener listener, @Nullable final DisplayManager displayManager, @NonNull final Handler handler) {
        super(listener, displayManager, handler);
    }

    @Override
    public boolean init(@Nullable final HDMIHalManager hdmiHalManager) {
        if (hdmiHalManager == null) {
            Log.e(TAG, "QCOM HDMI-OUT observer init failed: hdmiHidlSrv=null");
            return false;
        }
        if (!isAvailable(hdmiHalManager, HdmiPort.HDMI1)) {
            Log.e(TAG, "HDMI1-OUT port doesn't exist");
            return false;
        }
        if (!isAvailable(hdmiHalManager, HdmiPort.HDMI2)) {
            Log.e(TAG, "HDMI2-OUT port doesn't exist");
            return false;
        }
        mHdmiHalManagerReference.set(hdmiHalManager);
        return true;
    }

    @Override
    public synchronized void startObserving() {
        Log.d(TAG, "startObserving");
        // Slot 0 holds HDMI1 and slot 1 holds HDMI2. These are the same indices onUEvent derives
        // from the DSI0 and DSI1 keys, so seeded and event-driven values land in the same slots.
        updateStatus(0, isConnected(HdmiPort.HDMI1));
        updateStatus(1, isConnected(HdmiPort.HDMI2));
        notifyStatus(getStatusList());

        // The current state is read and published before uevent observing begins. Later events
        // therefore overwrite the seeded values.
        mHdmi1OutObs.startObserving("DEVPATH=" + HDMI1_UDEV);
        mHdmi2OutObs.startObserving("DEVPATH=" + HDMI2_UDEV);

        registerDisplayManagerListener();
    }

    @Override
    public synchronized void stopObserving() {
        unregisterDisplayManagerListener();
        mHdmi1OutObs.stopObserving();
        mHdmi2OutObs.stopObserving();
    }

    private boolean isAvailable(HDMIHalManager hdmiHidlSrv, HdmiPort port) {
        if (hdmiHidlSrv == null) {
            return false;
        }
        return hdmiHidlSrv.isPortAvailable(port, HdmiType.OUT);
    }

    private boolean isConnected(HdmiPort port) {
        HDMIHalManager hdmiHalManager = mHdmiHalManagerReference.get();
        if (hdmiHalManager == null) {
            return false;
        }
        return hdmiHalManager.isConnected(port, HdmiType.OUT);
    }

    private class HDMIUEventObserver extends UEventObserver {

        @Override
        public void onUEvent(UEvent event) {
            LOGGER.traceMethodCall("event", event);
            int index = 0;
            // DSI0 is checked first, so an event carrying both keys updates only slot 0. An event
            // with neither key is dropped without logging. Example: an event with DSI1=plugged and
            // no DSI0 gives index 1, connected true.
            String status = event.get("DSI0");
            if (status == null) {
                status = event.get("DSI1");
                if (status == null) {
                    return;
                } else {
                    index = 1;
                }
            }
            // Any other value is logged and ignored, leaving the slot unchanged.
            if (status.equals(PLUGGED) || status.equals(UNPLUGGED)) {
                updateStatusAndNotify(index, status.equals(PLUGGED));
            } else {
                Log.w(TAG, "Ignoring UEvent. Unexpected status: " + status);
            }
        }
    }
}
