// Stand-in for the vendor.fih.hardware.logi_uvc@1.0 HIDL callback IUVCHalStateCallback (UVC gadget HAL,
// not on this machine): stream state and the format, size and frame rate the USB host asks for.
// Stub is the class callers extend.
package vendor.fih.hardware.logi_uvc.V1_0;

import android.os.RemoteException;

public interface IUVCHalStateCallback {
    void onUVCStateUpdate(int state) throws RemoteException;

    void onFormatChanged(int format) throws RemoteException;

    void onResolutionChanged(int width, int height) throws RemoteException;

    void onFPSChanged(int fps) throws RemoteException;

    abstract class Stub implements IUVCHalStateCallback {
    }
}
