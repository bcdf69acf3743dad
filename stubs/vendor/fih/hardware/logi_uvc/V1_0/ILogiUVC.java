// Stand-in for the vendor.fih.hardware.logi_uvc@1.0 HIDL interface ILogiUVC (the UVC gadget HAL that
// carries the camera to the USB host, not on this machine), with only the members the callers use.
// getService hands back the one in-process stand-in device, LogiUVCDevice.
package vendor.fih.hardware.logi_uvc.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface ILogiUVC {

    static ILogiUVC getService() throws RemoteException {
        return LogiUVCDevice.getInstance();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;

    void setStateCallback(IUVCHalStateCallback callback) throws RemoteException;

    void setPUControlCallback(IUVCHalPUControlCallback callback) throws RemoteException;

    void setCameraControlCallback(IUVCHalCameraControlCallback callback) throws RemoteException;

    /** The processing-unit values now applied to the camera, answered to the host's GET requests. */
    void notifyCameraPU(Camera_PU pu) throws RemoteException;

    /** The camera-terminal values now applied to the camera, answered to the host's GET requests. */
    void notifyCameraControl(Camera_control ct) throws RemoteException;

    /** A frame has been written into the shared frame mapping; send it to the host. */
    void handleFrame() throws RemoteException;
}
