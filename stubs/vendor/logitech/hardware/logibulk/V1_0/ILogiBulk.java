// Stand-in for the vendor logibulk@1.0 HAL interface ILogiBulk (the USB gadget bulk functions that
// a host PC talks to, e.g. "upd" for pushed updates). getService hands back the one in-process
// LogiBulkDevice.
package vendor.logitech.hardware.logibulk.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface ILogiBulk {

    static ILogiBulk getService() throws RemoteException {
        return LogiBulkDevice.get();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    /** Path of the endpoint the device reads what the host sends; empty if there is none. */
    String getReadEndPointPath(String bulkInterface) throws RemoteException;

    /** Path of the endpoint the device writes for the host to read; empty if there is none. */
    String getWriteEndPointPath(String bulkInterface) throws RemoteException;

    ILogiFile open(String endPointPath) throws RemoteException;
}
