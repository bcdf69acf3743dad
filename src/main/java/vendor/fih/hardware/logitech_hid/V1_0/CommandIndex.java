/*
 * Defines the 16-bit command codes of a device command set as short constants and turns a code
 * back into readable text. toString gives the name of an exactly matching constant, or unsigned
 * hex if no constant matches. dumpBitfield reads the value as a set of bit masks and lists every
 * constant whose bits are all present, then adds hex for any bits left over. Neither method keeps
 * state between calls, so they can be used independently and in any order.
 */
package vendor.fih.hardware.logitech_hid.V1_0;

import java.util.ArrayList;

/**
 * Holder of constants and static helpers only; nothing in it needs an instance.
 */
public final class CommandIndex {
    /**
     * Codes are compared as signed shorts. Every code below is positive and fits a short
     * unchanged, except CMD_MAX_SUPPORTED.
     */
    public static final short CMD_SYNC_UART_DATA = 1;
    public static final short CMD_MUTE_BUTTON_EVENT_FROM_MICPOD = 18;
    /**
     * The codes from here through 287 all have 0x01 in the high byte (257 is 0x0101 and 287 is
     * 0x011F). Later groups start at 513 (0x0201), 769, 1025, 1281 and 1539.
     */
    public static final short CMD_SET_MIC_MUTE = 257;
    public static final short CMD_SET_MIC_GAIN = 258;
    public static final short CMD_SET_SPK_MUTE = 259;
    public static final short CMD_SET_SPK_GAIN = 260;
    public static final short CMD_DISABLE_AUDIO_PROCESS = 261;
    public static final short CMD_SELECT_MIC_CHANNEL = 262;
    public static final short CMD_SELECT_SPEAKER_NO = 263;
    public static final short CMD_SET_SPEAKER_LEVEL_PERCENTAGE = 264;
    public static final short CMD_SET_MIC_LEVEL_PERCENTAGE = 265;
    public static final short CMD_SET_USB_MICROPHONE_START_STOP_EVENT = 266;
    public static final short CMD_GET_SPEAKER_LEVEL_PERCENTAGE = 267;
    public static final short CMD_GET_MIC_LEVEL_PERCENTAGE = 268;
    public static final short CMD_GET_MIC_CURRENT_MUTE = 269;
    public static final short CMD_GET_MIC_CURRENT_GAIN = 270;
    public static final short CMD_GET_SPK_CURRENT_MUTE = 271;
    public static final short CMD_GET_SPK_CURRENT_GAIN = 272;
    public static final short CMD_GET_AUDIO_PROCESS_DISABLE = 273;
    public static final short CMD_GET_SELECT_MIC_CHANNEL = 274;
    public static final short CMD_GET_SELECT_SPEAKER_NO = 275;
    public static final short CMD_GET_USB_AUDIO_STREAM_STATUS = 276;
    /**
     * Codes 277 to 279 have no constant, so toString(278) falls through to the hex result "0x116".
     */
    public static final short CMD_SELECT_MIC_FOR_LEFT_USB = 280;
    public static final short CMD_SELECT_MIC_FOR_RIGHT_USB = 281;
    public static final short CMD_GET_MIC_FOR_LEFT_USB = 282;
    public static final short CMD_GET_MIC_FOR_RIGHT_USB = 283;
    public static final short CMD_SET_TONE_EVENT_TO_PLAY = 284;
    public static final short CMD_GET_LAST_TONE_EVENT_PLAYED = 285;
    public static final short CMD_NOTIFY_USB_MIC_AND_SPEAKER_EVENTS = 286;
    public static final short CMD_QUERY_WDT_STATUS = 287;
    public static final short CMD_REMOTE_KEY_PRESSED = 513;
    /**
     * The (short) cast on this and the following literals leaves each value unchanged, since none
     * of them exceeds 1539.
     */
    public static final short CMD_REMOTE_KEY_RELEASE = (short) 514;
    public static final short CMD_SET_LED_STATE_FROM_845 = (short) 769;
    public static final short CMD_SET_LED_STATE_FROM_STM = (short) 770;
    public static final short CMD_MICPOD_BUTTON_PRESSED = (short) 1025;
    public static final short CMD_MICPOD_PNP_EVENTS = (short) 1026;
    public static final short CMD_SPLITTER_PNP_EVENTS = (short) 1027;
    public static final short CMD_AUDIO_DEVICE_TOPOLOGY = (short) 1028;
    public static final short CMD_GET_ZYNQ_TEMPERTURE = (short) 1029;
    public static final short CMD_GET_STM_FW_VER = (short) 1281;
    /**
     * 1282 has no constant between these two codes, so toString(1282) returns "0x502".
     */
    public static final short CMD_GET_ZYNQ_FW_VER = (short) 1283;
    public static final short CMD_SET_USAGE_MODE = (short) 1287;
    public static final short CMD_GET_USAGE_MODE = (short) 1288;
    public static final short CMD_ZYNQ_FLASH_READ = (short) 1290;
    public static final short CMD_ZYNQ_FLASH_WRITE = (short) 1291;
    public static final short CMD_STM_SERIAL_NUMBER_READ = (short) 1292;
    public static final short CMD_STM_SERIAL_NUMBER_WRITE = (short) 1293;
    public static final short CMD_STM_SERIAL_TRACKEING_READ = (short) 1294;
    public static final short CMD_STM_SERIAL_TRACKEING_WRITE = (short) 1295;
    public static final short CMD_GET_HARDWARE_REVISION = (short) 1296;
    public static final short CMD_SET_MOTOR_STATUS_EVENTS = (short) 1297;
    public static final short CMD_GET_MOTOR_STATUS_EVENTS = (short) 1298;
    public static final short CMD_NOTIFY_AUDIO_BOARD_STATUS = (short) 1539;
    /**
     * As a short, -1 reads as 0xFFFF unsigned. It is the only mask with all sixteen bits set, so
     * dumpBitfield matches it only when the input is also -1.
     */
    public static final short CMD_MAX_SUPPORTED = -1;
    /**
     * Alias sharing code 286 with CMD_NOTIFY_USB_MIC_AND_SPEAKER_EVENTS, so a receiver holding
     * only the number cannot tell the two apart. toString reports 286 under the USB name, while
     * dumpBitfield lists both names.
     */
    public static final short CMD_NOTIFY_HOST_MODE_MIC_AND_SPEAKER_EVENTS = CMD_NOTIFY_USB_MIC_AND_SPEAKER_EVENTS;

    /**
     * Tests the codes one after another and returns on the first exact match. The int comparison
     * promotes o with its sign, so (short)0xFFFF equals -1 and matches only CMD_MAX_SUPPORTED. Any
     * code without a constant reaches the hex fallback at the end.
     */
    public static final String toString(short o) {
        if (o == 1) {
            return "CMD_SYNC_UART_DATA";
        }
        if (o == 18) {
            return "CMD_MUTE_BUTTON_EVENT_FROM_MICPOD";
        }
        if (o == 257) {
            return "CMD_SET_MIC_MUTE";
        }
        if (o == 258) {
            return "CMD_SET_MIC_GAIN";
        }
        if (o == 259) {
            return "CMD_SET_SPK_MUTE";
        }
        if (o == 260) {
            return "CMD_SET_SPK_GAIN";
        }
        if (o == 261) {
            return "CMD_DISABLE_AUDIO_PROCESS";
        }
        if (o == 262) {
            return "CMD_SELECT_MIC_CHANNEL";
        }
        if (o == 263) {
            return "CMD_SELECT_SPEAKER_NO";
        }
        if (o == 264) {
            return "CMD_SET_SPEAKER_LEVEL_PERCENTAGE";
        }
        if (o == 265) {
            return "CMD_SET_MIC_LEVEL_PERCENTAGE";
        }
        if (o == 266) {
            return "CMD_SET_USB_MICROPHONE_START_STOP_EVENT";
        }
        if (o == 267) {
            return "CMD_GET_SPEAKER_LEVEL_PERCENTAGE";
        }
        if (o == 268) {
            return "CMD_GET_MIC_LEVEL_PERCENTAGE";
        }
        if (o == 269) {
            return "CMD_GET_MIC_CURRENT_MUTE";
        }
        if (o == 270) {
            return "CMD_GET_MIC_CURRENT_GAIN";
        }
        if (o == 271) {
            return "CMD_GET_SPK_CURRENT_MUTE";
        }
        if (o == 272) {
            return "CMD_GET_SPK_CURRENT_GAIN";
        }
        if (o == 273) {
            return "CMD_GET_AUDIO_PROCESS_DISABLE";
        }
        if (o == 274) {
            return "CMD_GET_SELECT_MIC_CHANNEL";
        }
        if (o == 275) {
            return "CMD_GET_SELECT_SPEAKER_NO";
        }
        if (o == 276) {
            return "CMD_GET_USB_AUDIO_STREAM_STATUS";
        }
        if (o == 280) {
            return "CMD_SELECT_MIC_FOR_LEFT_USB";
        }
        if (o == 281) {
            return "CMD_SELECT_MIC_FOR_RIGHT_USB";
        }
        if (o == 282) {
            return "CMD_GET_MIC_FOR_LEFT_USB";
        }
        if (o == 283) {
            return "CMD_GET_MIC_FOR_RIGHT_USB";
        }
        if (o == 284) {
            return "CMD_SET_TONE_EVENT_TO_PLAY";
        }
        if (o == 285) {
            return "CMD_GET_LAST_TONE_EVENT_PLAYED";
        }
        // 286 is answered here, before the alias name is tested, because the method returns at the
        // first equal code.
        if (o == 286) {
            return "CMD_NOTIFY_USB_MIC_AND_SPEAKER_EVENTS";
        }
        if (o == 286) {
            return "CMD_NOTIFY_HOST_MODE_MIC_AND_SPEAKER_EVENTS";
        }
        if (o == 287) {
            return "CMD_QUERY_WDT_STATUS";
        }
        if (o == 513) {
            return "CMD_REMOTE_KEY_PRESSED";
        }
        if (o == 514) {
            return "CMD_REMOTE_KEY_RELEASE";
        }
        if (o == 769) {
            return "CMD_SET_LED_STATE_FROM_845";
        }
        if (o == 770) {
            return "CMD_SET_LED_STATE_FROM_STM";
        }
        if (o == 1025) {
            return "CMD_MICPOD_BUTTON_PRESSED";
        }
        if (o == 1026) {
            return "CMD_MICPOD_PNP_EVENTS";
        }
        if (o == 1027) {
            return "CMD_SPLITTER_PNP_EVENTS";
        }
        if (o == 1028) {
            return "CMD_AUDIO_DEVICE_TOPOLOGY";
        }
        if (o == 1029) {
            return "CMD_GET_ZYNQ_TEMPERTURE";
        }
        if (o == 1281) {
            return "CMD_GET_STM_FW_VER";
        }
        if (o == 1283) {
            return "CMD_GET_ZYNQ_FW_VER";
        }
        if (o == 1287) {
            return "CMD_SET_USAGE_MODE";
        }
        if (o == 1288) {
            return "CMD_GET_USAGE_MODE";
        }
        if (o == 1290) {
            return "CMD_ZYNQ_FLASH_READ";
        }
        if (o == 1291) {
            return "CMD_ZYNQ_FLASH_WRITE";
        }
        if (o == 1292) {
            return "CMD_STM_SERIAL_NUMBER_READ";
        }
        if (o == 1293) {
            return "CMD_STM_SERIAL_NUMBER_WRITE";
        }
        if (o == 1294) {
            return "CMD_STM_SERIAL_TRACKEING_READ";
        }
        if (o == 1295) {
            return "CMD_STM_SERIAL_TRACKEING_WRITE";
        }
        if (o == 1296) {
            return "CMD_GET_HARDWARE_REVISION";
        }
        if (o == 1297) {
            return "CMD_SET_MOTOR_STATUS_EVENTS";
        }
        if (o == 1298) {
            return "CMD_GET_MOTOR_STATUS_EVENTS";
        }
        if (o == 1539) {
            return "CMD_NOTIFY_AUDIO_BOARD_STATUS";
        }
        if (o == -1) {
            return "CMD_MAX_SUPPORTED";
        }
        // Short.toUnsignedInt keeps negative codes to four hex digits: (short)0x8000 gives
        // "0x8000" rather than the sign-extended "0xffff8000". An unknown positive code such as
        // 300 gives "0x12c".
        return "0x" + Integer.toHexString(Short.toUnsignedInt(o));
    }

    /**
     * Reads o as a set of bits and adds the name of every constant whose bits are all set in o,
     * not just an exact match. The codes overlap in their bits, so one value can yield several
     * names. For example, 259 (0x103) contains 1, 257, 258 and 259, which gives
     * "CMD_SYNC_UART_DATA | CMD_SET_MIC_MUTE | CMD_SET_MIC_GAIN | CMD_SET_SPK_MUTE".
     */
    public static final String dumpBitfield(short o) {
        // Names collect in the order the checks run, which follows the order of the constants
        // above. They are joined with " | " at the end.
        ArrayList<String> list = new ArrayList<>();
        // Union of the bits of all matched constants. It is compared with o afterwards to find
        // bits that no matched constant explains.
        short flipped = 0;
        if ((o & 1) == 1) {
            list.add("CMD_SYNC_UART_DATA");
            // Same result as flipped | 1, because flipped is still zero at this point.
            flipped = (short) (0 | 1);
        }
        // The test is (o & c) == c, so every bit of c must be present in o. 18 is 0x12, so an
        // input of 0x13 matches both this check and CMD_SYNC_UART_DATA.
        if ((o & 18) == 18) {
            list.add("CMD_MUTE_BUTTON_EVENT_FROM_MICPOD");
            flipped = (short) (flipped | 18);
        }
        // 257 (0x101) includes bit 0, so any input that matches here has already matched
        // CMD_SYNC_UART_DATA above.
        if ((o & 257) == 257) {
            list.add("CMD_SET_MIC_MUTE");
            flipped = (short) (flipped | 257);
        }
        if ((o & 258) == 258) {
            list.add("CMD_SET_MIC_GAIN");
            flipped = (short) (flipped | 258);
        }
        if ((o & 259) == 259) {
            list.add("CMD_SET_SPK_MUTE");
            flipped = (short) (flipped | 259);
        }
        if ((o & 260) == 260) {
            list.add("CMD_SET_SPK_GAIN");
            flipped = (short) (flipped | 260);
        }
        if ((o & 261) == 261) {
            list.add("CMD_DISABLE_AUDIO_PROCESS");
            flipped = (short) (flipped | 261);
        }
        if ((o & 262) == 262) {
            list.add("CMD_SELECT_MIC_CHANNEL");
            flipped = (short) (flipped | 262);
        }
        if ((o & 263) == 263) {
            list.add("CMD_SELECT_SPEAKER_NO");
            flipped = (short) (flipped | 263);
        }
        if ((o & 264) == 264) {
            list.add("CMD_SET_SPEAKER_LEVEL_PERCENTAGE");
            flipped = (short) (flipped | 264);
        }
        if ((o & 265) == 265) {
            list.add("CMD_SET_MIC_LEVEL_PERCENTAGE");
            flipped = (short) (flipped | 265);
        }
        if ((o & 266) == 266) {
            list.add("CMD_SET_USB_MICROPHONE_START_STOP_EVENT");
            flipped = (short) (flipped | 266);
        }
        if ((o & 267) == 267) {
            list.add("CMD_GET_SPEAKER_LEVEL_PERCENTAGE");
            flipped = (short) (flipped | 267);
        }
        if ((o & 268) == 268) {
            list.add("CMD_GET_MIC_LEVEL_PERCENTAGE");
            flipped = (short) (flipped | 268);
        }
        if ((o & 269) == 269) {
            list.add("CMD_GET_MIC_CURRENT_MUTE");
            flipped = (short) (flipped | 269);
        }
        if ((o & 270) == 270) {
            list.add("CMD_GET_MIC_CURRENT_GAIN");
            flipped = (short) (flipped | 270);
        }
        if ((o & 271) == 271) {
            list.add("CMD_GET_SPK_CURRENT_MUTE");
            flipped = (short) (flipped | 271);
        }
        if ((o & 272) == 272) {
            list.add("CMD_GET_SPK_CURRENT_GAIN");
            flipped = (short) (flipped | 272);
        }
        if ((o & 273) == 273) {
            list.add("CMD_GET_AUDIO_PROCESS_DISABLE");
            flipped = (short) (flipped | 273);
        }
        if ((o & 274) == 274) {
            list.add("CMD_GET_SELECT_MIC_CHANNEL");
            flipped = (short) (flipped | 274);
        }
        if ((o & 275) == 275) {
            list.add("CMD_GET_SELECT_SPEAKER_NO");
            flipped = (short) (flipped | 275);
        }
        if ((o & 276) == 276) {
            list.add("CMD_GET_USB_AUDIO_STREAM_STATUS");
            flipped = (short) (flipped | 276);
        }
        if ((o & 280) == 280) {
            list.add("CMD_SELECT_MIC_FOR_LEFT_USB");
            flipped = (short) (flipped | 280);
        }
        if ((o & 281) == 281) {
            list.add("CMD_SELECT_MIC_FOR_RIGHT_USB");
            flipped = (short) (flipped | 281);
        }
        if ((o & 282) == 282) {
            list.add("CMD_GET_MIC_FOR_LEFT_USB");
            flipped = (short) (flipped | 282);
        }
        if ((o & 283) == 283) {
            list.add("CMD_GET_MIC_FOR_RIGHT_USB");
            flipped = (short) (flipped | 283);
        }
        if ((o & 284) == 284) {
            list.add("CMD_SET_TONE_EVENT_TO_PLAY");
            flipped = (short) (flipped | 284);
        }
        if ((o & 285) == 285) {
            list.add("CMD_GET_LAST_TONE_EVENT_PLAYED");
            flipped = (short) (flipped | 285);
        }
        if ((o & 286) == 286) {
            list.add("CMD_NOTIFY_USB_MIC_AND_SPEAKER_EVENTS");
            flipped = (short) (flipped | 286);
        }
        // Same mask as the check above, so any input containing the bits of 286 adds both the USB
        // name and the host-mode name.
        if ((o & 286) == 286) {
            list.add("CMD_NOTIFY_HOST_MODE_MIC_AND_SPEAKER_EVENTS");
            flipped = (short) (flipped | 286);
        }
        if ((o & 287) == 287) {
            list.add("CMD_QUERY_WDT_STATUS");
            flipped = (short) (flipped | 287);
        }
        if ((o & 513) == 513) {
            list.add("CMD_REMOTE_KEY_PRESSED");
            flipped = (short) (flipped | 513);
        }
        if ((o & 514) == 514) {
            list.add("CMD_REMOTE_KEY_RELEASE");
            flipped = (short) (flipped | 514);
        }
        if ((o & 769) == 769) {
            list.add("CMD_SET_LED_STATE_FROM_845");
            flipped = (short) (flipped | 769);
        }
        if ((o & 770) == 770) {
            list.add("CMD_SET_LED_STATE_FROM_STM");
            flipped = (short) (flipped | 770);
        }
        if ((o & 1025) == 1025) {
            list.add("CMD_MICPOD_BUTTON_PRESSED");
            flipped = (short) (flipped | 1025);
        }
        if ((o & 1026) == 1026) {
            list.add("CMD_MICPOD_PNP_EVENTS");
            flipped = (short) (flipped | 1026);
        }
        if ((o & 1027) == 1027) {
            list.add("CMD_SPLITTER_PNP_EVENTS");
            flipped = (short) (flipped | 1027);
        }
        if ((o & 1028) == 1028) {
            list.add("CMD_AUDIO_DEVICE_TOPOLOGY");
            flipped = (short) (flipped | 1028);
        }
        if ((o & 1029) == 1029) {
            list.add("CMD_GET_ZYNQ_TEMPERTURE");
            flipped = (short) (flipped | 1029);
        }
        // 1281 (0x501) contains the bits of 1, 257 and 1025. An input of exactly 1281 therefore
        // lists CMD_SYNC_UART_DATA, CMD_SET_MIC_MUTE, CMD_MICPOD_BUTTON_PRESSED and
        // CMD_GET_STM_FW_VER, in that order.
        if ((o & 1281) == 1281) {
            list.add("CMD_GET_STM_FW_VER");
            flipped = (short) (flipped | 1281);
        }
        if ((o & 1283) == 1283) {
            list.add("CMD_GET_ZYNQ_FW_VER");
            flipped = (short) (flipped | 1283);
        }
        if ((o & 1287) == 1287) {
            list.add("CMD_SET_USAGE_MODE");
            flipped = (short) (flipped | 1287);
        }
        if ((o & 1288) == 1288) {
            list.add("CMD_GET_USAGE_MODE");
            flipped = (short) (flipped | 1288);
        }
        if ((o & 1290) == 1290) {
            list.add("CMD_ZYNQ_FLASH_READ");
            flipped = (short) (flipped | 1290);
        }
        if ((o & 1291) == 1291) {
            list.add("CMD_ZYNQ_FLASH_WRITE");
            flipped = (short) (flipped | 1291);
        }
        if ((o & 1292) == 1292) {
            list.add("CMD_STM_SERIAL_NUMBER_READ");
            flipped = (short) (flipped | 1292);
        }
        if ((o & 1293) == 1293) {
            list.add("CMD_STM_SERIAL_NUMBER_WRITE");
            flipped = (short) (flipped | 1293);
        }
        if ((o & 1294) == 1294) {
            list.add("CMD_STM_SERIAL_TRACKEING_READ");
            flipped = (short) (flipped | 1294);
        }
        if ((o & 1295) == 1295) {
            list.add("CMD_STM_SERIAL_TRACKEING_WRITE");
            flipped = (short) (flipped | 1295);
        }
        if ((o & 1296) == 1296) {
            list.add("CMD_GET_HARDWARE_REVISION");
            flipped = (short) (flipped | 1296);
        }
        if ((o & 1297) == 1297) {
            list.add("CMD_SET_MOTOR_STATUS_EVENTS");
            flipped = (short) (flipped | 1297);
        }
        if ((o & 1298) == 1298) {
            list.add("CMD_GET_MOTOR_STATUS_EVENTS");
            flipped = (short) (flipped | 1298);
        }
        if ((o & 1539) == 1539) {
            list.add("CMD_NOTIFY_AUDIO_BOARD_STATUS");
            flipped = (short) (flipped | 1539);
        }
        // o & -1 is o itself, so this matches only when o is -1, with all sixteen bits set. In
        // that case every earlier check has matched too, so every name is listed. flipped then
        // becomes -1, so no hex remainder follows.
        if ((o & -1) == -1) {
            list.add("CMD_MAX_SUPPORTED");
            flipped = (short) (flipped | -1);
        }
        // flipped only gathers bits that are already in o. If the two differ, some bits of o
        // belong to no matched constant.
        if (o != flipped) {
            // Clears the explained bits and prints the rest as unsigned hex. For 0x1001, only
            // CMD_SYNC_UART_DATA matches and flipped is 1, so the remainder prints as "0x1000".
            // The unsigned conversion prints a set sign bit as "0x8000" rather than "0xffff8000".
            list.add("0x" + Integer.toHexString(Short.toUnsignedInt((short) (o & (~flipped)))));
        }
        // For any nonzero o the list holds at least one entry, either a name or the hex remainder.
        // An input of 0 matches no mask, leaves flipped equal to o and joins an empty list.
        return String.join(" | ", list);
    }
}
