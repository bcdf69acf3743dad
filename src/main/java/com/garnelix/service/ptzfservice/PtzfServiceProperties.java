/*
 * Declares the keys under which one motion counter per input source is kept, each tagged
 * @SystemProperty with a description. PtzfAnalyticsManager maps every PtzfInput to one of these
 * keys, increments it on each motion and reads them all back when reporting.
 */
package com.garnelix.service.ptzfservice;

import com.garnelix.service.utils.SystemProperty;

public class PtzfServiceProperties {

    /**
     * The string values, not the constant names, are the keys the counters are stored under, so
     * changing a value moves where counts go.
     */
    @SystemProperty(description = "Motion counter for AICV, int")
    public static final String PROP_AICV_MOTION_COUNTER = "aicv.motion.counter";

    @SystemProperty(description = "Motion counter for Remote, int")
    public static final String PROP_REMOTE_MOTION_COUNTER = "remote.motion.counter";

    @SystemProperty(description = "Motion counter for UVC, int")
    public static final String PROP_UVC_MOTION_COUNTER = "uvc.motion.counter";

    @SystemProperty(description = "Motion counter for Blueshell, int")
    public static final String PROP_BLUESHELL_MOTION_COUNTER = "blueshell.motion.counter";

    @SystemProperty(description = "Motion counter for Internal, int")
    public static final String PROP_INTERNAL_MOTION_COUNTER = "internal.motion.counter";

    @SystemProperty(description = "Motion counter for UI, int")
    public static final String PROP_UI_MOTION_COUNTER = "ui.motion.counter";
}
