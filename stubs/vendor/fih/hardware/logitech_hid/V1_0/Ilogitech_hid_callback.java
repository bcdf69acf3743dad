// Stand-in for the vendor logitech_hid@1.0 HAL callback interface Ilogitech_hid_callback: command
// replies and unsolicited audio board events. Stub is the in-process base that callers extend.
package vendor.fih.hardware.logitech_hid.V1_0;

public interface Ilogitech_hid_callback {

    void notifyHIDCommand(int status, CommandData response);

    abstract class Stub implements Ilogitech_hid_callback {
    }
}
