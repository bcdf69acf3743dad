/*
 * String keys for the AICV service's configuration properties, each annotated with a description
 * of its meaning and accepted values. The execution-mode and person-counter keys come in device
 * and host pairs, and AicvServiceConfigurationImpl picks one key from each pair by the current
 * DeviceMode.
 */
package com.garnelix.service.aicvservice;

import com.garnelix.service.utils.SystemProperty;

public class AICVServiceProperties {

    @SystemProperty(description = "If AICV engine should be disabled, boolean, [true, false]")
    public static final String PROP_DISABLE_ENGINE = "disable-engine";

    /**
     * The accepted values match the constants of AICVExecutionMode that the pause controller
     * checks.
     */
    @SystemProperty(description = "Execution mode to be applied when Device mode is activated, [disabled, manual, restricted_auto, room_watch]")
    public static final String PROP_DEVICE_EXECUTION_MODE = "device.execution-mode";

    @SystemProperty(description = "Execution mode to be applied when Host mode is activated, [disabled, manual, restricted_auto, room_watch]")
    public static final String PROP_HOST_EXECUTION_MODE = "host.execution-mode";

    /**
     * The host counterpart below takes the same three values.
     */
    @SystemProperty(description = "Person counter mode to be applied when Device mode is activated, [disabled, in_call_enabled, always_enabled]")
    public static final String PROP_DEVICE_PERSON_COUNTER_MODE = "device.person-counter-mode";

    @SystemProperty(description = "Person counter mode to be applied when Host mode is activated, [disabled, in_call_enabled, always_enabled]")
    public static final String PROP_HOST_PERSON_COUNTER_MODE = "host.person-counter-mode";

    /**
     * This counter and the hard one below hold integers, one for engine restarts and one for
     * service restarts.
     */
    @SystemProperty(description = "Soft Recovery Counter, number of times CV engine is restarted, int")
    public static final String PROP_SOFT_RECOVERY_COUNT = "recovery.soft.count";

    @SystemProperty(description = "Hard Recovery Counter, number of times CV service is restarted, int")
    public static final String PROP_HARD_RECOVERY_COUNT = "recovery.hard.count";

    @SystemProperty(description = "If AICV should cache PTZ values, bool")
    public static final String PROP_DISABLE_PTZ_CACHE = "disable-ptz-cache";
}
