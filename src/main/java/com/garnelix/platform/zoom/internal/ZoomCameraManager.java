/*
 * Implements ICameraManager by sending pan, tilt and zoom commands to a PtzDevice that PtzManager
 * opens asynchronously, storing and recalling presets through the service from
 * VendorManagerImpl.getZoomVendorAppService(), and passing auto-framing calls to a
 * CameraDeviceExtension. The constructor starts the chain: PtzManager.getInstance returns a
 * manager, then attemptToConnect runs on the main-looper handler and retries every 1000 ms until a
 * camera is listed. The state callback then fills or clears the shared AtomicReference. Movement
 * and preset methods read that reference once and return early or false while it is empty, so
 * calls made before onOpened do nothing.
 */
package com.garnelix.platform.zoom.internal;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import logitech.hardware.camera.CameraDeviceExtension;
import logitech.hardware.camera.CameraDeviceExtensionImpl;
import logitech.hardware.camera.ICameraDeviceExtensionListener;
import logitech.hardware.camera.PtzDevice;
import logitech.hardware.camera.PtzManager;

import us.zoom.zr.vendoros.camera.ICameraManager;

public class ZoomCameraManager implements ICameraManager {
    private static final String TAG = "Logi.Zoom.CameraManager";
    /**
     * Null until mPtzCallback.onOpened runs and null again after onDisconnected or onError;
     * written by the callback and read by the command methods.
     */
    private final AtomicReference<PtzDevice> mPtzDevice = new AtomicReference<>(null);
    private PtzManager mPtzManager;
    private Context mContext;
    /**
     * Main-looper handler that runs the 1000 ms retry posts and is passed to PtzManager.open as
     * its handler argument.
     */
    final Handler mHandler;

    private CameraDeviceExtension mCameraDeviceExtension = null;
    /**
     * Step size for relative pan and tilt in startMoving; zoom steps by 1 instead.
     */
    private static final float MOVE_VALUE = 10;

    public ZoomCameraManager(Context context) {
        Log.d(TAG, "ZoomCameraManager()");
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());

        // Both connections start here; the PTZ one finishes later, so the object is usable for
        // camera-list queries before any device is open.
        connectToPtzManager();

        connectToCameraDeviceExtension(context);
    }

    private void connectToPtzManager() {
        Log.d(TAG, "connectToPtzManager: ");
        // The callback keeps the manager and defers the first connection attempt by 1000 ms
        // instead of calling attemptToConnect at once.
        PtzManager.getInstance(mContext, new PtzManager.Callback<PtzManager>() {
            @Override
            public void call(PtzManager ptzManager) {
                mPtzManager = ptzManager;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attemptToConnect();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Does nothing until the manager has arrived or once a device is held. Otherwise it opens the
     * first listed camera or posts itself again 1000 ms later. For example, an empty list at 1000
     * ms and again at 2000 ms, then one camera at 3000 ms, leads to a single open call at 3000 ms.
     */
    void attemptToConnect() {
        if (mPtzManager != null && mPtzDevice.get() == null) {
            List<String> ptzCameras = mPtzManager.getPtzCameras();
            Log.i(TAG,
                    "attemptToConnect(): found PTZ cameras " + ptzCameras + "");
            if (mPtzDevice != null && ptzCameras.size() > 0) {
                // Only the camera at index 0 is opened; any further cameras in the list are
                // ignored.
                mPtzManager.open(ptzCameras.get(0), 1, mPtzCallback, mHandler);
            } else {
                Log.i(TAG,
                        "attemptToConnect: No PTZ cameras found. Waiting and trying again");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attemptToConnect();
                    }
                }, 1000);
            }
        }
    }

    private PtzDevice getPtzDevice() {
        return mPtzDevice.get();
    }

    private void connectToCameraDeviceExtension(Context context) {
        Log.d(TAG, "connectToCameraDeviceExtension ");
        mCameraDeviceExtension = new CameraDeviceExtensionImpl(context, mCameraDeviceExtensionListener);
    }

    private final ICameraDeviceExtensionListener mCameraDeviceExtensionListener = new ICameraDeviceExtensionListener.Stub() {

        @Override
        public void onPeopleCountUpdated(int count) throws RemoteException {
            Log.d(TAG, "ICameraDeviceExtensionListener onPeopleCountUpdated () called with: count = [" + count + "]");
        }
    };

    /**
     * These callbacks are the only writers of mPtzDevice besides its initial null.
     */
    private final PtzManager.StateCallback mPtzCallback = new PtzManager.StateCallback() {
        @Override
        public void onOpened(PtzDevice ptzDevice) {
            Log.d(TAG, "PtzDevice::onOpened: " + ptzDevice);
            mPtzDevice.set(ptzDevice);
        }

        @Override
        public void onDisconnected(PtzDevice ptzDevice) {
            Log.d(TAG, "PtzDevice::onDisconnected: " + ptzDevice);
            mPtzDevice.set(null);
        }

        @Override
        public void onError(PtzDevice ptzDevice, int i) {
            Log.e(TAG, "onError: ");
            // After an error the whole chain restarts from PtzManager.getInstance, so the next
            // open attempt comes at least 1000 ms after the new manager is delivered.
            mPtzDevice.set(null);
            connectToPtzManager();
        }
    };

    @Override
    public int getCapability(String cameraId) {
        Log.d(TAG, "getCapability() called with: cameraId = [" + cameraId + "]");
        return 15;
    }

    @Override
    public void startMoving(String cameraId, int moving) {
        Log.d(TAG, "startMoving() called with: cameraId = [" + cameraId + "], direction = [" + moving + "]");
        PtzDevice dev = getPtzDevice();
        if (dev == null)
            return;

        try {
            switch (moving) {
                case 4: // left
                    dev.pan(PtzDevice.MOVE_RELATIVE, -MOVE_VALUE, -1);
                    break;
                case 8: // right
                    dev.pan(PtzDevice.MOVE_RELATIVE, MOVE_VALUE, -1);
                    break;
                case 1: // up
                    dev.tilt(PtzDevice.MOVE_RELATIVE, MOVE_VALUE, -1);
                    break;
                case 2: // down
                    dev.tilt(PtzDevice.MOVE_RELATIVE, -MOVE_VALUE, -1);
                    break;
                case 16: // zoom in
                    dev.zoom(PtzDevice.MOVE_RELATIVE, 1);
                    break;
                case 32: // zoom out
                    dev.zoom(PtzDevice.MOVE_RELATIVE, -1);
                    break;

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while calling startMoving : " + e.getMessage());
        }
    }

    @Override
    public void stopMoving(String cameraId) {
        Log.d(TAG, "stopMoving() called with: cameraId = [" + cameraId + "]");
        PtzDevice dev = getPtzDevice();
        if (dev == null)
            return;

        try {
            dev.stopMoving();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while calling stopMoving : " + e.getMessage());
        }
    }

    @Override
    public void move(String cameraId, int move) {
        Log.d(TAG, "move() called with: cameraId = [" + cameraId + "], direction = [" + move + "]");
        Log.w(TAG, "not supported");
    }

    @Override
    public int getNumberOfPresets(String cameraId) {
        Log.d(TAG, "getNumberOfPresets() called with: cameraId = [" + cameraId + "]");

        int nNumbersOfPresets = 0; // default value
        IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
        if (objZoomVendorAppService == null) {
            return nNumbersOfPresets;
        }

        try {
            nNumbersOfPresets = objZoomVendorAppService.getNumberOfPresets(cameraId);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while calling getNumberOfPresets : " + e.getMessage());
        }
        return nNumbersOfPresets;
    }

    @Override
    public boolean setPreset(String cameraId, int index) {
        Log.d(TAG, "setPreset() called with: cameraId = [" + cameraId + "], preset = [" + index + "]");

        boolean bSuccess = false; // default value
        PtzDevice dev = getPtzDevice();
        if (dev == null) {
            return bSuccess;
        }

        try {
            float[] ptz = new float[]{
                    dev.getPanPosition(),
                    dev.getTiltPosition(),
                    dev.getZoomPosition()};

            IZoomVendorAppService objZoomVendorAppService = VendorManagerImpl.getZoomVendorAppService();
            objZoomVendorAppService.setPreset(cameraId, index, ptz);
            bSuccess = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while calling setPreset : " + e.getMessage());
        }
        return bSuccess;
    }

    @Override
    public boolean goPreset(String cameraId, int index) {
        Log.d(TAG, "goPreset() called with: cameraId = [" + cameraId + "], preset = [" + index + "]");

        boolean bSuccess = false; // default value
        PtzDevice dev = getPtzDevice();
        if (dev == null) {
            return bSuccess;
        }

        float[] ptzFromLocalStorage = getPreset(cameraId, index);

        // A null result (no service, remote failure or no stored preset) or an array shorter than
        // three elements leaves the result false; extra elements are ignored.
        if (ptzFromLocalStorage != null && ptzFromLocalStorage.length >= 3) {
            try {
                dev.setPosition(1,
                        ptzFromLocalStorage[0],
                        ptzFromLocalStorage[1],
                        ptzFromLocalStorage[2]);
                bSuccess = true;
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while calling goPreset : " + e.getMessage());
            }
        }
        return bSuccess;
    }

    /**
     * Only RemoteException is caught here; other exceptions from the service reach the caller, and
     * goPreset calls this outside its try block.
     */
    public float[] getPreset(String cameraId, int index) {
        Log.d(TAG, "getPreset() called with: cameraId = [" + cameraId + "], preset = [" + index + "]");
        float[] ptz = null;
        IZoomVendorAppService service = VendorManagerImpl.getZoomVendorAppService();
        if (service != null) {
            try {
                ptz = service.getPreset(cameraId, index);
            } catch (RemoteException e) {
                Log.e(TAG, "Remote exception caught while calling goPreset : " + e.getMessage());
            }
        }
        return ptz;
    }

    public int[] getState(String cameraId, int index) {
        Log.w(TAG, "getState: NOT IMPLEMENTED");
        return null;
    }

    @Override
    public boolean setAutoFramingOn(String cameraId, boolean on) {
        Log.d(TAG, "setAutoFramingOn() called with: cameraId = [" + cameraId + "], on = [" + on + "]");
        // False when no extension was created; otherwise the extension's own result is returned.
        return (mCameraDeviceExtension != null) ? mCameraDeviceExtension.setAutoFramingOn(on) : false;
    }

    @Override
    public boolean isAutoFramingOn(String cameraId) {
        Log.d(TAG, "isAutoFramingOn() called with: cameraId = [" + cameraId + "]");
        return (mCameraDeviceExtension != null) ? mCameraDeviceExtension.isAutoFramingEnabled() : false;
    }

    @Override
    public int getCameraImageDataFormat(String cameraId) {
        Log.d(TAG, "getCameraImageDataFormat() called with: cameraId = [" + cameraId + "]");
        return 1;
    }

    @Override
    public int getCameraDeviceType(String cameraId) {
        Log.d(TAG, "getCameraDeviceType() called with: cameraId = [" + cameraId + "]");
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIds;
        try {
            cameraIds = manager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e(TAG, "getCameraDeviceType() : CameraAccessException in getCameraIdList()");
            Log.d(TAG, "getCameraDeviceType() : return default value ZRAPI_DEVICE_TYPE_CAMERA");
            return 2;
        }

        // check if cameraId passed in is registered with CameraManager
        for (String cameraIdInList : cameraIds) {
            if (cameraIdInList.equals(cameraId)) {
                // If the characteristics query fails this default stays, so a listed id whose
                // query throws is reported as 3.
                int lensFacing = CameraCharacteristics.LENS_FACING_BACK; // default value

                try {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
                    lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    Log.d(TAG, "getCameraDeviceType() : CameraAccessException while querying CameraCharacteristics.LENS_FACING");
                }

                switch (lensFacing) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        return 2;
                    case CameraCharacteristics.LENS_FACING_BACK:
                        return 3;
                    case CameraCharacteristics.LENS_FACING_EXTERNAL:
                        // Remembers the most recent external camera id this method has seen.
                        screenShareCameraId = cameraId;
                        return 4;
                    default:
                        Log.d(TAG, "getCameraDeviceType() : unknown lensFacing = " + lensFacing);
                        Log.d(TAG, "getCameraDeviceType() : return default value ZRAPI_DEVICE_TYPE_CAMERA");
                        return 2;
                }
            }
        }

        Log.d(TAG, "getCameraDeviceType() : cameraId [" + cameraId + "] not registered with CameraManager");
        Log.d(TAG, "getCameraDeviceType() : return default value ZRAPI_DEVICE_TYPE_CAMERA");
        return 2;
    }

    // Check if whiteboard camera is open (true means shutter is open)
    @Override
    public boolean getCameraShutterOpenStatus(String cameraId) {
        Log.d(TAG, "getCameraShutterOpenStatus() called with: cameraId = [" + cameraId + "]");
        return true;
    }

    @Override
    public int getCameraColorRangeType(String cameraId) {
        Log.d(TAG, "getCameraColorRangeType() called with: cameraId = [" + cameraId + "]");
        return 1;
    }

    /**
     * Set only in getCameraDeviceType when an external-facing camera is matched; null until then.
     */
    private String screenShareCameraId;
}
