/*
 * Names the system property keys that configure and record firmware update behaviour, as an
 * interface of string constants, each tagged with a @SystemProperty description. The keys cover
 * hash verification, scheduled and periodic update settings, the OTA server and channel, stored
 * manifest versions, failure counters for each subsystem, disaster and routine recovery controls,
 * and saved update state. Code reads or writes a property by one of these strings, so the string
 * value, not the constant name, identifies the stored setting.
 */
package com.garnelix.service.fwupdate;

import com.garnelix.service.utils.SystemProperty;

/**
 * Interface fields are implicitly public static final, so any class that implements or references
 * this interface can use every key.
 */
public interface FWUpdateServiceProperties {

    public static final String PROP_VALUE_TOKENS_SEPARATOR = ":";

    @SystemProperty(description = "enabling/disabling hash verification in Firmware Update Images, boolean :[true, false]")
    String PROP_NO_HASH_VERIFICATION = "no-hash-verification";

    /**
     * The su- keys that follow hold one scheduled update: a time plus five values whose names
     * match the parameters of updateNowOrPostpone.
     */
    @SystemProperty(description = "Scheduled update time, Date in format of current locale")
    String PROP_SU_TIME = "su-time";

    @SystemProperty(description = "Scheduled update to a version, String")
    String PROP_SU_UPDATE_TO_VERSION = "su-update-to-version";

    @SystemProperty(description = "Scheduled update to a version should be forced or not, boolean : [true, false]")
    String PROP_SU_FORCED = "su-forced";

    @SystemProperty(description = "If scheduled update should ignore active meeting, boolean : [true, false]")
    String PROP_SU_IGNORE_MEETING = "su-ignore-meeting";

    @SystemProperty(description = "If scheduled update should ignore user activity, boolean : [true, false]")
    String PROP_SU_IGNORE_USER_ACTIVITY = "su-ignore-user-activity";

    /**
     * The key string ends in retry-wait-time while the constant name says minutes; only the string
     * as written reaches the stored value.
     */
    @SystemProperty(description = "A scheduled update wait this amount of minutes after any user interaction or any active meeting, minutes, int")
    String PROP_SU_RETRY_WAIT_MINUTES = "su-retry-wait-time";

    @SystemProperty(description = "Periodic Scheduled Update period, minutes, int")
    String PROP_PSU_PERIOD_MINUTES = "psu-period";

    @SystemProperty(description = "Periodic Version Check period, minutes, int")
    String PROP_PVC_PERIOD_MINUTES = "pvc-period";

    /**
     * Each min-period key pairs with the period key above that has the same prefix, psu or pvc.
     */
    @SystemProperty(description = "Overrides the minimal allowed period (3 hours) of Periodic Scheduled Update, debugging, minutes, int")
    String PROP_PSU_MIN_PERIOD_MINUTES = "psu-min-period";

    @SystemProperty(description = "Overrides the minimum allowed period (3 hours) of Periodic Version Check, debugging, minutes, int")
    String PROP_PVC_MIN_PERIOD_MINUTES = "pvc-min-period";

    @SystemProperty(description = "Overrides default OTA Server URL, string")
    String PROP_OTA_SERVER_URL = "ota-server-url";

    /**
     * The ota. keys use a dot after the prefix, unlike the hyphenated keys elsewhere, so the dot
     * must be kept exactly when a key is typed by hand.
     */
    @SystemProperty(description = "OTA api key, string")
    String PROP_OTA_API_KEY = "ota.api-key";

    @SystemProperty(description = "OTA channel, string")
    String PROP_OTA_CHANNEL = "ota.channel";

    @SystemProperty(description = "Build type override, user or userdebug, string")
    String PROP_OTA_BUILD_TYPE = "ota.build-type";

    @SystemProperty(description = "Manifest Current Version, string")
    String PROP_MANIFEST_CURRENT_VER = "manifest-current-ver";

    @SystemProperty(description = "Manifest Current Version, string")
    String PROP_MANIFEST_CURRENT_COLLAB_VER = "manifest-current-collab-ver";

    /**
     * There is one failure counter per subsystem; these four subsystems are the same four that
     * FWUpdateServiceTestProperties gives override keys for.
     */
    @SystemProperty(description = "Number of failed attempts to get versions from STM_PT subsystem, int")
    String PROP_STM_PT_GET_VER_FAILURES = "stmpt-get-ver-failures";

    @SystemProperty(description = "Number of failed attempts to get versions from STM_ZF subsystem, int")
    String PROP_STM_ZF_GET_VER_FAILURES = "stmzf-get-ver-failures";

    @SystemProperty(description = "Number of failed attempts to get versions from STM_HK subsystem, int")
    String PROP_STM_HK_GET_VER_FAILURES = "stmhk-get-ver-failures";

    @SystemProperty(description = "Number of failed attempts to get versions from Audio subsystem, int")
    String PROP_AUDIO_GET_VER_FAILURES = "audio-get-ver-failures";

    @SystemProperty(description = "TEMPORAL: Property to disable disaster recovery flow when we recover Audio/STMs from downloaded or embedded images, boolean")
    String PROP_DISASTER_RECOVERY_DISABLED = "disaster-recovery-disabled";

    /**
     * Works alongside disaster-recovery-disabled above: that key switches the flow off, while this
     * one counts consecutive triggers.
     */
    @SystemProperty(description = "How many times disaster recovery is triggered in a row, it stops trying after 3 attempts, int")
    String PROP_DISASTER_RECOVERY_ATTEMPTS = "disaster-recovery-attempts";

    @SystemProperty(description = "TEMPORAL: Property to force using UsbOtaCommunicator in FW Update Manager, boolean")
    String PROP_FORCE_USING_USB_COMMUNICATOR = "force-using-usb-comm";

    @SystemProperty(description = "How many times Routine Check with recover is triggered for current version, it stops trying after 3 attempts, int")
    String PROP_ROUTINE_CHECK_RECOVER_ATTEMPTS = "routine-check-recover-attempts";

    /**
     * Pairs with the routine-check attempts counter above, in the same way the disaster keys pair.
     */
    @SystemProperty(description = "Property to disable Routine Check with recover, boolean")
    String PROP_ROUTINE_CHECK_RECOVER_DISABLED = "routine-check-recover-disabled";

    @SystemProperty(description = "Use to get a list of global update statuses generated during a last/current update flow, string")
    String PROP_CURRENT_GLOBAL_STATE = "current-global-state";

    @SystemProperty(description = "Amount of time used to determine if a user is active, minutes, int")
    String PROP_USER_ACTIVITY_WAIT_MINUTES = "user-activity-wait-time";

    @SystemProperty(description = "Used for storing and then recovering information about last interrupted update, string")
    String PROP_UPDATE_DUMP_INFO = "update-dump-info";
}
