package com.garnelix.service.fwupdate.comm.usb;

import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

/**
 * Callback interface for USB update file events.
 */
public interface IUpdateFileReceiverListener {
    /**
     * The tag and logger are shared by the default methods below.
     */
    String TAG = "Logi_FWUPDS_" + IUpdateFileReceiverListener.class.getSimpleName();
    Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Enumeration of possible connection type.
     */
    enum ConnectionType {
        Push,
        UsbSocket
    }

    /**
     * Callback method called when USB connection has been successfully initialized.
     *
     * @param type the type of USB connection.
     */
    default void onUsbConnectionInitialized(ConnectionType type) {
        // The defaults only trace the call, so implementers override just the events they need.
        // The three transmission methods without a default must always be implemented.
        LOGGER.traceMethodCall("type", type);
    }

    /**
     * Callback method called when USB file transmission has been started.
     */
    void onUsbTransmissionStarted();

    /**
     * Callback method called by USB communicator during file exchange.
     *
     * @param progress the progress of the communication.
     */
    void onUsbTransmissionProgress(float progress);

    /**
     * Callback method called when USB file transmission has been finished, with
     * information whether it was successful or not.
     *
     * @param isSuccessful whether file transmission was successful or not.
     * @param isLoginApp whether current connection is established by the login application.
     * @param errorHandlingInProgress whether error handling is still in progress.
     */
    void onUsbTransmissionFinished(boolean isSuccessful, boolean isLoginApp, boolean errorHandlingInProgress);

    /**
     * Callback method called when USB connection has been unset.
     */
    default void onUsbConnectionUninitialized() {
        LOGGER.traceMethodCall();
    }

    /**
     * Callback method called in case of USB connection error.
     */
    default void onUsbConnectionError(boolean isPushActive) {
        LOGGER.traceMethodCall("isPushActive", isPushActive);
    }

    /**
     * Callback method called in case of USB connection timeout.
     */
    default void onUsbConnectionTimeout(boolean isPushActive) {
        LOGGER.traceMethodCall("isPushActive", isPushActive);
    }

    /**
     * Transmission error carries no details. By default it is only traced.
     */
    default void onUsbTransmissionError() {
        LOGGER.traceMethodCall();
    }
}
