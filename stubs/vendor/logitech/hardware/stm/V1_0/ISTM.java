// Stand-in for the vendor stm@1.0 HAL interface ISTM (the STM controllers: HK with the USB hub and
// main board power, PT, ZF; see STM_DEVICE). getService hands back the one in-process StmDevice.
package vendor.logitech.hardware.stm.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface ISTM {

    static ISTM getService(boolean retry) throws RemoteException {
        return StmDevice.get();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;

    /** Returns the cookie of the registration. */
    String registerCallback(int device, ISTMCallback callback) throws RemoteException;

    void unregisterCallback(String cookie) throws RemoteException;

    /** Starts flashing the image; progress comes through ISTMCallback.onUpdate. */
    void load(int device, String imagePath, String cookie) throws RemoteException;

    String getVersion(int device) throws RemoteException;

    String getHwVersion(int device) throws RemoteException;

    boolean isAvailable(int device) throws RemoteException;

    boolean isUsbPlugged() throws RemoteException;

    boolean setHubMode(int device, int mode) throws RemoteException;

    int getHubMode(int device) throws RemoteException;

    /** 0 on, 1 off, 2 standby. */
    boolean setMainBoardPowerState(int device, int state) throws RemoteException;

    int getMainBoardPowerState(int device) throws RemoteException;
}
