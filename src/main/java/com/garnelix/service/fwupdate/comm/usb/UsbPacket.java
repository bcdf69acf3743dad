/*
 * Parses a received USB packet: a little-endian header of command code and payload size, followed
 * by a copy of the remaining bytes as the payload.
 */
package com.garnelix.service.fwupdate.comm.usb;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UsbPacket {

    private int mCmdCodeValue;
    private int mPayloadSize;
    private ByteBuffer mPayload;

    public UsbPacket(byte[] buffer, int len) {
        // Only the first len bytes are read; with len 12 the header takes 8 and the payload holds
        // 4, while mPayloadSize is kept as sent and not checked against that.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mCmdCodeValue = byteBuffer.getInt();
        mPayloadSize = byteBuffer.getInt();
        mPayload = ByteBuffer.allocate(byteBuffer.remaining());
        mPayload.put(byteBuffer);
        mPayload.rewind();
    }

    public int getCmdCodeValue() {
        return mCmdCodeValue;
    }

    public int getPayloadSize() {
        return mPayloadSize;
    }

    public ByteBuffer getPayload() {
        return mPayload;
    }

    @NonNull
    @Override
    public String toString() {
        return "UsbPacket{" +
                "mCmdCodeValue=" + mCmdCodeValue +
                ", mPayloadSize=" + mPayloadSize +
                '}';
    }
}
