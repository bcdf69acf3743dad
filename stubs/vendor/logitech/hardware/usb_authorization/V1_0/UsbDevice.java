// Stand-in for the struct UsbDevice of the vendor usb_authorization@1.0 HAL: a USB device (or, in
// the extended white list, a whole USB class when vid and pid are 0) and whether it is authorized.
package vendor.logitech.hardware.usb_authorization.V1_0;

public final class UsbDevice {
    public boolean authorized;
    public int vid;
    public int pid;
    /** One of the UsbClass codes. */
    public int usbClass;
    public String manufacturer = "";
    public String product = "";

    @Override
    public String toString() {
        return "{authorized: " + authorized + ", vid: " + vid + ", pid: " + pid + ", usbClass: "
                + usbClass + ", manufacturer: " + manufacturer + ", product: " + product + "}";
    }
}
