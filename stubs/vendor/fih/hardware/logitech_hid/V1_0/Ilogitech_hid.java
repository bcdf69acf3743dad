// Stand-in for the vendor logitech_hid@1.0 HAL interface Ilogitech_hid (the audio board reached
// over HID). getService hands back the one in-process LogitechHidDevice.
package vendor.fih.hardware.logitech_hid.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface Ilogitech_hid {

    static Ilogitech_hid getService(boolean retry) throws RemoteException {
        return LogitechHidDevice.get();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;

    /** Returns 0 when the command was taken, 1 when the board does not know it. */
    int sendHIDCommand(short commandIndex, CommandData param, Ilogitech_hid_callback callback)
            throws RemoteException;

    /** Returns the id of the registered callback, -1 on failure. */
    int registerCallBackFunction(Ilogitech_hid_callback callback) throws RemoteException;

    void unregisterCallBackFunction(int id) throws RemoteException;
}
