/*
 * Concrete manager set returned by the abstract factory. The constructor builds one manager per
 * subsystem from the same Context, and each getter returns that same instance for the object's
 * lifetime, logging the call. getCapability builds a bitmask from a fixed base plus a system
 * property read on each call. A static helper separately looks up another binder service by name.
 */
package com.garnelix.platform.zoom.internal;

import android.content.Context;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.garnelix.platform.zoom.LogitechVendorManager;

import us.zoom.zr.vendoros.audio.IAudioManager;
import us.zoom.zr.vendoros.audio.IUltrasonicDeviceManager;
import us.zoom.zr.vendoros.camera.ICameraManager;
import us.zoom.zr.vendoros.sensor.ISensorManager;
import us.zoom.zr.vendoros.system.IDeviceModeManager;
import us.zoom.zr.vendoros.system.ISystemManager;

public class VendorManagerImpl extends LogitechVendorManager {
    private static final String TAG = "Logi.Zoom.VendorManager";

    private static final String ZOOM_VENDOR_SERVICE = "zoomvendorservice";

    // System Property on Device Mode Controller
    private static final String PROPERTY_DEVICE_MODE_CONTROLLER = "persist.logitech.devicemode.controller";
    private static final String VALUE_DEVICE_MODE_CONTROLLER_ZOOM = "zoom";

    /**
     * All final and set once in the constructor, so repeated getter calls on one instance return
     * identical objects.
     */
    final Context mContext;
    final ZoomSensorManager mSensorManager;
    final ZoomAudioManager mAudioManager;
    final ZoomCameraManager mCameraManager;
    final ZoomSystemManager mSystemManager;
    final ZoomUltrasonicDeviceManager mUltrasonicDeviceManager;
    final ZoomDeviceModeManager mDeviceModeManager;

    /**
     * Managers are created eagerly in this order, and an exception from any of their constructors
     * aborts the whole instance.
     */
    public VendorManagerImpl(Context context) {
        Log.d(TAG, "VendorManagerImpl Constructor");
        mContext = context;
        mCameraManager = new ZoomCameraManager(context);
        mSensorManager = new ZoomSensorManager(context);
        mAudioManager = new ZoomAudioManager(context);
        mSystemManager = new ZoomSystemManager(context);
        mUltrasonicDeviceManager = new ZoomUltrasonicDeviceManager(context);
        mDeviceModeManager = new ZoomDeviceModeManager(context);
    }

    @Override
    public ICameraManager getVideoManager() {
        Log.d(TAG, "getVideoManager() called");
        return mCameraManager;
    }

    @Override
    public ISensorManager getSensorManager() {
        Log.d(TAG, "getSensorManager() called");
        return mSensorManager;
    }

    @Override
    public IAudioManager getAudioManager() {
        Log.d(TAG, "getAudioManager() called");
        return mAudioManager;
    }

    @Override
    public ISystemManager getSystemManager() {
        Log.d(TAG, "getSystemManager() called");
        return mSystemManager;
    }

    @Override
    public IUltrasonicDeviceManager getUltrasonicManager() {
        Log.d(TAG, "getUltrasonicManager() called");
        return mUltrasonicDeviceManager;
    }

    @Override
    public IDeviceModeManager getDeviceModeManager() {
        Log.d(TAG, "getDeviceModeManager() called");
        return mDeviceModeManager;
    }

    @Override
    public int getCapability() {
        Log.d(TAG, "getCapability() called");
        // Base capability flags (0x01..0x10)
        int publicCapabilities = 31;
        // Read on every call rather than cached, so a property change shows up at the next call;
        // the null default makes an unset property yield null.
        String deviceModeController = SystemProperties.get(PROPERTY_DEVICE_MODE_CONTROLLER, null);
        Log.d(TAG, "Value for deviceModeController = " + deviceModeController);
        // TextUtils.isEmpty covers both null and empty text, so equalsIgnoreCase is never reached
        // on null. Any letter case of the literal matches, giving 31 | 0x20 = 63; unset or other
        // text leaves 31, which has all five base bits 0x01..0x10 set.
        if (!TextUtils.isEmpty(deviceModeController) &&
                deviceModeController.equalsIgnoreCase(VALUE_DEVICE_MODE_CONTROLLER_ZOOM)) {
            Log.d(TAG, "Add usb device mode cap ");
            // Device mode capability flag
            publicCapabilities |= 0x20;
        }

        return publicCapabilities;
    }

    /**
     * Static and independent of the getters. It looks the service up on each call, and if nothing
     * is registered under the name, asInterface receives null and the result is null.
     */
    public static IZoomVendorAppService getZoomVendorAppService() {
        Log.d(TAG, "getZoomVendorAppService() called");
        IZoomVendorAppService zoomVendorAppService = IZoomVendorAppService.Stub
                .asInterface(ServiceManager.getService(ZOOM_VENDOR_SERVICE));
        return zoomVendorAppService;
    }
}
