/*
 * Parameter keys for housekeeping analytics events, each mapped to the string that getParam
 * returns for the event payload.
 */
package com.garnelix.service.housekeepingservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum HouseKeepingEventParam implements AnalyticsEventParam {
    IS_TAP_CONNECTED("isConnected"),
    TAP_SERIAL_NUMBER("serialNumber"),
    CHANGED_PER_DAY("changedPerDay"),
    POWER_STATE("powerState"),
    WAKE_UP_REASON("reason"),
    DEVICES("devices");

    private final String param;

    HouseKeepingEventParam(String param) {
        this.param = param;
    }

    public String getParam() {
        return param;
    }
}
