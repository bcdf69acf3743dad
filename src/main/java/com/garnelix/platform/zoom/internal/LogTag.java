/*
 * Holds one public string constant shaped as a prefix for log tags.
 */
package com.garnelix.platform.zoom.internal;

public class LogTag {
    public final static String RTAG = "Logi.Zoom.";
}
