/*
 * Holds constants shared by this package: resolution level codes, frame-rate values, the location
 * of a parameter file, and debug switches.
 */
package com.ralbeto.uvc.uvccameradelegate;

import java.io.File;

public class Utils {
    public static final int RESOLUTION_240p = 1;
    public static final int RESOLUTION_480p = 2;
    public static final int RESOLUTION_720p = 3;
    public static final int RESOLUTION_1080p = 4;
    public static final int RESOLUTION_4k = 5;
    public static final String PATH_PARAMETER = "parameter.txt";
    public static final File mParameterFile = new File("/data/local/tmp/Settings/" + PATH_PARAMETER);
    public static final int FPS_60p = 60;
    public static final int FPS_30p = 30;
    public static final int FPS_15p = 15;
    /**
     * All switches are false compile-time constants, so any code they guard is off unless the
     * value is changed here and recompiled.
     */
    public static final boolean DEBUG_PERFORMANCE = false;
    public static final boolean DEBUG_IMAGEAVAILABLE = false;
    public static final boolean DEBUG_SAVEIMAGE = false;
    public static final boolean MJPG_SUPPORT_INDEX_HEADER = false;
}
