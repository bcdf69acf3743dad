/*
 * Maps four app-level priorities onto the analytics library's MessagePriority constants, from LOW
 * (PRIORITY_25) up to HIGHEST (PRIORITY_100). NORMAL is the default that AnalyticsEvent.Builder
 * uses.
 */
package com.garnelix.service.utils.analytics;

import com.garnelix.vc.analytics.api.MessagePriority;

public enum AnalyticsPriority {

    LOW(MessagePriority.PRIORITY_25),
    NORMAL(MessagePriority.PRIORITY_50),
    HIGH(MessagePriority.PRIORITY_75),
    HIGHEST(MessagePriority.PRIORITY_100);

    private final MessagePriority priority;

    AnalyticsPriority(MessagePriority priority) {
        this.priority = priority;
    }

    public MessagePriority getMessagePriority() {
        return priority;
    }
}
