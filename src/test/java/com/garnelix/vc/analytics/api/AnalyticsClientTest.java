/*
 * Boots the host, binds directly to the analytics collector service to obtain its object, and
 * sends one event through the client singleton. It then polls until the collector holds a message
 * whose payload names the event. That payload is parsed as JSON to check the value that was passed
 * in and that a positive timestamp was added.
 */
package com.garnelix.vc.analytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garnelix.host.Host;
import com.garnelix.vc.analytics.collector.CollectorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** A message given to the analytics client of the running program reaches the collector. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientTest {

    @Test
    public void messageReachesCollector() throws Exception {
        assertTrue(Host.boot(Duration.ofSeconds(90)));
        // Set from the connection callback and read by the polling lambda.
        final AtomicReference<CollectorService> collector = new AtomicReference<>();
        RuntimeEnvironment.getApplication().bindService(new Intent().setComponent(new ComponentName(
                "com.garnelix.vc.analytics", "com.garnelix.vc.analytics.collector.CollectorService")),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // The cast requires the binder handed to this callback to be the
                        // CollectorService object itself.
                        collector.set((CollectorService) service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);

        // The event name, the priority and a one-entry map are all the client receives; no
        // timestamp is passed.
        AnalyticsProvider.getInstance().sendMessage(MessagePriority.PRIORITY_75, "cfg_test_event",
                Collections.singletonMap("value", 7));
        // The null check comes first, since the connection may not yet be delivered when polling
        // starts.
        assertTrue(Host.runUntil(() -> collector.get() != null && collector.get().getMessages().stream()
                .anyMatch(m -> m.getPayload().contains("cfg_test_event")), Duration.ofSeconds(10)));
        // Only the first message that matches is parsed; its payload must be a JSON object string.
        final JSONObject payload = new JSONObject(collector.get().getMessages().stream()
                .filter(m -> m.getPayload().contains("cfg_test_event")).findFirst().get().getPayload());
        assertEquals(7, payload.getInt("value"));
        // The map carried only "value", so the positive timestamp was added on the way to the
        // collector.
        assertTrue(payload.getLong("timestamp") > 0);
    }
}
