/*
 * Keeps the device state's display list in step with the attached displays. Platform display
 * events and the HDMI manager's output-change callback each trigger a fresh scan through
 * DisplaysProvider on mHandler. The new snapshot is compared with the previous one, and the device
 * info is updated and listeners are notified only when the two differ. start installs both hooks
 * and stop removes them.
 */
package com.garnelix.service.config.manager.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.hdmi.InternalHDMIManager;

import java.util.ArrayList;
import java.util.Objects;

@SuppressLint("NewApi")
public class InternalDisplayManager extends BaseInternalSourcedManager<Context> {

    private static String TAG = "Logi_CfgIDsplM";

    @NonNull
    private DeviceInfoManager mDeviceInfoManager;

    @NonNull
    private final InternalHDMIManager mHhdmiManager;

    /**
     * Holds the last published snapshot. It is read and replaced only inside tasks posted to
     * mHandler, so comparisons and updates happen in the order they were posted.
     */
    @NonNull
    private ConnectedDisplays connectedDisplays = new ConnectedDisplays();

    @NonNull
    private final DisplaysProvider mDisplaysProvider;

    @NonNull
    private final AndroidDisplayManager mDisplayManager;

    public InternalDisplayManager(@NonNull Handler handler,
                                  @NonNull DeviceInfoManager deviceInfoManager,
                                  IDeviceListener deviceListener,
                                  @NonNull InternalHDMIManager hdmiManager,
                                  DisplaysProvider displaysProvider,
                                  AndroidDisplayManager displayManager) {
        super(handler, deviceInfoManager, deviceListener);
        mDeviceInfoManager = deviceInfoManager;
        mHhdmiManager = hdmiManager;
        mDisplaysProvider = displaysProvider;
        mDisplayManager = displayManager;
    }

    /**
     * Every callback ignores the display id and rescans all displays, so any add, remove or change
     * leads to one full comparison.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.v(TAG, "onDisplayAdded " + displayId);
            collectInfo();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.v(TAG, "onDisplayRemoved " + displayId);
            collectInfo();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.v(TAG, "onDisplayChanged " + displayId);
            collectInfo();
        }
    };

    @Override
    public void start(@NonNull Context context) {
        super.start(context);
        mHhdmiManager.setOnHdmiOutChanged(this::collectInfo);
        mDisplayManager.registerDisplayListener(mDisplayListener);
        // The reset and the first scan are posted to the same handler, so the first scan always
        // compares against an empty snapshot. When no displays qualify, the two snapshots are
        // equal and nothing is sent.
        resetConnectedDisplays();
        collectInfo();

    }

    private void resetConnectedDisplays() {
        mHandler.post(() -> {
            connectedDisplays = new ConnectedDisplays();
        });
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop");
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        mHhdmiManager.setOnHdmiOutChanged(null);
        super.stop();
    }

    private void collectInfo() {
        mHandler.post(() -> {
            final ConnectedDisplays newConnectedDisplays = mDisplaysProvider.collectConnectedDisplays();
            // The comparison must run before the field is replaced. If these two steps were
            // swapped, the snapshot would always be compared with itself and no notification would
            // ever be sent.
            notifyIfDeviceChanged(newConnectedDisplays);
            connectedDisplays = newConnectedDisplays;
        });
    }

    private void notifyIfDeviceChanged(ConnectedDisplays newConnectedDisplays) {
        if (!Objects.equals(connectedDisplays, newConnectedDisplays)) {
            Log.i(TAG, "Connected displays changed: " + newConnectedDisplays);
            DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();
            /* Set the displays only if they have actually changed */
            if (!Objects.equals(connectedDisplays.getDisplays(), newConnectedDisplays.getDisplays())) {
                // The list is copied from a HashSet, so its order follows hash iteration and can
                // differ between two scans of the same displays.
                stateBuilder.setDisplays(new ArrayList<>(newConnectedDisplays.getDisplays()));
            }
            updateDeviceAndNotify(stateBuilder);
        }
    }
}
