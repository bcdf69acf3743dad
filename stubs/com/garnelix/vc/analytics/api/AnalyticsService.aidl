// Stand-in interface of the analytics collector app's service
// (com.garnelix.vc.analytics/.collector.CollectorService), another program on the device; only the
// member RemoteAnalytics calls.
package com.garnelix.vc.analytics.api;

import com.garnelix.vc.analytics.api.Message;

interface AnalyticsService {
    void sendMessage(in Message message);
}
