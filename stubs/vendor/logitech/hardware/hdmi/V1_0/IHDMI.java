// Stand-in for the vendor hdmi@1.0 HAL interface IHDMI (HDMI ports, HDMI-in feed, CEC). Ports and
// types are HDMI_PORT and HDMI_TYPE; CEC is 0 on, 1 off. getService hands back the one in-process
// HdmiDevice.
package vendor.logitech.hardware.hdmi.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface IHDMI {

    static IHDMI getService(boolean retry) throws RemoteException {
        return HdmiDevice.get();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;

    boolean isHdmiInEnabled() throws RemoteException;

    boolean setHdmiIn(boolean enable) throws RemoteException;

    boolean isPortAvailable(int port, int type) throws RemoteException;

    boolean isCecAvailable(int port, int cec) throws RemoteException;

    boolean isConnected(int port, int type) throws RemoteException;

    boolean sendCEC(int port, int cec) throws RemoteException;
}
