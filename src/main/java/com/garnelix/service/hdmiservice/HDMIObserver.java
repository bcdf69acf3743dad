package com.garnelix.service.hdmiservice;

import androidx.annotation.Nullable;

import com.garnelix.service.halmanager.hdmi.HDMIHalManager;
import com.garnelix.service.models.hdmi.HDMIStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public abstract class HDMIObserver {

    protected static final String DEV_PATH = "DEVPATH=";

    protected final Map<Integer, HDMIStatus> mStatusMapReference = new ConcurrentHashMap<>(2);
    protected final HDMIStatusUpdateListener mListener;

    HDMIObserver(final HDMIStatusUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Start the observer and listen for events.
     */
    public abstract void startObserving();

    /**
     * Initialize the observer.
     *
     * @param hdmiManager The hdmi manager.
     * @return Whether it was successful.
     */
    public abstract boolean init(@Nullable HDMIHalManager hdmiManager);

    /**
     * Callback to update the status of a HDMI port.
     *
     * @param index     The HDMI port index.
     * @param connected The connected status.
     */
    public abstract void updateStatusAndNotify(int index, boolean connected);

    /**
     * Stop the observer and remove any listeners.
     */
    public abstract void stopObserving();

    /**
     * @return A snapshot list of the current HDMI statuses.
     */
    List<HDMIStatus> getStatusList() {
        return new ArrayList<>(getStatusMap().values());
    }

    protected Map<Integer, HDMIStatus> getStatusMap() {
        return new HashMap<>(mStatusMapReference);
    }

    protected List<HDMIStatus> updateStatusMap(Consumer<Map<Integer, HDMIStatus>> updateTask) {
        updateTask.accept(mStatusMapReference);
        return getStatusList();
    }
}
