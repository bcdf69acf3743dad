/*
 * Contract for each state of the push receiver. onUsbPacket runs when a packet arrives and picks
 * the next state. onAction does the state's work, called by the machine with the latest packet and
 * the listeners. getTimeout gives the wait allowed in that state.
 */
package com.garnelix.service.fwupdate.comm.usb.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.fwupdate.utils.CancelableListener;

import java.util.concurrent.TimeUnit;

public interface IUsbPushReceiverState {

    static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Both callbacks do nothing by default, so a state overrides only the ones it uses.
     */
    default void onUsbPacket(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket) {
    }

    default void onAction(@NonNull UsbPushReceiverSM usbPushRecvSM, @Nullable UsbPacket usbPacket,
                          @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
    }

    default long getTimeout() { return TIMEOUT_MS;}
}
