/*
 * Defines the parameter keys attached to system dialog analytics events. Each constant stores the
 * literal key that getParam returns, such as "hideDelay" for SYSTEM_DIALOG_HIDE_DELAY.
 */
package com.garnelix.service.ui.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum SystemUIEventParam implements AnalyticsEventParam {
    SYSTEM_DIALOG_TYPE("dialogType"),
    SYSTEM_DIALOG_TIMER("timerDuration"),
    SYSTEM_DIALOG_HIDE_DELAY("hideDelay");

    SystemUIEventParam(String fParam) {
        param = fParam;
    }

    private final String param;

    @Override
    public String getParam() {
        return param;
    }
}
