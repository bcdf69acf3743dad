/*
 * Turns PTZ state codes into readable text for logs: toString names one exact code, and
 * dumpBitfield reads the int as flag bits, joining matched names with " | ".
 */
package vendor.logi.hardware.LogiHALPtz.V1_0;

import java.util.ArrayList;

/** * AF/PTZ states.
  * This enum is used to indicate the state of the PTZ.
  */
public final class PTZState {
    public static final int AF_PTZ_INVALID = 0;
    public static final int AF_PTZ_READY = 1;

    public static final String toString(int o) {
        if (o == AF_PTZ_INVALID) {
            return "AF_PTZ_INVALID";
        }
        if (o == AF_PTZ_READY) {
            return "AF_PTZ_READY";
        }
        return "0x" + Integer.toHexString(o);
    }

    /**
     * The zero-valued name is listed whatever o is, so dumpBitfield(5) yields "AF_PTZ_INVALID |
     * AF_PTZ_READY | 0x4", and dumpBitfield(0) yields just "AF_PTZ_INVALID".
     */
    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        list.add("AF_PTZ_INVALID");
        if ((o & AF_PTZ_READY) == AF_PTZ_READY) {
            list.add("AF_PTZ_READY");
            flipped |= AF_PTZ_READY;
        }
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
};
