/*
 * Maps each analytics parameter to the key string that getParam returns. The key is that string,
 * not the constant's name: for example, TIME_PARAM yields durationMsec.
 */
package com.garnelix.service.systemservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum SystemServiceEventParam implements AnalyticsEventParam {
    FREEZE_METHOD_NAME("method"),
    FREEZE_SERVICE_NAME("service"),
    FREEZE_TIMEOUT("timeout"),
    TIME_PARAM("durationMsec"),
    SERVICE_TYPE("serviceType"),
    CRASH_COUNT("crashCount"),
    REBOOT_REASON("rebootReason"),
    IS_FULL_REBOOT("isFullReboot"),
    POSTPONE_MILLS("postponeMsec");

    private final String param;

    SystemServiceEventParam(String param) {
        this.param = param;
    }

    @Override
    public String getParam() {
        return param;
    }
}
