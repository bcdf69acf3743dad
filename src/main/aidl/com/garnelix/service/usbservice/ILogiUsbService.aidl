package com.garnelix.service.usbservice;

import com.garnelix.service.models.usb.LogiUsbDevice;
import com.garnelix.service.models.usb.LogiUsbInterface;
import com.garnelix.service.usbservice.ILogiUsbListener;

interface ILogiUsbService {
    void enableWhiteList(boolean enabled);
    boolean isWhiteListEnabled();
    List<LogiUsbDevice> getStaticWhiteList();
    List<LogiUsbDevice> getExtendedWhiteList();
    boolean addDeviceToExtendedWhiteList(in LogiUsbDevice device);
    boolean removeDeviceFromExtendedWhiteList(in LogiUsbDevice device);
    boolean addUsbClassToExtendedWhiteList(in LogiUsbInterface usbInterface);
    boolean removeUsbClassFromExtendedWhiteList(in LogiUsbInterface usbInterface);
    void registerListener(ILogiUsbListener listener);
    void unregisterListener(ILogiUsbListener listener);
}
