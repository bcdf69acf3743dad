/*
 * Lists the property keys that TestConditions checks, each annotated with SystemProperty so its
 * description can be read by reflection at runtime. All of them are booleans: every key but
 * enable-usb-push-test disables tests when true, while that one enables its test.
 */
package com.garnelix.service.utils;

public class TestRunnerProperties {
    @SystemProperty(description = "Disable connectivity tests, boolean, one of [false, true]")
    public static final String PROP_NO_TEST_OTA = "no-test-ota-server";

    @SystemProperty(description = "Disable Android update engine tests, boolean, one of [false, true]")
    public static final String PROP_NO_ANDROID_FW_FILE = "no-android-fw-file";

    @SystemProperty(description = "Disable audio update engine tests, boolean, one of [false, true]")
    public static final String PROP_NO_AUDIO_HW = "no-audio-hw";

    @SystemProperty(description = "Disable audio update engine update tests, boolean, one of [false, true]")
    public static final String PROP_NO_AUDIO_FW_FILE = "no-audio-fw-file";

    @SystemProperty(description = "Disable stm update engine tests, boolean, one of [false, true]")
    public static final String PROP_NO_STM_HK_HW = "no-stm-hk-hw";

    /**
     * This key is paired with BaseFWUpdateEnableCondition, so its test is skipped unless the
     * property reads true.
     */
    @SystemProperty(description = "Enable test which does real USB Push communication, boolean, one of [false, true]")
    public static final String PROP_ENABLE_USB_PUSH_TEST = "enable-usb-push-test";

    @SystemProperty(description = "Disable tests related to TAP device, boolean, one of [false, true]")
    public static final String PROP_DISABLE_TAP_DEVICE_TEST = "disable-tap-device-test";
}
