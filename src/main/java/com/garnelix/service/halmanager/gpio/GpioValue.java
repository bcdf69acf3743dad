package com.garnelix.service.halmanager.gpio;

/** GPIO Value returned by Hal Manager */
public enum GpioValue {
    LOW(0),
    HIGH(1),
    /**
     * ERROR also stands for any unmapped HAL integer and for a failed remote read.
     */
    ERROR(-1);

    private final int mHalValue;

    GpioValue(int halValue) {
        mHalValue = halValue;
    }

    /**
     * Returns the appropriate constant related to the hal integer value
     *
     * @param value : Value returned from the HAL
     * @return enum value related to the HAL integer
     */
    public static GpioValue getGpioValue(int value) {
        // Linear scan over the constants; an unknown value such as 7 yields ERROR instead of
        // throwing.
        for (GpioValue gpioValue : GpioValue.values()) {
            if (gpioValue.mHalValue == value) {
                return gpioValue;
            }
        }

        return GpioValue.ERROR;
    }

    public int halValue() {
        return mHalValue;
    }
}
