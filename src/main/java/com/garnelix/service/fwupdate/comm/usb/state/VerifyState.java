/*
 * Checks the received file against a hash sent by the pushing side. The end-transfer payload holds
 * three little-endian ints (update type, forced flag and an index into FWHashAlgorithm), followed
 * by the hash text in UTF-8. The action hashes the update file, broadcasts the result with both
 * flags, acks with status 1 or 0, and marks the file available only when the hash matches. Its
 * packet handler lets a new init or an uninit leave this state, and treats transfer commands as
 * out of order.
 */
package com.garnelix.service.fwupdate.comm.usb.state;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbCommandCode;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.fwupdate.manifest.FWHashAlgorithm;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.HashUtil;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * This state perform hashing & verifies received file.
 * Also, notifies client about the update and force flags received together with the hash.
 */
public class VerifyState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + VerifyState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Three times the 10-second default of the interface.
     */
    private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);


    @Override
    public void onUsbPacket(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket) {
        LOGGER.traceMethodCall();
        UsbCommandCode usbCommandCode = UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue());

        switch (usbCommandCode) {
            case CMD_INIT_PUSH:
                usbPushRecvSM.changeState(new InitializedState());
                break;
            case CMD_UNINIT_PUSH:
                usbPushRecvSM.changeState(new FinishState());
                break;
            case CMD_START_TRANSFER:
            case CMD_END_TRANSFER:
            case CMD_DATA:
                usbPushRecvSM.changeState(new IncorrectOrderState());
                break;
            // Any other command leaves this state unchanged, whereas the other states treat
            // unexpected codes as out of order.
            default:
                break;
        }
    }

    @Override
    public void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket,
                         @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        LOGGER.traceMethodCall();
        // Reading moves the position of the packet's own buffer. A payload shorter than 12 bytes
        // makes getInt throw.
        ByteBuffer payload = usbPacket.getPayload();
        payload.order(ByteOrder.LITTLE_ENDIAN);
        int updateType = payload.getInt();
        int isForced = payload.getInt();
        int hashType = payload.getInt();
        int remaining = payload.remaining();
        // Copies every byte after the 12-byte header. For example, a 76-byte payload leaves 64
        // bytes of hash text.
        ByteBuffer buffer = ByteBuffer.allocate(remaining);
        buffer.put(payload);
        buffer.rewind();
        String hashValue = new String(buffer.array(), StandardCharsets.UTF_8);

        Log.d(TAG, "Hash value received: " + hashValue);

        final FWHashAlgorithm[] hashAlgorithms = FWHashAlgorithm.values();
        // The index is the enum ordinal. With N constants, only 0 through N-1 are accepted. Any
        // other value is logged and fails the check without hashing.
        final boolean isHashTypeKnown = hashType >= 0 && hashType < hashAlgorithms.length;
        if (!isHashTypeKnown) {
            Log.e(TAG, "Unknown hash type: " + hashType);
        }
        boolean hashVerified = isHashTypeKnown
                && HashUtil.isHashCorrect(usbPushRecvSM.getUpdateFile(), hashAlgorithms[hashType], hashValue);
        // Only the value 1 means true for either flag; 0, 2 or any other value means false.
        listeners.broadcastResult(l -> l.onUsbTransmissionFinished(hashVerified,
                updateType == 1,
                isForced == 1));
        // The ack echoes the end-transfer code, with status 1 for a matching hash and 0 otherwise.
        usbPushRecvSM.getUsbDataWrite().writeAck(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()),
                hashVerified ? 1 : 0);
        // After FinishState returns the machine to idle, a true flag here lets
        // isConnectionAvailable report the file as ready.
        usbPushRecvSM.setIsZipFileAvailable(hashVerified);
    }

    @Override
    public long getTimeout() {
        return TIMEOUT_MS;
    }
}
