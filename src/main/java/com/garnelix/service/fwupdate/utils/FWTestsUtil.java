package com.garnelix.service.fwupdate.utils;

import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.fwupdate.FWUpdateServiceTestProperties;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateSubsystem;

import java.util.List;

/**
 * This class provides helper methods for test related settings (reboot suppression and version
 * overrides). These methods are only effective on userdebug builds.
 */
public interface FWTestsUtil extends FWUpdateServiceTestProperties {

    String TAG = "Logi_FWUPDS_" + FWTestsUtil.class.getSimpleName();

    /**
     * @return true if reboot of the device is disabled as part of firmware update operation
     */
    static boolean isRebootDisabled() {
        // Outside userdebug builds the property is never read, so a leftover setting cannot
        // suppress the reboot on a production image.
        if (!Build.IS_USERDEBUG) {
            return false;
        }

        final boolean isRebootDisabled = FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyBoolean("disable-reboot-after-update");
        Log.d(TAG, "isRebootDisabled: " + isRebootDisabled);
        return isRebootDisabled;
    }

    /**
     * Retrieves an overridden version of a particular component/subsystem.
     * Only valid for engineering build.
     *
     * @param subsystem Identifies the subsystem of interest.
     *
     * @return The overridden version to be used instead of the actual one as part of manifest
     * comparison, or null if there is no applicable override value. The latter happens with
     * production builds, when the apply counter is not active or when an override
     * hasn't been set.
     */
    @Nullable
    static String getSubsystemOverrideVersion(FWUpdateSubsystem subsystem) {
        // Production builds return null before touching the configuration, so manifest comparison
        // always uses the real version there.
        if (!Build.IS_USERDEBUG) {
            return null;
        }

        // A subsystem's override is honoured only while its apply counter is above zero. A version
        // string stored with a counter of zero or less is ignored, and null is returned.
        String overrideVersion = null;
        switch (subsystem) {
            case Audio:
                // The FW and HW getters read this same apply counter, so one counter governs both
                // overrides of a subsystem.
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.audio.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.audio", null)
                        : null;
                break;

            case STM_PT:
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-pt.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.stm-pt", null)
                        : null;
                break;

            case STM_ZF:
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-zf.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.stm-zf", null)
                        : null;
                break;

            case STM_HK:
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-hk.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.stm-hk", null)
                        : null;
                break;

            default:
                // no defined override for this subsystem, so assume actual version to be fine
                break;
        }

        Log.d(TAG, "getSubsystemOverrideVersion: [" + subsystem + "] " + overrideVersion);
        return overrideVersion;
    }

    /**
     * Retrieves an overridden HW version of a particular component/subsystem.
     * Only valid for engineering build.
     *
     * @param subsystem Identifies the subsystem of interest.
     * @return The overridden hw version to be used instead of the actual one as part of manifest
     * comparison, or null if there is no applicable override value. The latter happens with
     * production builds, when the apply counter is not active or when an override
     * hasn't been set.
     */
    @Nullable
    static String getSubsystemOverrideHwVersion(FWUpdateSubsystem subsystem) {
        // This uses the same gating as getSubsystemOverrideVersion but reads the ".hw" keys. The
        // apply counter checked is the one without the ".hw" suffix.
        if (!Build.IS_USERDEBUG) {
            return null;
        }

        String overrideVersion = null;
        switch (subsystem) {
            case Audio:
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.audio.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.audio.hw", null)
                        : null;
                break;

            case STM_PT:
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-pt.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.stm-pt.hw", null)
                        : null;
                break;

            case STM_ZF:
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-zf.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.stm-zf.hw", null)
                        : null;
                break;

            case STM_HK:
                overrideVersion = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-hk.apply.counter") > 0
                        ? FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyString("ver.override.stm-hk.hw", null)
                        : null;
                break;

            default:
                // no defined override for this subsystem, so assume actual version to be fine
                break;
        }

        Log.d(TAG, "getSubsystemOverrideHwVersion: [" + subsystem + "] " + overrideVersion);
        return overrideVersion;
    }

    /**
     * Decrements the override apply counters of all the subsystems present in the provided list
     * of update results. Once a counter drops to zero or below, the override versions (FW and HW)
     * of that subsystem are cleared. Subsystems not present in the list are left untouched.
     *
     * This method should be called once an update operation attempted on each of the
     * subsystems has completed.
     *
     * Only valid for engineering build.
     *
     * @param updateResults Information about update operation attempts for the subsystems.
     * Each entry decrements the counter of its subsystem once.
     */
    static void decrementOverrideVersionsApplyCounters(List<FWUpdateJobDescription> updateResults) {
        // Production builds leave the counters and the stored overrides untouched.
        if (!Build.IS_USERDEBUG) {
            return;
        }

        // Every entry counts, so a subsystem listed twice is decremented twice in one call. An
        // empty list changes nothing.
        updateResults
                .stream()
                .map(FWUpdateJobDescription::getSubsystem)
                .forEach(subsystem -> {
                    Log.d(TAG, "decrementOverrideVersionsApplyCounters: " + subsystem);
                    switch (subsystem) {
                        case Audio:
                            // The check runs after the decrement and tests for zero or less, so
                            // both the FW and HW overrides are erased when the last apply is used
                            // up. For example, a counter of 1 drops to 0 after one update and both
                            // values are cleared.
                            FWUpdateServiceManager.FW_SERVICE_CONFIG.decrementCounter("ver.override.audio.apply.counter");
                            if (FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.audio.apply.counter") <= 0) {
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.audio", null);
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.audio.hw", null);
                            }
                            break;

                        case STM_PT:
                            FWUpdateServiceManager.FW_SERVICE_CONFIG.decrementCounter("ver.override.stm-pt.apply.counter");
                            if (FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-pt.apply.counter") <= 0) {
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.stm-pt", null);
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.stm-pt.hw", null);
                            }
                            break;

                        case STM_ZF:
                            FWUpdateServiceManager.FW_SERVICE_CONFIG.decrementCounter("ver.override.stm-zf.apply.counter");
                            if (FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-zf.apply.counter") <= 0) {
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.stm-zf", null);
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.stm-zf.hw", null);
                            }
                            break;

                        case STM_HK:
                            FWUpdateServiceManager.FW_SERVICE_CONFIG.decrementCounter("ver.override.stm-hk.apply.counter");
                            if (FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-hk.apply.counter") <= 0) {
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.stm-hk", null);
                                FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyString("ver.override.stm-hk.hw", null);
                            }
                            break;

                        default:
                            // this subsystem is not handled by the override versions functionality
                            break;
                    }
                });
    }

    /**
     * Checks whether any of the override version apply counters are currently active (greater than
     * 0). Always returns false in case of production build.
     *
     * @return true if any of the override versions apply counters is in an active state, otherwise
     * false (which is always the case in production build).
     */
    static boolean isAnyOverrideVersionApplyCounterActive() {
        // Production builds always report that no counter is active.
        if (!Build.IS_USERDEBUG) {
            return false;
        }

        final int audioCnt = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.audio.apply.counter");
        final int stmHkCnt = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-hk.apply.counter");
        final int stmPtCnt = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-pt.apply.counter");
        final int stmZfCnt = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("ver.override.stm-zf.apply.counter");

        // One counter above zero is enough. Negative values count as inactive, matching the > 0
        // test the getters use.
        final boolean isAnyCounterActive = audioCnt > 0 || stmHkCnt > 0 || stmPtCnt > 0 || stmZfCnt > 0;
        Log.d(TAG, "isAnyOverrideVersionsApplyCounterActive: " + isAnyCounterActive);
        return isAnyCounterActive;
    }

}
