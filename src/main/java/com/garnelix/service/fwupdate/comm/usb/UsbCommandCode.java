package com.garnelix.service.fwupdate.comm.usb;

/**
 * Enumeration class representing different commands for USB communication with remote device.
 */
public enum UsbCommandCode {

    /**
     * The second value is the payload size of the ACK/NACK sent in reply to this command.
     * END_TRANSFER replies carry 8 bytes (command code plus result), and the other commands carry
     * 4 (command code only).
     */
    CMD_INIT_PUSH(0xCC01, 4),
    CMD_START_TRANSFER(0xCC02, 4),
    CMD_DATA(0xCC03, 4),
    CMD_END_TRANSFER(0xCC04, 8),
    CMD_UNINIT_PUSH(0xCC05, 4),
    CMD_ACK(0xFF01, 0),
    CMD_NACK(0xFF02, 0),
    CMD_UNKNOWN(0x00, 0);


    private final int mCodeValue;
    private final int mAckPayloadSize;

    UsbCommandCode(final int codeValue, final int ackPayloadSize) {
        this.mCodeValue = codeValue;
        this.mAckPayloadSize = ackPayloadSize;
    }

    /**
     * Gets USB command id within enum.
     *
     * @param codeVal usb command id.
     * @return UsbCommandCode, returns {@link UsbCommandCode#CMD_UNKNOWN} in case of unknown command id.
     */
    public static UsbCommandCode getCommandCode(int codeVal) {
        // Linear search over all values. Unmatched codes return CMD_UNKNOWN, never null, and 0x00
        // also maps to CMD_UNKNOWN.
        for (UsbCommandCode commandCode : values()) {
            if (commandCode.mCodeValue == codeVal) {
                return commandCode;
            }
        }
        return CMD_UNKNOWN;
    }

    public int getCodeValue() {
        return mCodeValue;
    }

    public int getAckPayloadSize() {
        return mAckPayloadSize;
    }
}
