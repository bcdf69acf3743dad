/*
 * Gives the event name that AnalyticsEvent returns from getEventName.
 */
package com.garnelix.service.utils.analytics;

public interface AnalyticsEventType {
    String getEventName();
}
