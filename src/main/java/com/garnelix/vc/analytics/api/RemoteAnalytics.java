/*
 * Sends analytics messages to a collector service in another package over a bound AIDL interface.
 * sendMessage only stamps each message with its time and type and puts it on a queue. A background
 * thread started in the constructor takes messages one by one and sends them while the binder is
 * connected, and while it is not, it rebinds every two seconds. flush drains the queue and sends
 * on the caller's thread instead, putting back whatever it could not send. The service reference
 * is written by the connection callbacks and read by both senders.
 */
package com.garnelix.vc.analytics.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public class RemoteAnalytics implements Analytics {
    private static final String TAG = Log.getTag(RemoteAnalytics.class.getSimpleName());

    private final Context context;
    private final Clock clock;
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    /**
     * Volatile so the sender thread and flush see connects and disconnects; each reads it once
     * into a local, so a concurrent disconnect cannot null it in the middle of a send.
     */
    private volatile AnalyticsService analyticsService;
    private final Thread communicationThread;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public RemoteAnalytics(final Context context, final Clock clock) {
        this.context = context.getApplicationContext();
        this.clock = clock;
        // serviceConnection is a field initializer, so it is already assigned when bind runs here.
        bind();
        communicationThread = new Thread(this::startSending);
        communicationThread.start();
    }

    private void startSending() {
        while (true) {
            // Checking the binder before take() means messages wait in the queue rather than being
            // taken while unbound.
            final AnalyticsService service = analyticsService;
            if (service == null) {
                waitAndBind();
                continue;
            }
            Message msg = null;
            try {
                msg = queue.take();
                Log.d(TAG, "Sending message to service " + msg.getPayload());
                service.sendMessage(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception while sending messages, will try to rebind", e);
                if (msg != null) {
                    // The failed message goes to the back of the queue, behind any messages added
                    // meanwhile.
                    queue.add(msg);
                }
                waitAndBind();
            } catch (InterruptedException e) {
                // The loop continues after an interrupt, so the thread keeps running.
                Log.e(TAG, "Interrupted Exception while sending messages", e);
            }
        }
    }

    private void waitAndBind() {
        Log.i(TAG, "Rebinding");
        clock.sleep(TimeUnit.SECONDS.toMillis(2));
        bind();
    }

    private void bind() {
        final Intent bindingIntent = new Intent();
        // The explicit component makes the intent target only the collector service in the
        // analytics package.
        bindingIntent.setComponent(new ComponentName("com.garnelix.vc.analytics", "com.garnelix.vc.analytics.collector.CollectorService"));
        context.bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void sendMessage(@NonNull final MessagePriority priority,
                            @NonNull final String type) {
        sendMessage(priority, type, null);
    }

    @Override
    public void sendMessage(@NonNull final MessagePriority priority,
                            @NonNull final String type,
                            @Nullable final Map<String, Object> payload) {
        final JSONObject data;
        if (payload == null) {
            data = new JSONObject(new HashMap<>());
        } else {
            // Type and timestamp are put after the payload, so they replace any payload entries
            // with those keys; {"a":1} becomes {"a":1,"timestamp":now,"type":type}.
            data = new JSONObject(payload);
        }
        try {
            data.put("timestamp", clock.currentTimeInMillis());
            data.put("type", type);
        } catch (JSONException e) {
            Log.e(TAG, "Cant add message type, discarding message: " + type, e);
            return;
        }
        Log.d(TAG, "Adding message to queue " + data.toString());
        queue.add(new Message(priority.getValue(), data.toString()));
    }

    @WorkerThread
    @Override
    public boolean flush() {
        final List<Message> messagesToFlush = new LinkedList<>();
        // Draining empties the queue at once, so messages enqueued during the flush wait for the
        // sender thread.
        queue.drainTo(messagesToFlush);
        final AnalyticsService service = analyticsService;
        if (service != null) {
            for (int i = 0; i < messagesToFlush.size(); i++) {
                final Message msg = messagesToFlush.get(i);
                try {
                    service.sendMessage(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote Exception while sending messages, will try to rebind", e);
                    //Add back the messages not sent
                    addNotSentMessages(messagesToFlush, i);
                    bind();
                    return false;
                }
            }
            return true;
        }
        // Not bound yet: keep the drained messages queued
        addNotSentMessages(messagesToFlush, 0);
        return false;
    }

    private void addNotSentMessages(List<Message> messagesToFlush, int index) {
        for (int i = index; i < messagesToFlush.size(); i++) {
            queue.add(messagesToFlush.get(i));
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A null binder is ignored, which leaves the reference unset, so the sender thread
            // keeps rebinding.
            if (service == null) {
                Log.e(TAG, "Received null collector service");
                return;
            }
            Log.i(TAG, "Bound to CollectorService");
            analyticsService = AnalyticsService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service disconnected");
            analyticsService = null;
        }
    };
}
