/*
 * System property key names for the HDMI service, each annotated with a human-readable
 * description.
 */
package com.garnelix.service.hdmiservice;

import com.garnelix.service.utils.SystemProperty;

public class HDMIServiceProperties {

    @SystemProperty(description = "Timeout to send OFF to CEC, seconds ")
    public static final String PROP_CEC_OFF_TIMER = "cec-off-timer";

    @SystemProperty(description = "Enable CEC")
    public static final String PROP_ENABLE_CEC = "enable-cec";
}
