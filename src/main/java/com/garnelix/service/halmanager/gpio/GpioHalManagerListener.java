package com.garnelix.service.halmanager.gpio;

/**
 * Interface definition for a callback to be invoked when the value of a GPIO changes / Death
 * Recipient gets called.
 */
public interface GpioHalManagerListener {
    /**
     * Invoked whenever value of the GPIO changes.
     *
     * <p>Default implementation is empty, listener can override to provide desired value
     *
     * @param port : Name of the GPIO Port.
     * @param value : Value of the GPIO Port.
     */
    default void onValueChanged(String port, GpioValue value) {
        // Empty default implementation
    }

    /**
     * Called from the death recipient before reconnecting; the listener stays registered.
     */
    default void onServiceDied() {
        // Empty Default implementation
    }

    /**
     * Called after the HAL callback has been re-registered following a reconnect.
     */
    default void onReconnectSuccessfully() {
        // Empty Default implementation
    }
}
