/*
 * Names the HDMI direction codes IN and OUT. toString handles a single exact value, and
 * dumpBitfield reads the value as flags, always leading with IN because IN is 0.
 */
package vendor.logitech.hardware.hdmi.V1_0;

import java.util.ArrayList;

public final class HDMI_TYPE {
    public static final int IN = 0;
    public static final int OUT = 1;

    public static final String toString(int o) {
        if (o == IN) {
            return "IN";
        }
        if (o == OUT) {
            return "OUT";
        }
        return "0x" + Integer.toHexString(o);
    }

    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        list.add("IN");
        if ((o & OUT) == OUT) {
            list.add("OUT");
            flipped |= OUT;
        }
        // Leftover bits print as hex: 6 gives "IN | 0x6", since 6 & OUT is 0.
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
};
