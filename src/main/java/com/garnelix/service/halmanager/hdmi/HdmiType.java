/*
 * Maps IN and OUT to the integers HDMIHalManager sends with isPortAvailable and isConnected.
 */
package com.garnelix.service.halmanager.hdmi;

/** Enum defining HDMI Type */
public enum HdmiType {
    IN(0),
    OUT(1);

    private int mHalValue;

    HdmiType(int halValue) {
        mHalValue = halValue;
    }

    int halValue() {
        return mHalValue;
    }
}
