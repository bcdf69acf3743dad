/*
 * Closes a push session after an uninit command: it acks that command, returns the machine to idle
 * and tells listeners the connection is uninitialized. Unlike the error states, it neither stops
 * the writer nor deletes the received file, so a verified file can still be reported by
 * isConnectionAvailable.
 */
package com.garnelix.service.fwupdate.comm.usb.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbCommandCode;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class FinishState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + FinishState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);


    @Override
    public void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket,
                         @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        LOGGER.traceMethodCall();
        // The ack echoes the command code of the packet that led here, with status zero. usbPacket
        // must be non-null here.
        usbPushRecvSM.getUsbDataWrite().writeAck(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
        usbPushRecvSM.changeState(new IdleState());

        listeners.broadcastResult(IUpdateFileReceiverListener::onUsbConnectionUninitialized);
    }
}
