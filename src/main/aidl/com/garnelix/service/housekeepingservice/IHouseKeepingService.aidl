package com.garnelix.service.housekeepingservice;

import com.garnelix.service.housekeepingservice.IHouseKeepingListener;
import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.housekeeping.PowerState;

interface IHouseKeepingService {
    PowerState getPowerState();
    boolean isTapAvailable();
    String getSerialNumber();
    boolean getTapPirState();
    void setPirWakeUp(boolean enabled);
    boolean getPirWakeUp();
    MeetingState getMeetingState();
    void registerListener(IHouseKeepingListener listener);
    void unregisterListener(IHouseKeepingListener listener);
}
