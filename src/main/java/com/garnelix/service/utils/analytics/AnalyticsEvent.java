/*
 * Builds analytics events from an event type, a priority and string-keyed parameters, using a
 * Builder that starts at NORMAL priority. The event name and message priority are read from the
 * type and priority objects each time the getters are called. build hands the builder's map to the
 * constructor, which copies it, so later addParam calls on the same builder do not change events
 * that were already built.
 */
package com.garnelix.service.utils.analytics;

import com.garnelix.vc.analytics.api.MessagePriority;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private static final AnalyticsPriority DEFAULT_PRIORITY = AnalyticsPriority.NORMAL;

    private final AnalyticsEventType eventType;
    private final AnalyticsPriority eventPriority;
    private final Map<String, Object> params;

    private AnalyticsEvent(AnalyticsEventType eventType,
                           AnalyticsPriority eventPriority,
                           Map<String, Object> params) {
        this.eventType = eventType;
        this.eventPriority = eventPriority;
        // The copy separates this event from the builder's map, so one builder can keep adding
        // parameters and build again.
        this.params = new HashMap<>(params);
    }

    public String getEventName() {
        return eventType.getEventName();
    }

    public MessagePriority getMessagePriority() {
        return eventPriority.getMessagePriority();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder {

        private final AnalyticsEventType eventType;
        /**
         * Stays NORMAL unless setPriority is called before build.
         */
        private AnalyticsPriority eventPriority = DEFAULT_PRIORITY;
        private final Map<String, Object> params = new HashMap<>();

        public Builder(AnalyticsEventType eventType) {
            this.eventType = eventType;
        }

        public AnalyticsEvent.Builder setPriority(AnalyticsPriority eventPriority) {
            this.eventPriority = eventPriority;
            return this;
        }

        public AnalyticsEvent.Builder addParam(AnalyticsEventParam paramKey, Object value) {
            // The key is the string from paramKey.getParam(); adding the same key twice keeps only
            // the later value.
            this.params.put(paramKey.getParam(), value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(eventType, eventPriority, params);
        }
    }
}
