/*
 * Keeps the connected flag of each HDMI output index together with the id of the Android display
 * that index maps to, and reports every change to the listener. A plug change goes through
 * updateStatus, and any display being added, removed or changed goes through renovateDisplayIds.
 * Both paths hold mStatusUpdateLock while they rewrite the shared map and recompute every system
 * id from the current DisplayManager displays, then hand a snapshot list to the listener.
 * Subclasses decide how plug events arrive and must register and unregister the display listener
 * themselves.
 */
package com.garnelix.service.hdmiservice;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base class used to observe HDMI1-OUT and HDMI2-OUT pins.
 */
public abstract class HDMIOutObserver extends HDMIObserver {

    private static final String TAG = "Logi_HDMIS_" + HDMIOutObserver.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Displays whose unique id contains this text are never mapped to an output.
     */
    private static final String VIRTUAL = "virtual";

    /**
     * Serialises the plug path and the display path so a snapshot never mixes an old system id
     * with a new connected flag.
     */
    private final Object mStatusUpdateLock = new Object();
    @NonNull
    private final DisplayManager.DisplayListener mDisplayManagerListener =
            new DisplayManager.DisplayListener() {

                @Override
                public void onDisplayAdded(int displayId) {
                    LOGGER.traceMethodCall("displayId", displayId);
                    renovateDisplayIdsAndNotify();
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    LOGGER.traceMethodCall("displayId", displayId);
                    renovateDisplayIdsAndNotify();
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    LOGGER.traceMethodCall("displayId", displayId);
                    renovateDisplayIdsAndNotify();
                }
            };

    @Nullable
    private final DisplayManager mDisplayManager;

    @NonNull
    private final Handler mHandler;

    HDMIOutObserver(final HDMIStatusUpdateListener listener,
                    @Nullable final DisplayManager displayManager,
                    @NonNull final Handler handler) {

        super(listener);
        mDisplayManager = displayManager;
        mHandler = handler;
    }

    @Override
    public void updateStatusAndNotify(final int index, final boolean connected) {
        List<HDMIStatus> statusList = updateStatus(index, connected);
        notifyStatus(statusList);
    }

    private void renovateDisplayIdsAndNotify() {
        List<HDMIStatus> statusList = renovateDisplayIds();
        notifyStatus(statusList);
    }

    @NonNull
    protected List<HDMIStatus> updateStatus(final int index, final boolean connected) {
        LOGGER.traceMethodCall("index", index, "connected", connected);

        // the lock keeps the status update and the display id renovation together
        synchronized (mStatusUpdateLock) {
            // The consumer edits the concurrent map in place; the returned list is a copy taken
            // after the edit.
            return updateStatusMap(statusMap -> {
                statusMap.put(index,
                        new HDMIStatus.Builder()
                                .setIndex(index)
                                .setConnected(connected)
                                .build());
                // every status change recomputes the system ids of all displays
                renovateDisplayIds(statusMap);
            });
        }
    }

    protected void notifyStatus(@NonNull List<HDMIStatus> statusList) {
        LOGGER.traceMethodCall();
        mListener.onStatusUpdated(statusList);
    }

    //####################################################################################
    // Display manager
    //####################################################################################

    @NonNull
    private List<HDMIStatus> renovateDisplayIds() {
        synchronized (mStatusUpdateLock) {
            return updateStatusMap(this::renovateDisplayIds);
        }
    }

    /**
     * Recomputes the system display id of every status in the given map.
     */
    private void renovateDisplayIds(Map<Integer, HDMIStatus> statusMap) {
        // Only existing keys are replaced, which the iterator of the concurrent map allows during
        // iteration.
        for (int idx : statusMap.keySet()) {
            HDMIStatus status = statusMap.get(idx);
            if (status == null) {
                continue;
            }

            // Each status is rebuilt from its index and connected flag, so any other field set
            // earlier is not carried over.
            statusMap.put(idx,
                    new HDMIStatus.Builder()
                            .setIndex(idx)
                            .setConnected(status.isConnected())
                            .setSystemId(getDisplayId(idx))
                            .build());
        }
    }

    private int getDisplayId(final int index) {
        if (mDisplayManager == null) {
            Log.w(TAG, "DisplayManager is null. Cannot find displayId for HDMI_OUT " + index);
            return -1;
        }

        Display[] displays = mDisplayManager.getDisplays();
        if (displays.length == 0) {
            Log.w(TAG, "DisplayManager.getDisplays() is empty. Cannot find displayId for HDMI_OUT " + index);
            return -1;
        }

        // HDMI_OUT 0 maps to the default display, any other output to a non-default one;
        // virtual displays are ignored
        Display[] filteredDisplays =
                Arrays.stream(displays)
                        .filter(display -> !isDisplayVirtual(display) && index == 0 == (display.getDisplayId() == Display.DEFAULT_DISPLAY))
                        .toArray(Display[]::new);

        // Zero matches or several matches, for example two non-default physical displays, both
        // yield -1.
        if (filteredDisplays.length == 1) {
            return filteredDisplays[0].getDisplayId();
        }

        // if something went wrong we should return an unknown state
        Log.w(TAG, "Could not find/filter displayId for HDMI_OUT " + index);

        return -1;
    }

    private static boolean isDisplayVirtual(Display display) {
        return display.getUniqueId().contains(VIRTUAL);
    }

    protected void registerDisplayManagerListener() {

        if (mDisplayManager == null) {
            return;
        }

        // Display callbacks are delivered on mHandler.
        mDisplayManager.registerDisplayListener(mDisplayManagerListener, mHandler);
    }

    protected void unregisterDisplayManagerListener() {

        if (mDisplayManager == null) {
            return;
        }

        mDisplayManager.unregisterDisplayListener(mDisplayManagerListener);
    }

}
