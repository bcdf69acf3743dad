/*
 * Lists the parameter keys attached to remote analytics events; each constant carries the string
 * that getParam returns as the key sent with the event.
 */
package com.garnelix.service.remoteservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum RemoteEventParam implements AnalyticsEventParam {
    HOME_BUTTON_PRESSED("homeButtonPressed"),

    PRESET_BUTTON_PRESSED("presetButtonPressed"),

    USED_PER_DAY("usedPerDay"),

    USED_PER_WEEK("usedPerWeek"),

    DEVICE_NAME("deviceName");

    private final String mParam;

    RemoteEventParam(String param) {
        mParam = param;
    }

    @Override
    public String getParam() {
        return mParam;
    }
}
