/*
 * Adds test and diagnostic property keys on top of those inherited from
 * FWUpdateServiceVersionsProperties. Each of the four subsystems STM_PT, STM_ZF, STM_HK and Audio
 * gets three keys: an overriding current version, an overriding hardware version, and a counter
 * for how many times the override is returned. The remaining keys disable the reboot after an
 * update and hold the states recorded during the last disaster and routine recovery updates.
 */
package com.garnelix.service.fwupdate;

import com.garnelix.service.utils.SystemProperty;

/**
 * Extending the versions interface means one reference to this interface reaches both the
 * inherited keys and the test keys below.
 */
public interface FWUpdateServiceTestProperties extends FWUpdateServiceVersionsProperties {

    @SystemProperty(description = "For tests only! It allows to disable reboot after an update, boolean: [true, false]")
    String PROP_DISABLE_REBOOT_AFTER_UPDATE = "disable-reboot-after-update";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override STM_PT current version, string : [1.0.58, 0.0.0, ...]")
    String PROP_STM_PT_OVERRIDE_VER = "ver.override.stm-pt";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override STM_PT current hardware version, string: [16.0.0, 0.0.0, ...]")
    String PROP_STM_PT_OVERRIDE_HW_VER = "ver.override.stm-pt.hw";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "It determines how many times STM_PT override versions should be returned, integer: [1, 5, ...]")
    String PROP_STM_PT_OVERRIDE_VERSION_APPLY_COUNTER = "ver.override.stm-pt.apply.counter";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override STM_ZF current version, string: [1.0.74, 0.0.0, ...]")
    String PROP_STM_ZF_OVERRIDE_VER = "ver.override.stm-zf";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override STM_ZF current hardware version, string: [16.0.0, 0.0.0, ...]")
    String PROP_STM_ZF_OVERRIDE_HW_VER = "ver.override.stm-zf.hw";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "It determines how many times STM_ZF override versions should be returned, integer: [1, 5, ...]")
    String PROP_STM_ZF_OVERRIDE_VERSION_APPLY_COUNTER = "ver.override.stm-zf.apply.counter";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override STM_HK current version, string: [1.1.74, 0.0.0, ...]")
    String PROP_STM_HK_OVERRIDE_VER = "ver.override.stm-hk";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override STM_HK current hardware version, string: [170.170.48059, 0.0.0, ...]")
    String PROP_STM_HK_OVERRIDE_HW_VER = "ver.override.stm-hk.hw";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "It determines how many times STM_HK override versions should be returned, integer: [1, 5, ...]")
    String PROP_STM_HK_OVERRIDE_VERSION_APPLY_COUNTER = "ver.override.stm-hk.apply.counter";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override Audio current version, string: [1.0.485, 0.0.0, ...]")
    String PROP_AUDIO_OVERRIDE_VER = "ver.override.audio";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "This allows to override Audio current hardware version, string: [hw1, 0, 1, 0.0.0, ...]")
    String PROP_AUDIO_OVERRIDE_HW_VER = "ver.override.audio.hw";

    @SystemProperty(description = "Is used during Disaster and Routine checks only! Suitable as for automation tests as for manual tests." +
            "It determines how many times Audio override versions should be returned, integer: [1, 5, ...]")
    String PROP_AUDIO_OVERRIDE_VERSION_APPLY_COUNTER = "ver.override.audio.apply.counter";

    @SystemProperty(description = "Is used to track states during last Disaster Recovery update, string")
    String PROP_TMP_DISASTER_UPDATE_STATES = "disaster-update-states";

    @SystemProperty(description = "Is used to track states during last Routine Recovery update, string")
    String PROP_TMP_ROUTINE_UPDATE_STATES = "routine-update-states";
}
