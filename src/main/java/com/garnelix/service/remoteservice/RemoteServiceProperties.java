package com.garnelix.service.remoteservice;

import com.garnelix.service.utils.SystemProperty;

/**
 * Remote Service System Properties
 */
public class RemoteServiceProperties {

    /** Set product id (PID) of any keyboard to be a remote, reboot required */
    @SystemProperty(description = "Set product id (PID) of any keyboard to be a remote, reboot required")
    public static final String PROP_DEBUG_REMOTE_PID = "debug.remote-pid";

    /** Set vendor id (VID) of any keyboard to be a remote, reboot required */
    @SystemProperty(description = "Set vendor id (VID) of any keyboard to be a remote, reboot required")
    public static final String PROP_DEBUG_REMOTE_VID = "debug.remote-vid";

    /** Property to get current Remote mode, [ptz,ui] */
    @SystemProperty(description = "Current Remote Mode, [ptz,ui]", persist = false)
    public static final String PROP_REMOTE_MODE     = "remote-mode";

    /** Property to get home position of pan, Integer */
    @SystemProperty(description = "Home Pan position, int")
    public static final String PROP_HOME_PAN        = "presets.home.pan";

    /** Property to get home position of tilt, Integer */
    @SystemProperty(description = "Home Tilt position, int")
    public static final String PROP_HOME_TILT       = "presets.home.tilt";

    /** Property to get home position of zoom, Integer */
    @SystemProperty(description = "Home Zoom position, int")
    public static final String PROP_HOME_ZOOM       = "presets.home.zoom";

    /** Property to get preset position of pan, Integer */
    @SystemProperty(description = "Preset Pan position, int")
    public static final String PROP_PRESET_PAN      = "presets.preset.pan";

    /** Property to get preset position of tilt, Integer */
    @SystemProperty(description = "Preset Tilt position, int")
    public static final String PROP_PRESET_TILT     = "presets.preset.tilt";

    /** Property to get preset position of zoom, Integer */
    @SystemProperty(description = "Preset Zoom position, int")
    public static final String PROP_PRESET_ZOOM     = "presets.preset.zoom";

    /** Property of remote usage on this day */
    @SystemProperty(description = "Remote used on this day data")
    public static final String PROP_USED_PER_DAY   = "used.per.day";

    /** Property of remote usage this week */
    @SystemProperty(description = "Remote used this week")
    public static final String PROP_USED_PER_WEEK  = "used.per.week";

    /** Property of the start date for day usage */
    @SystemProperty(description = "Daily usage start date")
    public static final String PROP_DATE           = "remote.date";
    /** Property of the start date for week usage */
    @SystemProperty(description = "Weekly usage start date")
    public static final String PROP_WEEK_DATE      = "remote.week.date";
}
