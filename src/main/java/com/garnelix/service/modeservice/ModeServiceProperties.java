/*
 * Declares the names of the mode service's system properties and the string values they use. Each
 * name carries a SystemProperty description, and host-detected is the only one marked as not
 * persisted.
 */
package com.garnelix.service.modeservice;

import com.garnelix.service.utils.SystemProperty;

public class ModeServiceProperties {
    /**
     * ModeSwitchHandler.changeMode writes this property with the DeviceMode enum name, such as
     * DEVICE or HOST.
     */
    @SystemProperty(description = "Current Mode, one of: [UNKNOWN, DEVICE, HOST, AUTO]")
    public static final String PROP_NAME_CURRENT = "cur";

    @SystemProperty(description = "Forced Mode, one of: [host, device]")
    public static final String PROP_NAME_FORCED = "forced";

    @SystemProperty(description = "How many times device has changed its Mode, int")
    public static final String PROP_NAME_SWITCH = "switch";

    @SystemProperty(description = "USB host connected status, one of: [0,1]", persist = false)
    public static final String PROP_NAME_HOST_DETECTED = "host-detected";

    @SystemProperty(description = "If fake host mode is enabled, boolean [true, false]")
    public static final String PROP_FAKE_HOST_MODE = "debug.fake-host";

    @SystemProperty(description = "Used by some applications as a temporary storage for sys.usb.config")
    public static final String PROP_USB_CONFIG_BACKUP = "debug.usb-config-backup";

    /**
     * These are plain values with no SystemProperty annotation; auto is the forced-mode value for
     * no forcing.
     */
    public static final String PROP_VALUE_MODE_DEVICE = "device";
    public static final String PROP_VALUE_MODE_HOST = "host";
    public static final String PROP_VALUE_FORCED_MODE_AUTO = "auto";
}
