/*
 * Stand-in for the binder of the analytics collector app's service (component
 * com.garnelix.vc.analytics/.collector.CollectorService), another program on the device that
 * forwards analytics to a cloud this machine cannot reach. It keeps the messages it is sent, in
 * order.
 */
package com.garnelix.vc.analytics.collector;

import android.util.Log;

import com.garnelix.vc.analytics.api.AnalyticsService;
import com.garnelix.vc.analytics.api.Message;

import java.util.ArrayList;
import java.util.List;

public class CollectorService extends AnalyticsService.Stub {
    private static final String TAG = "CollectorService";

    private final List<Message> mMessages = new ArrayList<>();

    public CollectorService() {
    }

    @Override
    public synchronized void sendMessage(Message message) {
        Log.d(TAG, "message: " + message.getPayload());
        mMessages.add(message);
    }

    /** The messages received so far, oldest first. */
    public synchronized List<Message> getMessages() {
        return new ArrayList<>(mMessages);
    }
}
