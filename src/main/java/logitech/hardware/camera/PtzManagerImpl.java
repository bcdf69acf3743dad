package logitech.hardware.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garnelix.service.baseservice.IServiceConnectionListener;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PtzManager over the PTZF service, reached through {@link PtzfServiceManager}. The service drives
 * one camera, so one PTZ camera is listed while the service is bound and none otherwise.
 * <p>
 * Each opened device is told on its callback's handler when the service connection goes
 * (onDisconnected) and, as the same device works again once the service is back, when it returns
 * (onOpened again).
 */
class PtzManagerImpl extends PtzManager {
    private static final String TAG = "PtzManager";

    /**
     * Id of the one PTZ camera the service drives.
     */
    private static final String PTZ_CAMERA_ID = "0";

    private static PtzManagerImpl sInstance;

    private final PtzfServiceManager mService = new PtzfServiceManager();

    /**
     * Devices opened and not closed yet, with the callback and handler they were opened with.
     */
    private final List<OpenedDevice> mOpenedDevices = new CopyOnWriteArrayList<>();

    private static class OpenedDevice {
        final PtzDeviceImpl mDevice;
        final StateCallback mCallback;
        final Handler mHandler;
        volatile boolean mDisconnected;

        OpenedDevice(PtzDeviceImpl device, StateCallback callback, Handler handler) {
            mDevice = device;
            mCallback = callback;
            mHandler = handler;
        }
    }

    private final IServiceConnectionListener mConnectionListener = new IServiceConnectionListener() {
        @Override
        public void onServiceConnected() {
            for (OpenedDevice opened : mOpenedDevices) {
                if (opened.mDisconnected) {
                    Log.i(TAG, "PTZF service back, device " + opened.mDevice.getId() + " usable again");
                    opened.mDisconnected = false;
                    opened.mHandler.post(() -> opened.mCallback.onOpened(opened.mDevice));
                }
            }
        }

        @Override
        public void onServiceDisconnected() {
            for (OpenedDevice opened : mOpenedDevices) {
                if (!opened.mDisconnected) {
                    Log.w(TAG, "PTZF service gone, device " + opened.mDevice.getId() + " disconnected");
                    opened.mDisconnected = true;
                    opened.mHandler.post(() -> opened.mCallback.onDisconnected(opened.mDevice));
                }
            }
        }
    };

    private PtzManagerImpl() {
        super();
        mService.addConnectionListener(mConnectionListener);
    }

    /**
     * Hands the one manager of this process to the callback, on the caller's thread. Binding to the
     * service goes on in the background until it succeeds; until then no camera is listed.
     */
    public static void getInstance(Context context, Callback<PtzManager> callback) {
        final PtzManagerImpl manager;
        synchronized (PtzManagerImpl.class) {
            if (sInstance == null) {
                sInstance = new PtzManagerImpl();
            }
            manager = sInstance;
        }
        manager.mService.bind();
        callback.call(manager);
    }

    /**
     * Never null: empty while the PTZF service is not bound.
     */
    @Override
    public List<String> getPtzCameras() {
        if (mService.isReady()) {
            return Collections.singletonList(PTZ_CAMERA_ID);
        }
        return Collections.emptyList();
    }

    @Override
    public void open(String cameraId, StateCallback callback) {
        open(cameraId, DEVICE_MODE_CONTROL, callback, null);
    }

    /**
     * The one camera's id, and the ranges and features an opened device reports; values the
     * service does not report stay null or 0.
     */
    @Override
    public PtzDeviceCharacteristics getCharacteristics() {
        final PtzDeviceCharacteristics characteristics = new PtzDeviceCharacteristics();
        characteristics.cameraId = PTZ_CAMERA_ID;
        PtzDeviceImpl.fillCharacteristics(characteristics, mService);
        return characteristics;
    }

    /**
     * Opens the device and posts onOpened on the handler (the main looper for a null handler).
     * If the service is not bound, onError(null, ERROR_PTZ_SERVICE) is posted instead; for an id
     * that is not listed, onError(null, ERROR_PTZ_DEVICE). The mode is not enforced: both modes
     * get a device that can move.
     */
    @Override
    public void open(String cameraId, @DeviceMode int mode, StateCallback callback,
                     Handler handler) {
        final Handler callbackHandler = (handler == null) ? new Handler(Looper.getMainLooper()) : handler;
        Log.d(TAG, "open: cameraId=" + cameraId + ", mode=" + mode);
        if (!mService.isReady()) {
            Log.e(TAG, "open: PTZF service not bound");
            callbackHandler.post(() -> callback.onError(null, StateCallback.ERROR_PTZ_SERVICE));
            return;
        }
        if (!PTZ_CAMERA_ID.equals(cameraId)) {
            Log.e(TAG, "open: no PTZ camera with id " + cameraId);
            callbackHandler.post(() -> callback.onError(null, StateCallback.ERROR_PTZ_DEVICE));
            return;
        }

        final OpenedDevice[] opened = new OpenedDevice[1];
        final PtzDeviceImpl device = new PtzDeviceImpl(mService, cameraId, () -> {
            // Runs from PtzDevice.close().
            if (mOpenedDevices.remove(opened[0])) {
                callbackHandler.post(() -> callback.onClosed(opened[0].mDevice));
            }
        });
        opened[0] = new OpenedDevice(device, callback, callbackHandler);
        mOpenedDevices.add(opened[0]);
        callbackHandler.post(() -> callback.onOpened(device));
    }
}
