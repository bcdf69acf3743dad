/*
 * Sends AnalyticsEvent objects to the shared Analytics instance from AnalyticsProvider, and traces
 * each call through the class logger first. The constructor initializes the provider with the
 * given context before it fetches the instance.
 */
package com.garnelix.service.utils.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.vc.analytics.api.Analytics;
import com.garnelix.vc.analytics.api.AnalyticsProvider;

public class AnalyticsManager {

    private static final String TAG = "Logi_SystemAnalytics";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private final Analytics mAnalytics;

    public AnalyticsManager(Context context) {
        // Initialization has to come before getInstance, because the next line reads the instance
        // that it sets up.
        AnalyticsProvider.initialize(context);
        mAnalytics = AnalyticsProvider.getInstance();
    }

    public void sendMessage(@NonNull AnalyticsEvent event) {
        // Given as key-value pairs; the values are printed only when the log level is 2 or higher.
        LOGGER.traceMethodCall("eventName", event.getEventName(),
                "priority", event.getMessagePriority(),
                "params", event.getParams());
        // An event with no parameters goes through the overload that takes no map.
        if (event.getParams().isEmpty()) {
            mAnalytics.sendMessage(event.getMessagePriority(), event.getEventName());
        } else {
            mAnalytics.sendMessage(event.getMessagePriority(), event.getEventName(), event.getParams());
        }
    }
}
