/*
 * Session-open state entered after an init command. Its action acks the init and tells listeners
 * that a push connection is up. Its packet handler chooses the next step: start-transfer leads to
 * TransferState, uninit to FinishState, a repeated init stays here, and any other command goes to
 * IncorrectOrderState. The next command has 10 seconds to arrive.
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

import java.util.concurrent.TimeUnit;

public class InitializedState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + InitializedState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Same value as the interface default, returned explicitly by getTimeout below.
     */
    private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);

    @Override
    public void onUsbPacket(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket) {
        LOGGER.traceMethodCall("usbPacket", usbPacket);
        UsbCommandCode usbCommandCode = UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue());
        switch (usbCommandCode) {
            case CMD_UNINIT_PUSH:
                usbPushRecvSM.changeState(new FinishState());
                break;
            case CMD_START_TRANSFER:
                usbPushRecvSM.changeState(new TransferState());
                break;
            // A repeated init keeps this same instance. The following action therefore acks again
            // and broadcasts the initialized event once more.
            case CMD_INIT_PUSH:
                break;
            default:
                usbPushRecvSM.changeState(new IncorrectOrderState());
                break;
        }
    }

    @Override
    public void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket,
                         @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        LOGGER.traceMethodCall();
        // The machine stays in this state only after an init packet, so the code echoed here is
        // the init command, with status zero.
        usbPushRecvSM.getUsbDataWrite().writeAck(UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue()), 0);
        listeners.broadcastResult(l -> l.onUsbConnectionInitialized(IUpdateFileReceiverListener.ConnectionType.Push));
    }

    @Override
    public long getTimeout() {
        return TIMEOUT_MS;
    }
}
