package com.garnelix.platform.zoom.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import com.garnelix.platform.zoom.zdm.IZdmService;

import logitech.hardware.tap.TapManager;
import logitech.os.Build;

import us.zoom.zr.vendoros.system.ISystemManager;

/**
 * Implements the vendor ISystemManager contract. Most calls go to the vendor app service, which is
 * looked up again from VendorManagerImpl on every call. When that service is missing or the call
 * throws, the method logs and returns its fallback value instead of throwing.
 */
public class ZoomSystemManager implements ISystemManager {
    private static final String TAG = "Logi.Zoom.SystemManager";
    private Context mContext;
    private PowerManager mPowerManager;
    private IZdmService mIZdmService;
    private static final String DEFAULT_DEVICE_ID = "12345678";
    private static final String DEFAULT_FIRMWARE_VERSION = "frogger-aosp-10";
    private static final int DEFAULT_SLEEP_TIMEOUT = -1;
    private static final String PROP_ENABLE_ZDM_SERVICE  = "persist.logitech.zdmservice.enable";
    private TapManager mTapManager;
    private static final String COMPONENT_PACKAGE_NAME = "com.garnelix.platform.zoom.zdm";
    private static final String COMPONENT_CLASS_NAME = "com.garnelix.platform.zoom.zdm.ZdmService";

    /**
     * ZoomSystemManager Constructor
     * @param context context
     */
    public ZoomSystemManager(Context context) {
        Log.d(TAG, "ZoomSystemManager Constructor");
        this.mContext = context;
        this.mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mTapManager = new TapManager();
    }

    /**
     * Returns the build capability
     */
    @Override
    public int getCapability() {
        // Fixed value that is not read from the device at runtime.
        Log.d(TAG, "getCapability() called");
        return 3071;
    }

    /**
     * Returns the serial number of the device
     */
    @Override
    public String getDeviceId() {
        Log.d(TAG, "getDeviceId() called");
        return Build.getSerial();
    }

    /**
     * Returns the firmware version from the vendor app service.
     * @return firmware version, or an empty string if unavailable.
     */
    @Override
    public String getFirmwareVersion() {
        Log.d(TAG, "getFirmwareVersion() called");
        // Stays empty when the vendor service is null or the call throws RemoteException, so
        // callers cannot tell either case from a real empty version.
        String firmwareVersion = "";
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                firmwareVersion = objZoomVendorAppService.getFirmwareVersion();
            } catch (RemoteException e) {
                Log.e(TAG, "Remote exception caught while calling getFirmwareVersion : " + e.getMessage());
            }
        }
        return firmwareVersion;
    }

    /**
     * This method passes in the pairingCode required to the server for pairing
     */
    @Override
    public void deliverPairingCode(String pairingCode) {
        Log.d(TAG, "deliverPairingCode() called");
        // With no vendor service the pairing code is dropped. Nothing is returned to signal this.
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                objZoomVendorAppService.deliverPairingCode(pairingCode);
            } catch (RemoteException e) {
                Log.e(TAG, "Remote exception caught while calling deliverPairingCode : " + e.getMessage());
            }
        }
    }

    /**
     * This method returns the pairingCode required to pair with the server
     * @return pairing code, or an empty string if unavailable
     */
    @Override
    public String getPairingCode() {
        Log.d(TAG, "getPairingCode() called ");
        String code = "";
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                code = objZoomVendorAppService.getPairingCode();
            } catch (RemoteException e) {
                Log.e(TAG, "Remote exception caught while calling getPairingCode : " + e.getMessage());
            }
        }
        return code;
    }

    /**
     * This method returns the activation code as required by the server.
     * @return activation code, or an empty string if unavailable
     */
    @Override
    public String getActivationCode() {
        Log.d(TAG, "getActivationCode() called");
        String activationCode = "";
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                activationCode = objZoomVendorAppService.getActivationCode();
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }
        return activationCode;
    }

    /**
     * Restarts the system via remote impl
     */
    @Override
    public boolean restartSystem() {
        Log.d(TAG, "restartSystem() called");
        // False covers both a restart the service refused and a service that could not be reached.
        boolean restart = false;
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                restart = objZoomVendorAppService.restartSystem();
            } catch (RemoteException e) {
                Log.e(TAG, "Remote exception caught while calling restart" + e.getMessage());
            }
        }
        return restart;
    }

    /**
     * Shuts down the system via remote impl
     */
    @Override
    public boolean shutdownSystem() {
        Log.d(TAG, "shutdownSystem() called");
        boolean shutdown = false;
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                shutdown = objZoomVendorAppService.shutdownSystem();
            } catch (RemoteException e) {
                Log.e(TAG, "Remote exception caught while calling shutdown" + e.getMessage());
            }
        }
        return shutdown;
    }


    /**
     * This methods access Zoom Cloud Device Management service (ZDM) for the command passed in
     * the parameter, binding to the service first if it is not connected yet.
     *
     * @param url the command string.
     */
    @Override
    public void accessZoomCloudForCommand(String url) {
        Log.d(TAG, "accessZoomCloudForCommand() called with url: = [" + url + "]");
        // The property defaults to true, so ZDM access stays enabled unless the property is
        // explicitly set to false.
        boolean accessZdmService = SystemProperties.getBoolean(PROP_ENABLE_ZDM_SERVICE,true);
        Log.d(TAG, "accessZdmService property= " + accessZdmService);
        if (!accessZdmService) {
            Log.d(TAG, "ZDM Service not enabled ! Cannot call accessZoomCloudForCommand() !!");
            return;
        }
        // A binder kept from an earlier bind is reused. It is cleared only in
        // onServiceDisconnected.
        if (mIZdmService != null) {
            try {
                mIZdmService.acessZoomCloudForCommand(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // An explicit component makes the bind target exactly the ZdmService class in the ZDM
            // package.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(COMPONENT_PACKAGE_NAME,
                    COMPONENT_CLASS_NAME));

            // The command is delivered from this callback, so it runs after this method has
            // already returned. The url is captured for that later call.
            final ServiceConnection serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Log.d(TAG, "onServiceConnected() called with: className = [" +
                            className + "], service = [" + service + "]");
                    // A null binder leaves mIZdmService null, so the next command binds again.
                    if (service != null) {
                        IZdmService zdmService = IZdmService.Stub.asInterface(service);
                        if (zdmService != null) {
                            try {
                                zdmService.acessZoomCloudForCommand(url);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            // Only the first connection is kept; later ones are released.
                            if (mIZdmService == null) {
                                mIZdmService = zdmService;
                            } else {
                                mContext.unbindService(this);
                            }
                        }
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                    Log.d(TAG, "onServiceDisconnected");
                    // Clearing the binder makes the next command bind again instead of calling a
                    // disconnected service.
                    mIZdmService = null;
                    mContext.unbindService(this);
                }

            };

            // BIND_AUTO_CREATE starts the service if it is not running. Every call made before a
            // connection arrives issues its own bind with its own connection, and each of those
            // delivers its own url.
            mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Sets sleep on
     * @param on true if on
     * @return true if success
     */
    @Override
    public boolean setSleepOn(boolean on) {
        Log.d(TAG, "setSleepOn called with: on = [" + on + "]");
        boolean sleep = false;
        // The sleep, screen and log methods catch Exception, not just RemoteException, so runtime
        // failures inside the call also become the fallback value.
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                sleep = objZoomVendorAppService.setSleepOn(on);
            } catch (Exception e) {
                Log.e(TAG, "Remote exception caught while calling setSleepOn" + e.getMessage());
            }
        }
        return sleep;
    }

    /**
     * checks if sleep is on
     * @return true if sleep is on
     */
    @Override
    public boolean isInSleep() {
        Log.d(TAG, "isInSleep() called");
        boolean isInSleep = false;
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                isInSleep = objZoomVendorAppService.isInSleep();
            } catch (Exception e) {
                Log.e(TAG, "Remote exception caught while calling isInSleep" + e.getMessage());
            }
        }
        return isInSleep;
    }


    /**
     * set Sleep TimeOut
     * @param timeout time in millis
     * @return true if success
     */
    @Override
    public boolean setSleepTimeOut(int timeout) {
        Log.d(TAG, "setSleepTimeout() called with: timeout = [" + timeout + "]");
        boolean setSleepTimeOut = false;
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                setSleepTimeOut = objZoomVendorAppService.setSleepTimeOut(timeout);
            } catch (Exception e) {
                Log.e(TAG, "Remote exception caught while calling setSleepTimeOut" + e.getMessage());
            }
        }
        return setSleepTimeOut;
    }

    /**
     * get sleep timeout
     * @return sleep timeout, or 0 if unavailable
     */
    @Override
    public int getSleepTimeOut() {
        Log.d(TAG, "getSleepTimeout() called");
        // 0 is returned when the service is unavailable or throws, so callers cannot tell that
        // apart from a real timeout of 0.
        int timeOut = 0;
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                timeOut = VendorManagerImpl.getZoomVendorAppService().getSleepTimeOut();
            } catch (Exception e) {
                Log.e(TAG, "Remote exception caught while calling getSleepTimeOut" + e.getMessage());
            }
        }
        return timeOut;
    }

    /**
     * Turns the given display on or off via remote impl
     * @param displayId display id
     * @param on true if on
     * @return true if success
     */
    @Override
    public boolean setScreenOn(int displayId, boolean on) {
        Log.d(TAG, "setScreenOn() called with: displayId = [" + displayId + "], on = [" + on + "]");
        boolean result = false;
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                result = objZoomVendorAppService.setScreenOn(displayId, on);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while calling setScreenOn" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Checks if screen is on
     * @param displayId display id
     * @return true if screen is on
     */
    @Override
    public boolean isScreenOn(int displayId) {
        Log.d(TAG, "isScreenOn() called with: displayId = [" + displayId + "]");
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        boolean result = false;
        if (objZoomVendorAppService != null) {
            try {
                result = objZoomVendorAppService.isScreenOn(displayId);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while calling isScreenOn" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Launch system Settings for the product
     * @param context context
     */
    @Override
    public void launchSystemSettings(Context context) {
        Log.d(TAG, "launchSystemSettings() called");
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage("com.garnelix.videocollaboration.froggersettings");
        // If no launchable settings package is installed, the call does nothing.
        if (launchIntent == null) return;
        // NEW_TASK is required because the given context may not be an Activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Asks the vendor app service to prepare the system logs at destPath.
     * @param destPath destination path
     * @param maxSize the max size
     */
    @Override
    public void prepareSystemLogs(String destPath, long maxSize) {
        Log.d(TAG, "prepareSystemLogs() called with: destPath = [" + destPath + "] maxSize = [" + maxSize + "]");
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService != null) {
            try {
                objZoomVendorAppService.prepareSystemLogs(destPath, maxSize);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while calling prepareSystemLogs" + e.getMessage());
            }
        }
    }

    /**
     * get screen brightness
     * @return brightness
     */
    @Override
    public float getScreenBrightness() {
        Log.d(TAG, "getScreenBrightness() called");
        // -1 is returned only when there is no TapManager. Otherwise the tap value is divided by
        // 100, so a tap value of 75 yields 0.75.
        float result = -1;

        if (mTapManager != null) {
            result = (mTapManager.getTapBrightness()) / 100f;
            Log.d(TAG, "Tap brightness value received = " + result);
        }
        return result;
    }

    /**
     * set screen brightness using tap
     * @param brightness brightness
     * @return true if success
     */
    @Override
    public boolean setScreenBrightness(float brightness) {
        Log.d(TAG, "setScreenBrightness() called with: brightness = [" + brightness + "]");
        boolean result = false;
        if (mTapManager != null) {
            // This is the inverse of getScreenBrightness: 0.754 * 100 = 75.4 rounds to 75.
            // Differences smaller than 0.01 are therefore lost on a round trip.
            result = mTapManager.setTapBrightness(Math.round(brightness * 100));
        }
        return result;
    }

    /**
     * Zoom code calls this method to know the work mode of this zoom room
     * @return work mode, always 0
     */
    @Override
    public int getWorkMode() {
        Log.d(TAG, "getWorkMode() called");
        // Fixed at 0. A value passed to reportWorkMode does not change it.
        return 0;
    }

    /**
     * Zoom code calls this method to set the work mode of this zoom room
     * @param workMode mode
     */
    @Override
    public void reportWorkMode(int workMode) {
        // The mode is only logged and never stored.
        Log.d(TAG, "reportWorkMode() called with: workMode = [" + workMode + "]");
    }
}
