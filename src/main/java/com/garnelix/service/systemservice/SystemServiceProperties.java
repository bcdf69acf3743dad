package com.garnelix.service.systemservice;

import com.garnelix.service.utils.SystemProperty;

/**
 * SystemService properties definitions. Used to control service behaviour.
 *
 */
public class SystemServiceProperties {

    /**
     * Property that will completely disable SystemService start during system boot.
     */
    @SystemProperty(description = "Enable/Disable LSS start during system boot [true, false]")
    public static final String PROP_DISABLED_ON_BOOT = "no-start-at-boot";

    /**
     * Property used to debug services boot, if service crashes does not trigger system reboot.
     */
    @SystemProperty(description = "Do not reboot the system if any service crashes at boot [true, false]")
    public static final String PROP_NO_REBOOT_ON_CRASH = "no-reboot-on-crash";

    /**
     * Counter of reboots during early start
     */
    @SystemProperty(description = "Counter of reboots during fw start, int")
    public static final String PROP_FW_START_REBOOT = "fw-start-reboot";
    /**
     * Limit of reboots during early start
     */
    @SystemProperty(description = "Limit of reboots during fw start, int")
    public static final String PROP_FW_START_REBOOT_LIMIT = "fw-start-reboot-limit";

    /**
     * Counter of restart attempts while restarting rest of services
     */
    @SystemProperty(description = "Counter of services restart attempts, int")
    public static final String PROP_SERVICES_RESTART_COUNTER = "services-restart-counter";

    /**
     * Limit of restart attempts for rest of services
     */
    @SystemProperty(description = "Limit of services restart attempts, int")
    public static final String PROP_SERVICES_RESTART_LIMIT = "services-restart-limit";
}
