/*
 * Maps each HDMI port to the integer that HDMIHalManager passes to the HAL for it.
 */
package com.garnelix.service.halmanager.hdmi;

/** Enum defining HDMI Ports */
public enum HdmiPort {
    HDMI1(0),
    HDMI2(1);

    private int mHalValue;

    HdmiPort(int value) {
        mHalValue = value;
    }

    int halValue() {
        return mHalValue;
    }
}
