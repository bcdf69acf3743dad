/*
 * Implements ISensorManager where only the people count has a source: howManyPeopleInRoom asks a
 * CameraDeviceExtension created in the constructor. Every environmental reading returns a constant
 * 0. The extension listener only logs pushed count updates, so each count comes from a fresh
 * getPeopleCount call rather than a cached value.
 */
package com.garnelix.platform.zoom.internal;

import android.content.Context;
import android.util.Log;

import logitech.hardware.camera.CameraDeviceExtension;
import logitech.hardware.camera.CameraDeviceExtensionImpl;
import logitech.hardware.camera.ICameraDeviceExtensionListener;

import us.zoom.zr.vendoros.sensor.ISensorManager;

public class ZoomSensorManager implements ISensorManager {
    private static final String TAG = "Logi.Zoom.SensorManager";
    /**
     * Returned by howManyPeopleInRoom when no extension exists.
     */
    private static final int DEFAULT_ROOM_OCCUPANCY = 0;

    private CameraDeviceExtension mCameraDeviceExtension = null;

    public ZoomSensorManager(Context context) {
        Log.d(TAG, "ZoomSensorManager Constructor");

        connectToCameraDeviceExtension(context);
    }

    private void connectToCameraDeviceExtension(Context context) {
        Log.d(TAG, "connectToCameraDeviceExtension ");
        mCameraDeviceExtension = new CameraDeviceExtensionImpl(context, mCameraDeviceExtensionListener);
    }

    /**
     * Pushed counts are only logged, not stored; howManyPeopleInRoom does not depend on this
     * listener having fired.
     */
    private final ICameraDeviceExtensionListener mCameraDeviceExtensionListener = new ICameraDeviceExtensionListener.Stub() {

        @Override
        public void onPeopleCountUpdated(int count) {
            Log.d(TAG, "ICameraDeviceExtensionListener onPeopleCountUpdated () called with: count = [" + count + "]");
        }
    };

    @Override
    public int getCapability() {
        Log.d(TAG, "getCapability() called");
        // Fixed value that does not depend on what the extension reports.
        return 1;
    }

    @Override
    public int howManyPeopleInRoom() {
        Log.d(TAG, "howManyPeopleInRoom() called");
        // Asks the extension each time, so the result is as current as the extension's own count.
        return (mCameraDeviceExtension != null) ? mCameraDeviceExtension.getPeopleCount() : DEFAULT_ROOM_OCCUPANCY;
    }

    @Override
    public double getTemperature() {
        Log.d(TAG, "getTemperature() called");
        // Temperature, CO2, VOC, humidity and ambient light all return 0 with no sensor read.
        return 0;
    }

    @Override
    public double getCo2Concentration() {
        Log.d(TAG, "getCo2Concentration() called");
        return 0;
    }

    @Override
    public double getVocConcentration() {
        Log.d(TAG, "getVocConcentration() called");
        return 0;
    }

    @Override
    public double getHumidity() {
        Log.d(TAG, "getHumidity() called");
        return 0;
    }

    @Override
    public double getAmbientLight() {
        Log.d(TAG, "getAmbientLight() called");
        return 0;
    }
}
