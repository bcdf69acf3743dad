// Stand-in for the vendor usb_authorization@1.0 HAL callback interface IUsbAuthorizationListener:
// a plugged device was (de)authorized, or removed. Stub is the in-process base callers extend.
package vendor.logitech.hardware.usb_authorization.V1_0;

public interface IUsbAuthorizationListener {

    void onAuthorizationChanged(UsbDevice device);

    void onDeviceRemoved(UsbDevice device);

    abstract class Stub implements IUsbAuthorizationListener {
    }
}
