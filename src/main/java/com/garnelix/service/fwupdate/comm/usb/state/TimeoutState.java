/*
 * Ends a session whose next command did not arrive in time. It resets the machine to idle, stops
 * the USB writer, deletes the update file and reports a timeout to listeners, together with
 * whether a push was active. Apart from that callback, its steps match ErrorState.
 */
package com.garnelix.service.fwupdate.comm.usb.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class TimeoutState implements IUsbPushReceiverState {

    private static final String TAG = "Logi_FWUPDS_" + TimeoutState.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Fixed at construction and passed unchanged to onUsbConnectionTimeout.
     */
    private final boolean mIsPushActive;

    public TimeoutState(boolean isPushActive) {
        mIsPushActive = isPushActive;
    }

    @Override
    public void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket,
                         @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        LOGGER.traceMethodCall();
        usbPushRecvSM.changeState(new IdleState());
        usbPushRecvSM.getUsbDataWrite().stop();
        usbPushRecvSM.fileCleanUp();

        listeners.broadcastResult(l -> l.onUsbConnectionTimeout(mIsPushActive));
    }

}
