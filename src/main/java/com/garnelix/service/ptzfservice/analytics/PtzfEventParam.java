/*
 * Lists the parameter keys for PTZF analytics events. The string each constant carries is what
 * getParam returns under the AnalyticsEventParam contract, so the string, not the constant name,
 * is the key an event holds.
 */
package com.garnelix.service.ptzfservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum PtzfEventParam implements AnalyticsEventParam {
    PTZF_TYPE("ptzfType"),
    RANGE("range"),
    PTZF_INPUT("ptzfInput"),
    POSITION("position"),
    MIN_POSITION("minPosition"),
    MAX_POSITION("maxPosition"),
    RECONNECTS_COUNT("reconnectsCount"),
    ERROR_CODE("errorCode"),
    AUTO_RECOVERY_COUNT("autoRecoveryCount"),
    CRUSH_FLAG("crushFlag"),
    I2C_ERROR_COUNT("i2cErrorCount"),
    MOTION_COUNTERS("motionCounters");

    private final String param;

    PtzfEventParam(String param) {
        this.param = param;
    }

    @Override
    public String getParam() {
        return param;
    }
}
