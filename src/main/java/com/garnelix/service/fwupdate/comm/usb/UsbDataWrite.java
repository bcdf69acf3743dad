/*
 * Sends acknowledgement packets back to the USB host over the "upd" bulk endpoint. writePacket
 * builds a little-endian packet, opens the endpoint stream lazily through init and writes the
 * packet, all under the object lock. stop and any write error close the stream, so the next write
 * opens it again.
 */
package com.garnelix.service.fwupdate.comm.usb;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.halmanager.bulk.BulkHalManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class represents component responsible for writing responses
 * (e.g. ACK/NACK) to remote USB device.
 */
public class UsbDataWrite {
    private static final String TAG = "Logi_FWUPDS_" + UsbDataWrite.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    private static final String BULK_INTERFACE = "upd";
    /**
     * Two 4-byte ints: the ACK or NACK code and the size of the payload that follows.
     */
    private static final int TLV_HEADER_SIZE = 8;

    /**
     * Null means no stream is open; getAndSet in closeOutputStream makes sure a stream is closed
     * only once.
     */
    @NonNull
    private final AtomicReference<FileOutputStream> mEpOutStream = new AtomicReference<>();

    private void init() {
        // Reuses an open stream; a failed Bulk HAL connect leaves it null, so the following write
        // is logged and dropped.
        if (mEpOutStream.get() != null) {
            return;
        }

        final BulkHalManager bulkHalMgr = new BulkHalManager();
        if (!bulkHalMgr.connect()) {
            Log.e(TAG, "Unable to connect Bulk HAL");
            return;
        }

        try {
            mEpOutStream.set(new FileOutputStream(bulkHalMgr.getWriteEndPointPath(BULK_INTERFACE)));
        } catch (IOException e) {
            closeOutputStream();
            Log.e(TAG, "Cannot init due to", e);
        } finally {
            // The HAL connection is released once the endpoint path has been resolved, whether or
            // not the stream opened; the stream itself stays open.
            bulkHalMgr.disconnect();
        }
    }

    // --------------------- public methods -------------

    public synchronized void stop() {
        LOGGER.traceMethodCall();
        closeOutputStream();
    }

    /**
     * @param cmdCode UsbCommandCode
     * @param result  error code
     */
    public void writeAck(UsbCommandCode cmdCode, int result) {
        writePacket(UsbCommandCode.CMD_ACK, cmdCode, result);
    }

    /**
     * @param cmdCode UsbCommandCode
     * @param result  error code
     */
    public void writeNack(UsbCommandCode cmdCode, int result) {
        writePacket(UsbCommandCode.CMD_NACK, cmdCode, result);
    }

    /**
     * @param ackCmdCode UsbCommandCode
     * @param cmdCode    UsbCommandCode
     * @param result     error code
     */
    public synchronized void writePacket(UsbCommandCode ackCmdCode, UsbCommandCode cmdCode, int result) {
        ByteBuffer byteBuffer = prepareByteBuffer(ackCmdCode, cmdCode, result);
        init();
        writeByteBuffer(byteBuffer);
    }

    // ----------------------- private methods -----------

    private ByteBuffer prepareByteBuffer(UsbCommandCode ackCmdCode, UsbCommandCode cmdCode, int result) {
        // The payload size comes from the acknowledged command, so for CMD_DATA (4) the packet is
        // 12 bytes: ackCmdCode, 4, then 0xCC03; for CMD_END_TRANSFER (8) it is 16 bytes and ends
        // with the result code.
        int cmdAckPayloadSize = cmdCode.getAckPayloadSize();
        ByteBuffer writeBuf = ByteBuffer.allocate(TLV_HEADER_SIZE + cmdAckPayloadSize);
        writeBuf.order(ByteOrder.LITTLE_ENDIAN);
        writeBuf.putInt(ackCmdCode.getCodeValue());
        writeBuf.putInt(cmdAckPayloadSize);
        writeBuf.putInt(cmdCode.getCodeValue());
        if (cmdCode == UsbCommandCode.CMD_END_TRANSFER) {
            writeBuf.putInt(result);
        }
        // Rewinding puts the position back at 0; without it the buffer would have nothing
        // remaining and the channel would write no bytes.
        writeBuf.rewind();
        return writeBuf;
    }

    protected void writeByteBuffer(final ByteBuffer byteBuffer) {
        try {
            FileOutputStream epOutStream = mEpOutStream.get();
            if (epOutStream == null) {
                Log.e(TAG, "Cannot write a packet. The OutputStream is null. Call init() first");
                return;
            }
            final FileChannel writeChannel = epOutStream.getChannel();
            writeChannel.write(new ByteBuffer[]{byteBuffer});
        } catch (IOException e) {
            Log.e(TAG, "Data write failed", e);
            // After a failed write the stream is dropped, so the next writePacket reopens it
            // through init.
            closeOutputStream();
        }
    }

    private void closeOutputStream() {
        LOGGER.traceMethodCall();
        FileOutputStream epOutStream = mEpOutStream.getAndSet(null);
        if (epOutStream != null) {
            try {
                epOutStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close OutputStream", e);
            }
        }
    }
}
