package com.ralbeto.uvc.uvccameradelegate;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;

/**
 * Manual white balance through the camera HAL's vendor tags. A null builder (no session yet) is
 * ignored, and so is a HAL that does not know the tags.
 */
class VendorTagUtil {
    private static final String TAG = "UVCVendorTag";

    /**
     * Vendor manual white balance mode: 0 off, 1 by color temperature.
     */
    private static final CaptureRequest.Key<Integer> KEY_MWB_MODE = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.manualWB.partial_mwb_mode", Integer.class);
    private static final CaptureRequest.Key<Integer> KEY_MWB_COLOR_TEMPERATURE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.manualWB.color_temperature",
                    Integer.class);

    private static final int MWB_MODE_DISABLE = 0;
    private static final int MWB_MODE_CCT = 1;

    private VendorTagUtil() {
    }

    /**
     * Switches the vendor manual white balance to color temperature mode with the given
     * temperature in Kelvin.
     */
    static void setWbColorTemperatureValue(CaptureRequest.Builder builder, int temperature) {
        if (builder == null) {
            Log.e(TAG, "setWbColorTemperatureValue: no request builder");
            return;
        }
        try {
            builder.set(KEY_MWB_MODE, MWB_MODE_CCT);
            builder.set(KEY_MWB_COLOR_TEMPERATURE, temperature);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setWbColorTemperatureValue: vendor tag not supported", e);
        }
    }

    /**
     * Switches the vendor manual white balance off and auto white balance back on. The callers
     * set CONTROL_AWB_MODE_OFF for manual white balance and nothing else turns it back to auto.
     */
    static void setMWBDisableMode(CaptureRequest.Builder builder) {
        if (builder == null) {
            Log.e(TAG, "setMWBDisableMode: no request builder");
            return;
        }
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        try {
            builder.set(KEY_MWB_MODE, MWB_MODE_DISABLE);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setMWBDisableMode: vendor tag not supported", e);
        }
    }
}
