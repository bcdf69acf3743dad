/*
 * Maps each device property to the string key held in its value field. The keys follow no single
 * naming pattern and often differ from the constant names, so code that needs the key must read
 * value rather than name(). No lookup from a key back to a constant exists here.
 */
package com.garnelix.syncdatamodel.model.device;

public enum DeviceProperty {
    /**
     * The keys in this first group are camelCase.
     */
    HDMI_INPUT_NUMBER("hdmiInNumber"),
    BLE_MAC("bleMac"),
    HDMI_OUTPUT_NUMBER("hdmiOutNumber"),
    UPDATE_PROGRESS("updateProgress"),
    NEXT_FIRMWARE_VERSION("nextFirmwareVersion"),
    NEXT_FIRMWARE_VERSION_NAME("nextFirmwareVersionName"),
    COLLABOS_VERSION("collabOsVersion"),
    COLLABOS_NEXT_VERSION("nextCollabOsVersion"),
    DEVICE_MODE("deviceMode"),
    DEVICE_FORCE_MODE("deviceForceMode"),
    NEXT_FIRMWARE_VERSION_DESCRIPTION("nextFirmwareVersionDescription"),
    NEXT_FIRMWARE_VERSION_NOTES_URL("nextFirmwareVersionNotesUrl"),

    /**
     * Short keys, several of which do not spell out the constant name; for example, OS_VERSION
     * maps to "osv" and PROCESSOR maps to "proc".
     */
    IP_ADDRESS("ip"),
    RAM_MEMORY("ram"),
    MODEL("model"),
    OS("os"),
    ROOM_NAME("roomName"),
    ASW("asw"),
    ASWTS("aswts"),
    OS_VERSION("osv"),
    PROCESSOR("proc"),
    SERIAL("serial"),
    MAKE("make"),
    UPDATE_ERROR_CODE("updateErrorCode"),
    UPDATE_ERROR_TS("updateErrorTs"),
    WI_FI_ENABLED("wiFiEnabled"),
    WI_FI_TIMESTAMP("wiFiTimestamp"),
    BLUETOOTH_ENABLED("bluetoothEnabled"),
    /**
     * The key ends in "Ts" although the constant says TIMESTAMP, while WI_FI_TIMESTAMP uses
     * "wiFiTimestamp".
     */
    BLUETOOTH_TIMESTAMP("bluetoothTs"),

    /**
     * From here to the end of the enum, the keys are snake_case.
     */
    SW_VERSION_ANDROID("sw_version_android"),
    SW_VERSION_AUDIO("sw_version_audio"),
    SW_VERSION_STM_PT("sw_version_stm_pt"),
    SW_VERSION_STM_ZF("sw_version_stm_zf"),
    SW_VERSION_STM_HK("sw_version_stm_hk"),
    SW_VERSION_APPLICATION("sw_version_application"),
    SW_VERSION_TAP_MCU("sw_version_tap_mcu"),
    SW_VERSION_TAP_HDMI("sw_version_tap_hdmi"),

    HW_VERSION_ANDROID("hw_version_android"),
    HW_VERSION_AUDIO("hw_version_audio"),
    HW_VERSION_STM_PT("hw_version_stm_pt"),
    HW_VERSION_STM_ZF("hw_version_stm_zf"),
    HW_VERSION_STM_HK("hw_version_stm_hk"),
    HW_VERSION_APPLICATION("hw_version_application"),
    HW_VERSION_TAP_MCU("hw_version_tap_mcu"),
    HW_VERSION_TAP_HDMI("hw_version_tap_hdmi"),

    REGIONAL_SETTING_COUNTRY("regional_setting_country"),
    REGIONAL_SETTING_TIMEZONE("regional_setting_timezone"),
    REGIONAL_SETTING_LANGUAGE("regional_setting_language"),
    REGIONAL_SETTING_CHANGED_TS("regional_setting_changed_ts"),
    REGIONAL_SETTING_HASH("regional_setting_hash"),
    TAP_DISPLAY_BRT("tap_display_brt"),
    TAP_DISPLAY_TS("tap_display_ts"),
    TAP_HDMIV("tap_hdmiv"),
    TAP_MCUV("tap_mcuv"),
    TAP_SERIAL("tap_serial"),
    CFG_SERVICE_UPDATE_STATE("cfg_service_update_state"),
    REMOTE_PRESET_TYPE("remote_preset_type"),
    REMOTE_MODE("remote_mode"),
    LAST_UPDATE_STATE("last_update_state"),
    BUILD_TYPE("build_type"),
    AUDIO_IS_MUTED("audio_is_muted"),
    AUDIO_CALL_STATE("audio_call_state"),
    FIRMWARE_UPDATE_COMPONENT_PROCESS_COUNT("firmware_update_component_process_count"),
    FIRMWARE_UPDATE_COMPONENT_PROCESS_TOTAL("firmware_update_component_process_total"),
    ROOM_PEOPLE_COUNT("room_people_count");


    /**
     * Public and final, so callers read the key straight from the constant.
     */
    final public String value;

    DeviceProperty(String value) {
        this.value = value;
    }
}
