/*
 * Pairs each firmware update subsystem with the two device properties that carry its software
 * version and its hardware version, one constant per subsystem, so code holding a constant can
 * reach both properties through its public final fields.
 */
package com.garnelix.service.config.manager.update;

import androidx.annotation.NonNull;

import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;

/**
 * Each listed subsystem appears in exactly one constant, but no index by subsystem is kept here,
 * so finding the constant for a given subsystem means scanning values().
 */
public enum FWUpdateSubsystem2DevicePropertyMap {
    ANDROID     (FWUpdateSubsystem.Android      , DeviceProperty.SW_VERSION_ANDROID , DeviceProperty.HW_VERSION_ANDROID),
    AUDIO       (FWUpdateSubsystem.Audio        , DeviceProperty.SW_VERSION_AUDIO   , DeviceProperty.HW_VERSION_AUDIO),
    STM_PT      (FWUpdateSubsystem.STM_PT       , DeviceProperty.SW_VERSION_STM_PT  , DeviceProperty.HW_VERSION_STM_PT),
    STM_ZF      (FWUpdateSubsystem.STM_ZF       , DeviceProperty.SW_VERSION_STM_ZF  , DeviceProperty.HW_VERSION_STM_ZF),
    STM_HK      (FWUpdateSubsystem.STM_HK       , DeviceProperty.SW_VERSION_STM_HK  , DeviceProperty.HW_VERSION_STM_HK),
    TAP_MCU     (FWUpdateSubsystem.TAP_MCU      , DeviceProperty.SW_VERSION_TAP_MCU , DeviceProperty.HW_VERSION_TAP_MCU),
    APPLICATION (FWUpdateSubsystem.Application  , DeviceProperty.SW_VERSION_APPLICATION, DeviceProperty.HW_VERSION_APPLICATION);

    /**
     * All three fields are set once in the constructor and never reassigned.
     */
    @NonNull public final FWUpdateSubsystem fwUpdateSubsystem;
    @NonNull public final DeviceProperty swDeviceProperty;
    @NonNull public final DeviceProperty hwDeviceProperty;

    FWUpdateSubsystem2DevicePropertyMap(@NonNull FWUpdateSubsystem fwUpdateSubsystem,
                                        @NonNull DeviceProperty swDeviceProperty,
                                        @NonNull DeviceProperty hwDeviceProperty) {
        this.fwUpdateSubsystem = fwUpdateSubsystem;
        this.swDeviceProperty = swDeviceProperty;
        this.hwDeviceProperty = hwDeviceProperty;
    }
}
