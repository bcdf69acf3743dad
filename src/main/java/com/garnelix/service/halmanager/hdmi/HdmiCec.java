package com.garnelix.service.halmanager.hdmi;

/** Enum defining HDMI CEC Commands */
public enum HdmiCec {
    /** ON Value in the HAL Levels */
    ON(0),

    /** OFF Value in the HAL Levels */
    OFF(1);

    /**
     * Code passed to IHDMI.sendCEC and isCecAvailable; ON maps to 0.
     */
    private int mHalValue;

    HdmiCec(int halValue) {
        mHalValue = halValue;
    }

    int halValue() {
        return mHalValue;
    }
}
