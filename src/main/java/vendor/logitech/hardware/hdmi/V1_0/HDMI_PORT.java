/*
 * Converts HDMI port numbers to names for display: toString returns the matching name or "0x" plus
 * lowercase hex, and dumpBitfield reads the value as flags.
 */
package vendor.logitech.hardware.hdmi.V1_0;

import java.util.ArrayList;

public final class HDMI_PORT {
    public static final int HDMI1 = 0;
    public static final int HDMI2 = 1;

    public static final String toString(int o) {
        if (o == HDMI1) {
            return "HDMI1";
        }
        if (o == HDMI2) {
            return "HDMI2";
        }
        return "0x" + Integer.toHexString(o);
    }

    /**
     * HDMI1 is listed first for any input because its value is 0; bits outside HDMI2 trail as hex,
     * so 3 gives "HDMI1 | HDMI2 | 0x2".
     */
    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        list.add("HDMI1");
        if ((o & HDMI2) == HDMI2) {
            list.add("HDMI2");
            flipped |= HDMI2;
        }
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
};
