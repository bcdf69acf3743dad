package us.zoom.zr.vendoros;

import android.content.Context;

import com.garnelix.platform.zoom.LogitechVendorManager;

import us.zoom.zr.vendoros.audio.IAudioManager;
import us.zoom.zr.vendoros.audio.IUltrasonicDeviceManager;
import us.zoom.zr.vendoros.camera.ICameraManager;
import us.zoom.zr.vendoros.sensor.ISensorManager;
import us.zoom.zr.vendoros.system.IDeviceModeManager;
import us.zoom.zr.vendoros.system.ISystemManager;

/**
 * Facade over the vendor delegate; every method forwards directly, adding no checks or caching.
 */
public class VendorOSManager {

  /**
   * Device system capability
   */
  public static final int ZRAPI_CAP_SYSTEM = 1;

  /**
   * Device audio capability
   */
  public static final int ZRAPI_CAP_AUDIO = 1 << 1;

  /**
   * Device camera capability
   */
  public static final int ZRAPI_CAP_CAMERA = 1 << 2;

  /**
   * Device sensor capability
   */
  public static final int ZRAPI_CAP_SENSOR = 1 << 3;

  /**
   * Device ultrasonic capability
   */
  public static final int ZRAPI_CAP_ULTRASONIC = 1 << 4;

  /**
   * Device USB device mode status capability
   */
  public static final int ZRAPI_CAP_USB_DEVICE_MODE = 1 << 5;

  LogitechVendorManager mDelegate;

  public VendorOSManager(Context context) {
    // The delegate is fixed here for the object's lifetime; all getters depend on it.
    mDelegate = LogitechVendorManager.getInstance(context);
  }

  /**
   * Get audio manager.
   */
  public IAudioManager getAudioManager() {
    return mDelegate.getAudioManager();
  }

  /**
   * Get video manager.
   */
  public ICameraManager getVideoManager() {
    return mDelegate.getVideoManager();
  }

  /**
   * Get sensor manager.
   */
  public ISensorManager getSensorManager() {
    return mDelegate.getSensorManager();
  }

  /**
   * Get system manager.
   */
  public ISystemManager getSystemManager() {
    return mDelegate.getSystemManager();
  }

  /**
   * Get IUltrasonicDeviceManager.
   */
  public IUltrasonicDeviceManager getUltrasonicManager() {
    return mDelegate.getUltrasonicManager();
  }

  /**
   * Get DeviceModeManager.
   */
  public IDeviceModeManager getDeviceModeManager() {
    return mDelegate.getDeviceModeManager();
  }

  /**
   * Get device capability
   * bit flag definition refer to ZRAPI_CAP_*
   */
  public int getCapability() {
    // Result is the ZRAPI_CAP_* bits ORed together, e.g. system, audio and camera give 1|2|4 = 7;
    // test with (cap & flag) != 0.
    return mDelegate.getCapability();
  }

  /**
   * Numeric and display versions are set independently; changing one does not update the other.
   */
  public static final int ZOOM_VENDOR_API_VERSION = 1; // decimal value
  public static final String ZOOM_VENDOR_API_DISPLAY_VERSION = "1.3"; // display name
}
