/*
 * Turns status codes 0 through 8 into their names for logs. toString checks the codes in order and
 * returns the name of the one that matches. Any other value, such as 9, becomes "0x" plus
 * lowercase hex, and a negative value such as -1 prints as its unsigned form "0xffffffff".
 * dumpBitfield reads the value as a set of masks instead.
 */
package vendor.logitech.hardware.stm.V1_0;

import java.util.ArrayList;

public final class STM_STATUS {
    public static final int STARTED = 0;
    public static final int IN_PROGRESS = 1;
    public static final int SUCCESSFUL = 2;
    public static final int TIMEOUT = 3;
    public static final int FAILED = 4;
    public static final int NOT_AVAILABLE = 5;
    public static final int REBOOT_FAILED = 6;
    public static final int SET_BOOTCLOCK_FAILED = 7;
    public static final int SET_CAM_POWER_FAILED = 8;

    public static final String toString(int o) {
        if (o == STARTED) {
            return "STARTED";
        }
        if (o == IN_PROGRESS) {
            return "IN_PROGRESS";
        }
        if (o == SUCCESSFUL) {
            return "SUCCESSFUL";
        }
        if (o == TIMEOUT) {
            return "TIMEOUT";
        }
        if (o == FAILED) {
            return "FAILED";
        }
        if (o == NOT_AVAILABLE) {
            return "NOT_AVAILABLE";
        }
        if (o == REBOOT_FAILED) {
            return "REBOOT_FAILED";
        }
        if (o == SET_BOOTCLOCK_FAILED) {
            return "SET_BOOTCLOCK_FAILED";
        }
        if (o == SET_CAM_POWER_FAILED) {
            return "SET_CAM_POWER_FAILED";
        }
        return "0x" + Integer.toHexString(o);
    }

    /**
     * Each constant from IN_PROGRESS to SET_CAM_POWER_FAILED is used as a mask, and because most
     * share bits, one code can list several names: 5 matches IN_PROGRESS (1), FAILED (4) and
     * NOT_AVAILABLE (5), giving "STARTED | IN_PROGRESS | FAILED | NOT_AVAILABLE". STARTED heads
     * every result because its value is 0.
     */
    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        list.add("STARTED");
        if ((o & IN_PROGRESS) == IN_PROGRESS) {
            list.add("IN_PROGRESS");
            flipped |= IN_PROGRESS;
        }
        if ((o & SUCCESSFUL) == SUCCESSFUL) {
            list.add("SUCCESSFUL");
            flipped |= SUCCESSFUL;
        }
        if ((o & TIMEOUT) == TIMEOUT) {
            list.add("TIMEOUT");
            flipped |= TIMEOUT;
        }
        if ((o & FAILED) == FAILED) {
            list.add("FAILED");
            flipped |= FAILED;
        }
        if ((o & NOT_AVAILABLE) == NOT_AVAILABLE) {
            list.add("NOT_AVAILABLE");
            flipped |= NOT_AVAILABLE;
        }
        if ((o & REBOOT_FAILED) == REBOOT_FAILED) {
            list.add("REBOOT_FAILED");
            flipped |= REBOOT_FAILED;
        }
        if ((o & SET_BOOTCLOCK_FAILED) == SET_BOOTCLOCK_FAILED) {
            list.add("SET_BOOTCLOCK_FAILED");
            flipped |= SET_BOOTCLOCK_FAILED;
        }
        if ((o & SET_CAM_POWER_FAILED) == SET_CAM_POWER_FAILED) {
            list.add("SET_CAM_POWER_FAILED");
            flipped |= SET_CAM_POWER_FAILED;
        }
        // flipped is the OR of all matched masks, so a hex tail appears only for bits that no
        // constant covers: 16 gives "STARTED | 0x10", while 5 leaves none because 1|4|5 is 5.
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
};
