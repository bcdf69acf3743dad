/*
 * Gives a listener base whose two callbacks do nothing, so subclasses override only the events
 * they need.
 */
package com.garnelix.service.usbservice;

import com.garnelix.service.models.usb.LogiUsbDevice;

public class LogiUsbListenerStub extends ILogiUsbListener.Stub {
    @Override
    public void onAuthorizationChanged(LogiUsbDevice logiUsbDevice) { }

    @Override
    public void onDeviceRemoved(LogiUsbDevice logiUsbDevice) { }
}
