/*
 * Handles a failed push session: when the state machine runs this state's action, it resets to
 * idle, stops the USB writer, deletes the partly received update file and reports a connection
 * error to every listener.
 */
package com.garnelix.service.fwupdate.comm.usb.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class ErrorState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + ErrorState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Fixed at construction and passed unchanged to onUsbConnectionError. TransferState always
     * creates this state with true.
     */
    private final boolean mIsPushActive;

    public ErrorState(boolean isPushActive) {
        mIsPushActive = isPushActive;
    }

    @Override
    public void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket unused, @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        LOGGER.traceMethodCall();
        // The machine is set to idle before cleanup, so the next packet is judged by IdleState and
        // must again be an init command.
        usbPushRecvSM.changeState(new IdleState());
        usbPushRecvSM.getUsbDataWrite().stop();
        usbPushRecvSM.fileCleanUp();
        listeners.broadcastResult(l -> l.onUsbConnectionError(mIsPushActive));
    }
}
