/*
 * Waiting state of the push receiver. The first packet must be an init command, which leads to
 * InitializedState. Any other command leads to IncorrectOrderState, whose action nacks and cleans
 * up. Idle has no action of its own.
 */
package com.garnelix.service.fwupdate.comm.usb.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.usb.UsbCommandCode;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class IdleState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + IdleState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @Override
    public void onUsbPacket(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket) {
        LOGGER.traceMethodCall("usbPacket", usbPacket);
        // A null packet would throw here, although the parameter is marked nullable.
        UsbCommandCode usbCommandCode = UsbCommandCode.getCommandCode(usbPacket.getCmdCodeValue());
        if (usbCommandCode == UsbCommandCode.CMD_INIT_PUSH) {
            usbPushRecvSM.changeState(new InitializedState());
        } else {
            usbPushRecvSM.changeState(new IncorrectOrderState());
        }
    }

    /**
     * Replaces the 10-second default with zero for the idle state.
     */
    @Override
    public long getTimeout() { return 0;}
}
