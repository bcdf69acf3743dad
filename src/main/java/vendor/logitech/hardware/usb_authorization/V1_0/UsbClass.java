/*
 * Holds USB class codes in the range 0 to 255 and renders them as text. toString returns the name
 * of the code equal to its argument; 4 and 12 have no constant here and print as "0x4" and "0xc".
 * dumpBitfield reads the argument as bit masks instead, so a single code can produce several
 * names. The class has only static members and keeps no state.
 */
package vendor.logitech.hardware.usb_authorization.V1_0;

import java.util.ArrayList;

/** * USB Class Codes */
public final class UsbClass {
    /**
     * In the USB standard, class 0 means the class is given in each interface descriptor rather
     * than for the whole device.
     */
    public static final int PER_INTERFACE = 0;
    public static final int AUDIO = 1;
    public static final int COMM = 2;
    public static final int HID = 3;
    public static final int PHYSICAL = 5;
    public static final int STILL_IMAGE = 6;
    public static final int PRINTER = 7;
    public static final int MASS_STORAGE = 8;
    public static final int HUB = 9;
    public static final int CDC_DATA = 10;
    public static final int CSCID = 11;
    public static final int CONTENT_SEC = 13;
    public static final int VIDEO = 14;
    public static final int WIRELESS_CONTROLLER = 224;
    public static final int MISC = 239;
    public static final int CLASS_APP_SPEC = 254;
    public static final int VENDOR_SPEC = 255;

    /**
     * The comparisons run in ascending order and stop at the first match; because every constant
     * holds a distinct value, the order does not change the result.
     */
    public static final String toString(int o) {
        if (o == PER_INTERFACE) {
            return "PER_INTERFACE";
        }
        if (o == AUDIO) {
            return "AUDIO";
        }
        if (o == COMM) {
            return "COMM";
        }
        if (o == HID) {
            return "HID";
        }
        if (o == PHYSICAL) {
            return "PHYSICAL";
        }
        if (o == STILL_IMAGE) {
            return "STILL_IMAGE";
        }
        if (o == PRINTER) {
            return "PRINTER";
        }
        if (o == MASS_STORAGE) {
            return "MASS_STORAGE";
        }
        if (o == HUB) {
            return "HUB";
        }
        if (o == CDC_DATA) {
            return "CDC_DATA";
        }
        if (o == CSCID) {
            return "CSCID";
        }
        if (o == CONTENT_SEC) {
            return "CONTENT_SEC";
        }
        if (o == VIDEO) {
            return "VIDEO";
        }
        if (o == WIRELESS_CONTROLLER) {
            return "WIRELESS_CONTROLLER";
        }
        if (o == MISC) {
            return "MISC";
        }
        if (o == CLASS_APP_SPEC) {
            return "CLASS_APP_SPEC";
        }
        if (o == VENDOR_SPEC) {
            return "VENDOR_SPEC";
        }
        return "0x" + Integer.toHexString(o);
    }

    /**
     * Each of the 16 non-zero constants is tested as a mask, and its name is added when all of its
     * bits are set in o. For HUB's code 9 (binary 1001), AUDIO (1), MASS_STORAGE (8) and HUB (9)
     * all match, so the result is "PER_INTERFACE | AUDIO | MASS_STORAGE | HUB". For 255 every
     * constant matches, since all of them fit in eight bits.
     */
    public static final String dumpBitfield(int o) {
        ArrayList<String> list = new ArrayList<>();
        int flipped = 0;
        // PER_INTERFACE is 0, so it heads the list for every input, including 0 itself.
        list.add("PER_INTERFACE");
        if ((o & AUDIO) == AUDIO) {
            list.add("AUDIO");
            flipped |= AUDIO;
        }
        if ((o & COMM) == COMM) {
            list.add("COMM");
            flipped |= COMM;
        }
        if ((o & HID) == HID) {
            list.add("HID");
            flipped |= HID;
        }
        if ((o & PHYSICAL) == PHYSICAL) {
            list.add("PHYSICAL");
            flipped |= PHYSICAL;
        }
        if ((o & STILL_IMAGE) == STILL_IMAGE) {
            list.add("STILL_IMAGE");
            flipped |= STILL_IMAGE;
        }
        if ((o & PRINTER) == PRINTER) {
            list.add("PRINTER");
            flipped |= PRINTER;
        }
        if ((o & MASS_STORAGE) == MASS_STORAGE) {
            list.add("MASS_STORAGE");
            flipped |= MASS_STORAGE;
        }
        if ((o & HUB) == HUB) {
            list.add("HUB");
            flipped |= HUB;
        }
        if ((o & CDC_DATA) == CDC_DATA) {
            list.add("CDC_DATA");
            flipped |= CDC_DATA;
        }
        if ((o & CSCID) == CSCID) {
            list.add("CSCID");
            flipped |= CSCID;
        }
        if ((o & CONTENT_SEC) == CONTENT_SEC) {
            list.add("CONTENT_SEC");
            flipped |= CONTENT_SEC;
        }
        if ((o & VIDEO) == VIDEO) {
            list.add("VIDEO");
            flipped |= VIDEO;
        }
        if ((o & WIRELESS_CONTROLLER) == WIRELESS_CONTROLLER) {
            list.add("WIRELESS_CONTROLLER");
            flipped |= WIRELESS_CONTROLLER;
        }
        if ((o & MISC) == MISC) {
            list.add("MISC");
            flipped |= MISC;
        }
        if ((o & CLASS_APP_SPEC) == CLASS_APP_SPEC) {
            list.add("CLASS_APP_SPEC");
            flipped |= CLASS_APP_SPEC;
        }
        if ((o & VENDOR_SPEC) == VENDOR_SPEC) {
            list.add("VENDOR_SPEC");
            flipped |= VENDOR_SPEC;
        }
        // Only bits beyond the matched masks are printed in hex, and any code over 255 leaves
        // some: 256 gives "PER_INTERFACE | 0x100".
        if (o != flipped) {
            list.add("0x" + Integer.toHexString(o & (~flipped)));
        }
        return String.join(" | ", list);
    }
};
