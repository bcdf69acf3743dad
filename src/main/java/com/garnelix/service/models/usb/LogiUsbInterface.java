/*
 * USB interface classes a LogiUsbDevice can report, with PER_INTERFACE as its Builder's default.
 * LogiUsbDevice parcels these constants by name, so renaming one changes what is written.
 */
package com.garnelix.service.models.usb;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum LogiUsbInterface implements ParcelableEnum {
    PER_INTERFACE,
    AUDIO,
    COMM,
    HID,
    PHYSICAL,
    STILL_IMAGE,
    PRINTER,
    MASS_STORAGE,
    HUB,
    CDC_DATA,
    CSCID,
    CONTENT_SEC,
    VIDEO,
    WIRELESS_CONTROLLER,
    MISC,
    CLASS_APP_SPEC,
    VENDOR_SPEC,
    ;
    
    public final static Parcelable.Creator<LogiUsbInterface> CREATOR = ParcelableEnum.defaultCreator(LogiUsbInterface.class);
}
