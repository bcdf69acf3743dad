/*
 * Names the system properties that hold the current software and hardware version of four
 * firmware-update subsystems. It also maps a subsystem and a hardware flag to the matching
 * property name. All eight names are marked persist = false in their SystemProperty annotations.
 */
package com.garnelix.service.fwupdate;

import androidx.annotation.Nullable;

import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.utils.SystemProperty;

/**
 * Every constant here is also returned by getVersionPropertyName, so adding, renaming or removing
 * a key needs a matching change in that switch.
 */
@SuppressWarnings("unused")
public interface FWUpdateServiceVersionsProperties extends FWUpdateServiceProperties
{
    // SUBSYSTEM: STM_PT : Versions
    @SystemProperty(description = "Use to get to know what is the STM_PT current version, a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_STM_PT_CURRENT_VER="ver.stm-pt";

    /**
     * Each hardware key is its software key with a ".hw" suffix, so "ver.stm-pt" pairs with
     * "ver.stm-pt.hw". The same pairing holds for the other three subsystems below.
     */
    @SystemProperty(description = "Use to get to know what is the STM_PT current hardware version, " +
            "a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_STM_PT_CURRENT_HW_VER="ver.stm-pt.hw";

    // SUBSYSTEM: STM_ZF : Versions
    @SystemProperty(description = "Use to get to know what is the STM_ZF current version, a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_STM_ZF_CURRENT_VER="ver.stm-zf";

    @SystemProperty(description = "Use to get to know what is the STM_ZF current hardware version, a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_STM_ZF_CURRENT_HW_VER="ver.stm-zf.hw";

    // SUBSYSTEM: STM_HK : Versions
    @SystemProperty(description = "Use to get to know what is the STM_HK current version, a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_STM_HK_CURRENT_VER="ver.stm-hk";

    @SystemProperty(description = "Use to get to know what is the STM_HK current hardware version, a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_STM_HK_CURRENT_HW_VER="ver.stm-hk.hw";

    // SUBSYSTEM: Audio : Versions
    @SystemProperty(description = "Use to get to know what is the Audio current version, a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_AUDIO_CURRENT_VER="ver.audio";

    @SystemProperty(description = "Use to get to know what is the Audio current hardware version, " +
            "a value is written once at the start of the System and is updated every time when respective getVersion() method returns a correct value, string", persist = false)
    String PROP_TMP_AUDIO_CURRENT_HW_VER="ver.audio.hw";

    /**
     * Picks the hardware key when isHardware is true and the software key otherwise. For example,
     * (STM_ZF, true) gives "ver.stm-zf.hw" and (Audio, false) gives "ver.audio". Callers must
     * handle a null result.
     */
    @Nullable
    static String getVersionPropertyName(FWUpdateSubsystem subsystem, boolean isHardware) {
        // Switching on a null subsystem throws NullPointerException before any case is reached, so
        // the null return below covers only non-null values without a case.
        switch (subsystem) {
            case STM_PT:
                return isHardware ? PROP_TMP_STM_PT_CURRENT_HW_VER : PROP_TMP_STM_PT_CURRENT_VER;
            case STM_ZF:
                return isHardware ? PROP_TMP_STM_ZF_CURRENT_HW_VER : PROP_TMP_STM_ZF_CURRENT_VER;
            case STM_HK:
                return isHardware ? PROP_TMP_STM_HK_CURRENT_HW_VER : PROP_TMP_STM_HK_CURRENT_VER;
            case Audio:
                return isHardware ? PROP_TMP_AUDIO_CURRENT_HW_VER : PROP_TMP_AUDIO_CURRENT_VER;
            // Any subsystem value other than the four listed ends here, whatever isHardware is,
            // and has no version property.
            default:
                return null;
        }
    }
}
