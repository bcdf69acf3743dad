// Stand-in for the struct CommandData of the vendor logitech_hid@1.0 HAL (audio board commands):
// a command index and its payload bytes.
package vendor.fih.hardware.logitech_hid.V1_0;

import java.util.ArrayList;

public final class CommandData {
    public short commandIndex;
    public ArrayList<Byte> data = new ArrayList<>();

    @Override
    public String toString() {
        return "{commandIndex: " + commandIndex + ", data: " + data + "}";
    }
}
