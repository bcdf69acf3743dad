/*
 * Holds the configuration key that LogiUsbService uses to store and restore the whitelist enable
 * flag.
 */
package com.garnelix.service.usbservice;

import com.garnelix.service.utils.SystemProperty;

public class LogiUsbServiceProperties {
    @SystemProperty(description = "Enable USB Authorization  [true, false]")
    public static final String PROP_AUTHORIZATION_ENABLE = "authorization-enabled";
}
