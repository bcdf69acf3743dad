/*
 * Gives the string key under which AnalyticsEvent.Builder.addParam stores a value.
 */
package com.garnelix.service.utils.analytics;

public interface AnalyticsEventParam {

    String getParam();
}
