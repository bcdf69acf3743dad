/*
 * Forwards each IDeviceModeManager call to the remote service from
 * VendorManagerImpl.getZoomVendorAppService(). The service is looked up again on every call, so it
 * can become available after construction. When it is missing or the call throws RemoteException,
 * the getters return their false or 0 default and the setter does nothing, so a failure looks the
 * same as a real false or 0 answer.
 */
package com.garnelix.platform.zoom.internal;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import us.zoom.zr.vendoros.system.IDeviceModeManager;

public class ZoomDeviceModeManager implements IDeviceModeManager {
    private static final String TAG = "Logi.Zoom.DeviceModeManager";
    private Context mContext;

    public ZoomDeviceModeManager(Context context) {
        Log.d(TAG, "ZoomDeviceModeManager Constructor");
        mContext = context;
    }

    @Override
    public boolean isAutoEnterDeviceModeEnabled() {
        Log.d(TAG, "isAutoEnterDeviceModeEnabled() called");

        boolean bIsAutoEnterDeviceModeEnabled = false; // default value
        // Fetched per call rather than cached in a field, so a service that connects later is
        // picked up without rebuilding this object.
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService == null) {
            return bIsAutoEnterDeviceModeEnabled;
        }

        try {
            bIsAutoEnterDeviceModeEnabled = objZoomVendorAppService.isAutoEnterDeviceModeEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception caught while calling isAutoEnterDeviceModeEnabled : " + e.getMessage());
        }

        return bIsAutoEnterDeviceModeEnabled;
    }

    @Override
    public void setAutoEnterDeviceModeEnabled(boolean enabled) {
        Log.d(TAG, "setAutoEnterDeviceModeEnabled() called");

        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        // With no service the requested setting is dropped without any error being logged.
        if (objZoomVendorAppService == null) {
            return;
        }

        try {
            objZoomVendorAppService.setAutoEnterDeviceModeEnabled(enabled);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception caught while calling setAutoEnterDeviceModeEnabled : " + e.getMessage());
        }
    }

    @Override
    public boolean startDeviceMode() {
        Log.d(TAG, "startDeviceMode() called");

        boolean bDeviceModeStarted = false; // default value
        // False here means either that the service refused to start device mode or that it could
        // not be reached.
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService == null) {
            return bDeviceModeStarted;
        }

        try {
            bDeviceModeStarted = objZoomVendorAppService.startDeviceMode();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception caught while calling startDeviceMode : " + e.getMessage());
        }

        return bDeviceModeStarted;
    }

    @Override
    public boolean endDeviceMode() {
        Log.d(TAG, "endDeviceMode() called");

        boolean bDeviceModeEnded = false; // default value
        // As with startDeviceMode, false covers both a refusal and an unavailable or failing
        // service.
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService == null) {
            return bDeviceModeEnded;
        }

        try {
            bDeviceModeEnded = objZoomVendorAppService.endDeviceMode();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception caught while calling endDeviceMode : " + e.getMessage());
        }

        return bDeviceModeEnded;
    }

    @Override
    public int getDeviceModeStatus() {
        Log.d(TAG, "getDeviceModeStatus() called");

        // Status 0 is returned as is when the service is missing or the call fails, so callers
        // cannot tell it from a reported status of 0.
        int nDeviceModeStatus = 0; // default value
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService == null) {
            return nDeviceModeStatus;
        }

        try {
            nDeviceModeStatus = objZoomVendorAppService.getDeviceModeStatus();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception caught while calling getDeviceModeStatus : " + e.getMessage());
        }

        return nDeviceModeStatus;
    }
}
