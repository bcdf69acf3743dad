/*
 * Holds the configuration keys DummyService reads through getPropertyBoolean to decide whether to
 * crash or hang during init, start or stop. Each key is annotated as a boolean system property.
 * The configuration is queried with the string values, not the field names, so changing a string
 * changes which property is read.
 */
package com.garnelix.service.systemservice.dummy;

import com.garnelix.service.utils.SystemProperty;

public class DummyServiceProperties {
    @SystemProperty(description = "Crash System Service during Init. boolean [true, false]")
    public static final String CRASH_ON_INIT = "crash_on_init";
    @SystemProperty(description = "Hang Dummy Service during Init. boolean [true, false]")
    public static final String HANG_ON_INIT = "hang_on_init";
    @SystemProperty(description = "Crash System Service during Start. boolean [true, false]")
    public static final String CRASH_ON_START = "crash_on_start";
    @SystemProperty(description = "Hang System Service during Start. boolean [true, false]")
    public static final String HANG_ON_START = "hand_on_start";
    @SystemProperty(description = "Crash System Service during Stop. boolean [true, false]")
    public static final String CRASH_ON_STOP = "crash_on_stop";
    @SystemProperty(description = "Hang System Service during Stop. boolean [true, false]")
    public static final String HANG_ON_STOP = "hand_on_stop";

}
