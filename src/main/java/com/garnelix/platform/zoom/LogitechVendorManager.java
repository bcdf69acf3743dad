/*
 * Abstract entry point that hands out manager interfaces for audio, camera, sensor, system,
 * ultrasonic and device-mode control, plus a capability bitmask. The static factory always builds
 * a new VendorManagerImpl. Each base getter returns null, so only the managers a subclass
 * overrides are available.
 */
package com.garnelix.platform.zoom;

import android.content.Context;

import com.garnelix.platform.zoom.internal.VendorManagerImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import us.zoom.zr.vendoros.audio.IAudioManager;
import us.zoom.zr.vendoros.audio.IUltrasonicDeviceManager;
import us.zoom.zr.vendoros.camera.ICameraManager;
import us.zoom.zr.vendoros.sensor.ISensorManager;
import us.zoom.zr.vendoros.system.IDeviceModeManager;
import us.zoom.zr.vendoros.system.ISystemManager;

public abstract class LogitechVendorManager {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ZoomCapabilities {
    }

    /**
     * Each call constructs a fresh implementation with new managers and caches nothing, so callers
     * should keep and reuse the result.
     */
    public static LogitechVendorManager getInstance(Context context) {
        return new VendorManagerImpl(context);
    }

    public abstract int getCapability();

    public IAudioManager getAudioManager() {
        return null;
    }

    public ICameraManager getVideoManager() {
        return null;
    }

    public ISensorManager getSensorManager() {
        return null;
    }

    public ISystemManager getSystemManager() {
        return null;
    }

    public IUltrasonicDeviceManager getUltrasonicManager() { return null; }

    public IDeviceModeManager getDeviceModeManager() { return null; }

}
