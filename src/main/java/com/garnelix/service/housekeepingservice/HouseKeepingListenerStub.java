/*
 * Gives every IHouseKeepingListener callback an empty body, so a subclass can extend this class
 * and override only the events it needs.
 */
package com.garnelix.service.housekeepingservice;

import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.housekeeping.PowerState;
import com.garnelix.service.models.housekeeping.SystemWakeUpReason;

/**
 * Because it extends IHouseKeepingListener.Stub, an instance is a Binder object that can be handed
 * directly to registerListener and receive callbacks from another process.
 */
public class HouseKeepingListenerStub extends IHouseKeepingListener.Stub {


    @Override
    public void onPowerStateChanged(PowerState state) {
        // Default implementation
    }

    @Override
    public void onTapConnectionChanged(boolean connected) {
        // Default implementation
    }

    @Override
    public void onTapPirStateChanged(boolean state) {
        // Default implementation
    }

    @Override
    public void onSystemWakeUp(SystemWakeUpReason reason) {
        // Default implementation
    }

    @Override
    public void onOqcOobToolTriggered(boolean on) {
        // Default implementation
    }

    @Override
    public void onMeetingStateChanged(MeetingState state) {
        // Default implementation
    }

}
