// Stand-in for the vendor usb_authorization@1.0 HAL interface IUsbAuthorization (USB device white
// lists). getService hands back the one in-process UsbAuthorizationDevice.
package vendor.logitech.hardware.usb_authorization.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IUsbAuthorization {

    /**
     * Ignores retry and returns the in-process device; generated HIDL code looks the service up in
     * hwservicemanager, waiting for it on retry.
     */
    static IUsbAuthorization getService(boolean retry) throws RemoteException {
        return UsbAuthorizationDevice.get();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;

    void enableWhiteList(boolean enable) throws RemoteException;

    boolean isWhiteListEnabled() throws RemoteException;

    ArrayList<UsbDevice> getStaticWhiteList() throws RemoteException;

    ArrayList<UsbDevice> getExtendedWhiteList() throws RemoteException;

    boolean addDeviceToExtendedWhiteList(UsbDevice device) throws RemoteException;

    boolean removeDeviceFromExtendedWhiteList(UsbDevice device) throws RemoteException;

    boolean addUsbClassToExtendedWhiteList(int usbClass) throws RemoteException;

    boolean removeUsbClassFromExtendedWhiteList(int usbClass) throws RemoteException;

    /** Returns the cookie of the registration. */
    String registerListener(IUsbAuthorizationListener listener) throws RemoteException;

    void unregisterListener(String cookie) throws RemoteException;
}
