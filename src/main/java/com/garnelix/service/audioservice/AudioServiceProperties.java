/*
 * Declares one system property key, annotated with its description, for disabling audio WDT
 * handling.
 */
package com.garnelix.service.audioservice;

import com.garnelix.service.utils.SystemProperty;

public class AudioServiceProperties {
    @SystemProperty(description = "Disables Zynq Audio WDT handling, preventing Zynq reset/system reboot")
    public static final String PROP_DISABLE_AUDIO_WDT_HANDLING = "disable-wdt-handling";
}
