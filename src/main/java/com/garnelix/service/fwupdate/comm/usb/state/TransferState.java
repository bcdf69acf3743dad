/*
 * Receives the update file over USB. The start-transfer action reads an 8-byte little-endian size,
 * rejects sizes above the machine's limit, opens the output file and acks. Each data action
 * appends the payload, reports progress in whole-percent steps and acks. These run in the same
 * instance, because onUsbPacket returns on data packets without changing state, so the counters
 * and stream carry over between packets. On each failure the state switches to ErrorState, runs
 * that state's action at once, then nacks.
 */
package com.garnelix.service.fwupdate.comm.usb.state;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbCommandCode;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This state is responsible to create update file on file system and receive data from file
 * provider. Also, it publishes updated progress about data transmission.
 */
public class TransferState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + TransferState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Opened on start-transfer. A data packet that arrives with no open stream throws inside the
     * write's try block and takes the error path.
     */
    private FileOutputStream mOutFileOutputStream = null;
    /**
     * Running byte total across all data packets of this transfer.
     */
    private int mDataReceived;
    /**
     * Last whole percent that was broadcast. It starts at 0, so the first event fires once
     * progress reaches 1%.
     */
    private int mLastProgressUpdate;
    private long mFileSize;

    @Override
    public void onUsbPacket(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket) {
        UsbCommandCode usbCommandCode = UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue());
        switch (usbCommandCode) {
            case CMD_INIT_PUSH:
                usbPushRecvSM.changeState(new InitializedState());
                break;
            case CMD_UNINIT_PUSH:
                usbPushRecvSM.changeState(new FinishState());
                break;
            case CMD_END_TRANSFER:
                usbPushRecvSM.changeState(new VerifyState());
                break;
            case CMD_DATA:
                // Returning here keeps this instance and its open stream, and skips the close
                // below.
                return;
            default:
                usbPushRecvSM.changeState(new IncorrectOrderState());
                break;
        }

        // Each way out of transfer closes the stream, including a fresh init or a command out of
        // order.
        closeOutputFileStream();
    }

    @Override
    public void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket,
                         @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        if (usbPacket.getCmdCodeValue() == UsbCommandCode.CMD_START_TRANSFER.getCodeValue()) {
            // The file is about to be overwritten, so it is marked unavailable. Only VerifyState
            // sets the flag again.
            usbPushRecvSM.setIsZipFileAvailable(false);
            ByteBuffer fileSizeBuffer = usbPacket.getPayload();
            fileSizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // For example, payload bytes 00 10 00 00 00 00 00 00 read little-endian give 4096.
            mFileSize = fileSizeBuffer.getLong();
            Log.d(TAG, "File Size: " + mFileSize);
            final long maxAllowedSize = usbPushRecvSM.getMaxFileSize();
            // The limit is 2 GiB from getMaxFileSize. A size exactly equal to the limit is
            // accepted.
            if (maxAllowedSize < mFileSize) {
                Log.e(TAG, "File size is greater than maximum allowed size");
                ErrorState errorState = new ErrorState(true);
                usbPushRecvSM.changeState(errorState);
                // The error action runs directly here, not through the executor. It has already
                // reset the machine and deleted the file when the nack below is written.
                errorState.onAction(usbPushRecvSM, usbPacket, listeners);

                usbPushRecvSM.getUsbDataWrite().writeNack(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
                return;
            }

            try {
                // Creates the update file or truncates an existing one. A null file from
                // getUpdateFile and an I/O failure both land in the catch.
                mOutFileOutputStream = new FileOutputStream(usbPushRecvSM.getUpdateFile());
            } catch (Exception e) {
                Log.e(TAG, "Unable to create file", e);
                ErrorState errorState = new ErrorState(true);
                usbPushRecvSM.changeState(errorState);
                errorState.onAction(usbPushRecvSM, usbPacket, listeners);

                usbPushRecvSM.getUsbDataWrite().writeNack(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
                return;
            }

            // Listeners hear of the start before the ack goes out.
            listeners.broadcastResult(IUpdateFileReceiverListener::onUsbTransmissionStarted);
            usbPushRecvSM.getUsbDataWrite().writeAck(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);

        } else if (usbPacket.getCmdCodeValue() == UsbCommandCode.CMD_DATA.getCodeValue()) {
            mDataReceived += usbPacket.getPayloadSize();
            try {
                // Writes getPayloadSize bytes from the start of the payload's backing array.
                mOutFileOutputStream.write(usbPacket.getPayload().array(), 0, usbPacket.getPayloadSize());
            } catch (Exception e) {
                Log.e(TAG, "Unable to write to file", e);
                closeOutputFileStream();
                ErrorState errorState = new ErrorState(true);
                usbPushRecvSM.changeState(errorState);
                errorState.onAction(usbPushRecvSM, usbPacket, listeners);

                usbPushRecvSM.getUsbDataWrite().writeNack(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
                return;
            }

            // For example, 1,536 of 4,096 bytes gives 0.375, which is 37%. With a file size of
            // zero, any non-empty packet gives infinite progress, which casts to Integer.MAX_VALUE
            // and takes the error path below.
            final float progress = mDataReceived / (float) mFileSize;
            final int progressPercent = (int)(progress * 100);
            // The check allows less than one percent of excess. For example, 4,130 of 4,096 bytes
            // is 1.0083, which casts to 100 and passes, while 4,200 bytes is 102% and fails.
            if (progressPercent > 100) {
                Log.e(TAG, "Progress greater than 100%");
                closeOutputFileStream();
                ErrorState errorState = new ErrorState(true);
                usbPushRecvSM.changeState(errorState);
                errorState.onAction(usbPushRecvSM, usbPacket, listeners);

                usbPushRecvSM.getUsbDataWrite().writeNack(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
                return;
            }

            // Fires at most once per whole-percent rise. Listeners get the exact fraction, such as
            // 0.375, not the percent.
            if (progressPercent - mLastProgressUpdate > 0) {
                listeners.broadcastResult(l -> l.onUsbTransmissionProgress(progress));
                mLastProgressUpdate = progressPercent;
            }

            usbPushRecvSM.getUsbDataWrite().writeAck(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
        } else {
            // Any other command code here is only logged, and no ack or nack is sent.
            Log.e(TAG, "Invalid state");
        }
    }

    /**
     * The field is not cleared, so a later call closes the same stream again. FileOutputStream
     * accepts that without error.
     */
    private void closeOutputFileStream() {
        LOGGER.traceMethodCall();
        if (mOutFileOutputStream != null) {
            try {
                mOutFileOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close file", e);
            }
        }
    }

}
