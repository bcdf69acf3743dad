/*
 * Holds system property names as string constants, each tagged by SystemProperty with a
 * description; only the runtime USB entry sets persist to false. There is no behaviour.
 */
package com.garnelix.service.systemservice;

import com.garnelix.service.utils.SystemProperty;

public class AOSPProperties {

    @SystemProperty(description = "Persistable USB configuration type")
    public static final String PROP_VENDOR_USB_CFG = "persist.vendor.usb.config";

    @SystemProperty(description = "Runtime USB configuration type", persist = false)
    public static final String PROP_SYS_USB_CFG = "sys.usb.config";

    @SystemProperty(description = "Allowed module of USB external camera. ex: 046D:0876,046D:082D,")
    public static final String PROP_EXT_CAM_ALLOWED_LIST = "persist.vendor.logitech.ext.cam.allowedlist";
}
