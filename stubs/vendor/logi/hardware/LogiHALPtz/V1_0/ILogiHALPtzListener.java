// Stand-in for the vendor.logi.hardware.LogiHALPtz@1.0 HIDL callback ILogiHALPtzListener (device HAL,
// not on this machine): motor start/stop events. Stub is the class callers extend.
package vendor.logi.hardware.LogiHALPtz.V1_0;

import android.os.RemoteException;

public interface ILogiHALPtzListener {
    /** type: 0 pan, 1 tilt, 2 zoom, 3 focus; status: true while the motor moves. */
    void OnMotorStateChange(int type, boolean status) throws RemoteException;

    abstract class Stub implements ILogiHALPtzListener {
    }
}
