/*
 * Decides whether firmware update tests should be skipped, based on boolean properties read
 * through a ServiceConfiguration of type test. Disable conditions skip a test when their property
 * is true; enable conditions skip it unless the property is true. isDisabledWithInstruction logs
 * either why a test is skipped or the adb setprop command that would flip it. The public static
 * fields give one ready condition per TestRunnerProperties key.
 */
package com.garnelix.service.utils;

import android.util.Log;

import com.garnelix.service.configuration.ServiceConfiguration;

public class TestConditions {
    private static final String SERVICE_TYPE = "test";
    private static final String INSTRUCTION_PREFIX_SETPROP = "adb root && adb shell setprop ";

    public interface IFWUpdateCondition {
        boolean isDisabled();
        boolean isDisabledWithInstruction(String tag, String testName);
        String getReason();
        String getInstruction();
    }

    /**
     * For example, otaServer skips its test once no-test-ota-server reads true, and getInstruction
     * yields the adb command that sets the full property name to true.
     */
    private static class BaseFWUpdateDisableCondition implements IFWUpdateCondition {
        protected String propertyKey;

        public BaseFWUpdateDisableCondition(String propertyKey) {
            this.propertyKey = propertyKey;
        }

        @Override
        public boolean isDisabled() {
            return getServiceConfiguration().getPropertyBoolean(propertyKey);
        }

        @Override
        public boolean isDisabledWithInstruction(String tag, String testName) {
            boolean isDisabled = isDisabled();
            if (isDisabled) {
                Log.w(tag, "Test disabled due to: " + getReason());
            } else {
                Log.i(tag, ":" + testName + ": it can be DISABLED using: " + getInstruction());
            }

            return isDisabled;
        }

        @Override
        public String getReason() {
            return getServiceConfiguration().getPropertyFullName(propertyKey, true) + " is activated";
        }

        @Override
        public String getInstruction() {
            return INSTRUCTION_PREFIX_SETPROP + getServiceConfiguration().getPropertyFullName(propertyKey, true) + " true";
        }
    }

    /**
     * This class's instruction also sets the property to true, which here turns the test on rather
     * than off.
     */
    private static class BaseFWUpdateEnableCondition implements IFWUpdateCondition {
        protected String propertyKey;

        public BaseFWUpdateEnableCondition(String propertyKey) {
            this.propertyKey = propertyKey;
        }

        @Override
        public boolean isDisabled() {
            return !getServiceConfiguration().getPropertyBoolean(propertyKey);
        }

        @Override
        public boolean isDisabledWithInstruction(String tag, String testName) {
            boolean isDisabled = isDisabled();
            if (isDisabled) {
                Log.w(tag, "Test is not enabled due to: " + getReason());
            } else {
                Log.i(tag, ":" + testName + ": it can be ENABLED using: " + getInstruction());
            }

            return isDisabled;
        }

        @Override
        public String getReason() {
            return getServiceConfiguration().getPropertyFullName(propertyKey, true) + " is not set";
        }

        @Override
        public String getInstruction() {
            return INSTRUCTION_PREFIX_SETPROP + getServiceConfiguration().getPropertyFullName(propertyKey, true) + " true";
        }
    }

    /**
     * A new ServiceConfiguration is built on every call, so each isDisabled, getReason and
     * getInstruction call reads through its own instance.
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    /**
     * Each condition holds only its property key, and every check goes back through
     * getServiceConfiguration to read the current value.
     */
    public static final IFWUpdateCondition otaServer = new BaseFWUpdateDisableCondition(TestRunnerProperties.PROP_NO_TEST_OTA);
    public static final IFWUpdateCondition audio_hardware = new BaseFWUpdateDisableCondition(TestRunnerProperties.PROP_NO_AUDIO_HW);
    public static final IFWUpdateCondition audio_file = new BaseFWUpdateDisableCondition(TestRunnerProperties.PROP_NO_AUDIO_FW_FILE);
    public static final IFWUpdateCondition android_file = new BaseFWUpdateDisableCondition(TestRunnerProperties.PROP_NO_ANDROID_FW_FILE);
    public static final IFWUpdateCondition stm_stm_hw = new BaseFWUpdateDisableCondition(TestRunnerProperties.PROP_NO_STM_HK_HW);
    public static final IFWUpdateCondition upd_real_usb_push_test = new BaseFWUpdateEnableCondition(TestRunnerProperties.PROP_ENABLE_USB_PUSH_TEST);
    public static final IFWUpdateCondition tap_version_test = new BaseFWUpdateDisableCondition(TestRunnerProperties.PROP_DISABLE_TAP_DEVICE_TEST);
}
