/*
 * Names the motor axes and a SIZE constant for logging. toString returns the name equal to its
 * argument, or "0x" plus lowercase hex for other values. dumpBitfield tests each non-zero constant
 * as a bit mask and collects every name whose bits are all set in the input.
 */
package vendor.logi.hardware.LogiHALPtz.V1_0;

import java.util.ArrayList;

/** * PTZ/F motor types */
public final class PtzfMotorType {
    public static final int PAN = 0;
    public static final int TILT = 1;
    public static final int ZOOM = 2;
    public static final int FOCUS = 3;
    public static final int SIZE = 4;

    public static final String toString(int o) {
        if (o == PAN) {
            return "PAN";
        }
        if (o == TILT) {
            return "TILT";
        }
        if (o == ZOOM) {
            return "ZOOM";
        }
        if (o == FOCUS) {
            return "FOCUS";
        }
        if (o == SIZE) {
            return "SIZE";
        }
        return "0x" + Integer.toHexString(o);
    }

    /**
     * The masks overlap because the values run from 0 to 4: for o=3, TILT (1), ZOOM (2) and FOCUS
     * (3) all match, flipped ends at 3, and the result is "PAN | TILT | ZOOM | FOCUS" with no hex
     * tail.
     */
    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        list.add("PAN");
        if ((o & TILT) == TILT) {
            list.add("TILT");
            flipped |= TILT;
        }
        if ((o & ZOOM) == ZOOM) {
            list.add("ZOOM");
            flipped |= ZOOM;
        }
        if ((o & FOCUS) == FOCUS) {
            list.add("FOCUS");
            flipped |= FOCUS;
        }
        if ((o & SIZE) == SIZE) {
            list.add("SIZE");
            flipped |= SIZE;
        }
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
};
