/*
 * Handles a command that arrived out of sequence. It nacks that command, resets to idle, stops the
 * USB writer, deletes the update file and reports a transmission error to listeners. The other
 * states move here when their packet handler sees a command code they do not expect.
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

public class IncorrectOrderState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + IncorrectOrderState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @Override
    public void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket, @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        LOGGER.traceMethodCall();
        // The nack names the offending command, taken from the packet the machine stored last,
        // with status zero. It is sent before the writer is stopped.
        usbPushRecvSM.getUsbDataWrite().writeNack(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
        usbPushRecvSM.changeState(new IdleState());
        usbPushRecvSM.getUsbDataWrite().stop();
        usbPushRecvSM.fileCleanUp();

        listeners.broadcastResult(IUpdateFileReceiverListener::onUsbTransmissionError);
    }
}
