package com.garnelix.service.halmanager.gpio;

/** Enum defining GPIO Edge */
public enum GpioEdge {
    /** No edge */
    NONE(0),

    /** Rising edge */
    RISING(1),

    /** Falling edge */
    FALLING(2),

    /** Both edges */
    BOTH(3);

    /**
     * Integer code sent to IGPIO.setEdge; the package-private accessor keeps it inside this
     * package.
     */
    private final int mHalValue;

    GpioEdge(int halValue) {
        mHalValue = halValue;
    }

    int halValue() {
        return mHalValue;
    }
}
