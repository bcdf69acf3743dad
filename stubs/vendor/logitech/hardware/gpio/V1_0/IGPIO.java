// Stand-in for the vendor gpio@1.0 HAL interface IGPIO (GPIO ports by name). getService hands back
// the one in-process GpioDevice.
package vendor.logitech.hardware.gpio.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface IGPIO {

    static IGPIO getService(boolean retry) throws RemoteException {
        return GpioDevice.get();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    /** Returns the cookie of the registration, empty on failure. */
    String registerListener(String port, IGPIOListener listener) throws RemoteException;

    void unregisterListener(String cookie) throws RemoteException;

    boolean startMonitoring(String cookie) throws RemoteException;

    void stopMonitoring(String cookie) throws RemoteException;

    boolean setValue(String port, int value) throws RemoteException;

    /** 0 low, 1 high. */
    int getValue(String port) throws RemoteException;

    /** 0 in, 1 out initially high, 2 out initially low. */
    boolean setDirection(String port, int direction) throws RemoteException;

    /** 0 none, 1 rising, 2 falling, 3 both. */
    boolean setEdge(String port, int edge) throws RemoteException;
}
