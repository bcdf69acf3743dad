/*
 * Maps USB interface class names to the numeric class codes the HAL expects. halValue gives the
 * code for a constant, and getByCode looks a constant up from a code using a map filled once when
 * the enum loads.
 */
package com.garnelix.service.halmanager.usbauthorization;

import java.util.HashMap;
import java.util.Map;

public enum UsbInterface {
    PER_INTERFACE(0), 
    AUDIO(1), 
    COMM(2), 
    HID(3), 
    PHYSICAL(5), 
    STILL_IMAGE(6), 
    PRINTER(7), 
    MASS_STORAGE(8),
    HUB(9), 
    CDC_DATA(10), 
    CSCID(11), 
    CONTENT_SEC(13), 
    VIDEO(14), 
    WIRELESS_CONTROLLER(224), 
    MISC(239), 
    CLASS_APP_SPEC(254), 
    VENDOR_SPEC(255);

    private int mHalValue = 0;

    private UsbInterface(int value) {
        mHalValue = value;
    }

    public int halValue() {
        return mHalValue;
    }

    static Map<Integer, UsbInterface> map = new HashMap<>();
    static {
        for (UsbInterface type : UsbInterface.values()) {
            map.put(type.mHalValue, type);
        }
    }

    /**
     * A code that has no constant, such as 4 or 12, returns null.
     */
    public static UsbInterface getByCode(int code) {
        return map.get(code);
    }
}
