/*
 * Gives each event parameter the string key it is sent under, for example TIME_PARAM as
 * "durationMsec".
 */
package com.garnelix.service.baseservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum BaseServiceEventParam implements AnalyticsEventParam{
    SERVICE_NAME("service"),
    TIME_PARAM("durationMsec"),
    RESULT("result");

    private final String param;
    BaseServiceEventParam(String param) {
        this.param = param;
    }

    @Override
    public String getParam() {
        return param;
    }
}
