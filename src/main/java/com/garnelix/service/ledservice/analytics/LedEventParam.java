/*
 * Parameter keys for LED analytics events; each constant holds the string getParam returns, which
 * LedAnalyticsManager pairs with the light id, pattern and priority.
 */
package com.garnelix.service.ledservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum LedEventParam implements AnalyticsEventParam {
    LIGHT_ID("lightId"),
    PATTERN("pattern"),
    PRIORITY("priority");

    private final String mParam;

    LedEventParam(String param){
        mParam = param;
    }

    @Override
    @NonNull
    public String getParam() {
        return mParam;
    }
}
