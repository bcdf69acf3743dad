/*
 * Contract implemented by CECController for CEC on/off commands to HDMI outputs, by index or to
 * all of them, plus a delayed off and an enable switch.
 */
package com.garnelix.service.hdmiservice.cec;

import com.garnelix.service.halmanager.hdmi.HDMIHalManager;

public interface ICECController {
    boolean init(HDMIHalManager hdmiHalManager);
    void sendCecOn(int index);
    void sendCecOnToAllConnectedDevices();
    void sendCecOff(int index);
    void sendCecOffToAllConnectedDevices();
    void sendCecOffToAllConnectedDevicesDelayed(int sec);
    void setCEC(boolean enabled);
    boolean isCECEnabled();
    void removeAllMessages();
}
