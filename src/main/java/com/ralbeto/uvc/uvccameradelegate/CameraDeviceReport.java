/*
 * Writes a log report of the cameras the system camera service exposes: one line per camera, and
 * optionally every characteristic. The one static method is the whole entry point; it never throws
 * and logs failures instead.
 */
package com.ralbeto.uvc.uvccameradelegate;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

/**
 * Diagnostics: logs the camera devices the camera service reports and their sensors.
 */
class CameraDeviceReport {
    private static final String TAG = "UVCCameraReport";

    private CameraDeviceReport() {
    }

    /**
     * Logs id, facing, hardware level and sensor sizes of every camera. With verbose set, every
     * characteristics key and value is logged too.
     */
    static void printReport(Context context, boolean verbose) {
        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // getSystemService can return null when the camera service is absent; the report then
        // stops after one error line.
        if (manager == null) {
            Log.e(TAG, "No camera service");
            return;
        }
        // The try spans the whole loop, so a failure on one camera ends the report for the cameras
        // after it.
        try {
            final String[] ids = manager.getCameraIdList();
            Log.i(TAG, "Camera devices: " + ids.length);
            for (String id : ids) {
                final CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                // Keys the camera does not report come back null and print as "null".
                Log.i(TAG, "Camera " + id
                        + " facing=" + chars.get(CameraCharacteristics.LENS_FACING)
                        + " level=" + chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                        + " pixelArray=" + chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
                        + " activeArray=" + chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                        + " orientation=" + chars.get(CameraCharacteristics.SENSOR_ORIENTATION));
                if (verbose) {
                    // getKeys lists only the keys this camera reports, so this part of the output
                    // differs from device to device.
                    for (CameraCharacteristics.Key<?> key : chars.getKeys()) {
                        Log.i(TAG, "Camera " + id + " " + key.getName() + "=" + chars.get(key));
                    }
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "Failed to read camera devices", e);
        }
    }
}
