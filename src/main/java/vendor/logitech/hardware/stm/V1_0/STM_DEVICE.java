/*
 * Names the three STM device codes HK, PT and ZF for log output. toString maps an exact code to
 * its name, and dumpBitfield lists HK first, then tests PT and ZF as masks.
 */
package vendor.logitech.hardware.stm.V1_0;

import java.util.ArrayList;

public final class STM_DEVICE {
    public static final int HK = 0;
    public static final int PT = 1;
    public static final int ZF = 2;

    public static final String toString(int o) {
        if (o == HK) {
            return "HK";
        }
        if (o == PT) {
            return "PT";
        }
        if (o == ZF) {
            return "ZF";
        }
        return "0x" + Integer.toHexString(o);
    }

    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        list.add("HK");
        if ((o & PT) == PT) {
            list.add("PT");
            flipped |= PT;
        }
        if ((o & ZF) == ZF) {
            list.add("ZF");
            flipped |= ZF;
        }
        // Only bits outside the matched masks reach this hex tail: 3 gives "HK | PT | ZF" with
        // none, while 4 gives "HK | 0x4".
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
};
