package com.garnelix.service.halmanager.gpio;

/** Enum defining GPIO Direction */
public enum GpioDirection {
    /** Input */
    IN(0),

    /** Output initially high */
    OUT_INITIALLY_HIGH(1),

    /** Output initially low */
    OUT_INITIALLY_LOW(2);

    /**
     * Integer code sent to IGPIO.setDirection; the package-private accessor keeps it inside this
     * package.
     */
    private final int mHalValue;

    GpioDirection(int halValue) {
        mHalValue = halValue;
    }

    int halValue() {
        return mHalValue;
    }
}
