package com.garnelix.service.halmanager.usbauthorization;

import vendor.logitech.hardware.usb_authorization.V1_0.UsbDevice;

/**
 * Both methods are no-ops by default. They run on the HAL callback thread while the manager's lock
 * is held.
 */
public interface UsbAuthorizationHalManagerListener {
    /**
     * Called when a Usb device's authorization changes.
     *
     * @param device usb device
     */
    default void onAuthorizationChanged(UsbDevice device) {
    }

    /**
     * Called when Usb device plug out.
     *
     * @param device usb device
     */
    default void onDeviceRemoved(UsbDevice device) {
    }
}
