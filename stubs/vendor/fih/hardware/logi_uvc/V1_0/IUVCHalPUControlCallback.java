// Stand-in for the vendor.fih.hardware.logi_uvc@1.0 HIDL callback IUVCHalPUControlCallback (UVC gadget
// HAL, not on this machine): a processing-unit control the USB host set. Stub is the class callers extend.
package vendor.fih.hardware.logi_uvc.V1_0;

import android.os.RemoteException;

public interface IUVCHalPUControlCallback {
    void onPUControlChanged(int key, int value) throws RemoteException;

    abstract class Stub implements IUVCHalPUControlCallback {
    }
}
