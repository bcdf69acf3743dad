/*
 * Keeps a priority queue of requested LED lights and drives the hardware with whichever light is
 * at its head. Every public entry point posts its work to the service-thread handler, so queue
 * work runs on that looper. Set, unset and custom requests each snapshot the old head, update the
 * queue, then call onQueueChanged, which reprograms the hardware only when the head is a different
 * light. A light with a positive duration gets a timeout on the separate timeout handler that
 * removes it by id, and each head switch cancels pending timeouts first. An empty queue shows the
 * NoLigntsError light.
 */
package com.garnelix.service.ledservice;

import android.os.Handler;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;
import com.android.internal.util.Preconditions;
import com.garnelix.service.ledservice.analytics.LedAnalyticsManager;
import com.garnelix.service.models.led.LedLightId;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LEDServiceDelegate implements IServiceDelegate {

    private static final String TAG = "Logi_LEDS_" + LEDServiceDelegate.class.getSimpleName();

    private final Handler mServiceThreadHandler;
    private final Handler mTimeoutHandler;
    private final IServiceHardware mHardwareDelegate;
    private final LedLightFactory mLightsFactory;
    private final LedAnalyticsManager mLedAnalyticsManager;

    /**
     * Ordered by LedLight.compareTo, so peek returns the highest-priority light and, among equal
     * priorities, the newest one; that head is what the hardware shows.
     */
    private final PriorityBlockingQueue<LedLight> mQueue = new PriorityBlockingQueue<>();

    public LEDServiceDelegate(Handler timeoutHandler,
                              Handler serviceThreadHandler,
                              IServiceHardware hardwareDelegate,
                              LedLightFactory lightsFactory,
                              AnalyticsManager analyticsManager) {
        // Distinct handlers let removeCallbacksAndMessages(null) on the timeout handler cancel
        // only timeouts, never work posted to the service handler; a shared looper makes timeout
        // callbacks run on the same thread as every queue change.
        Preconditions.checkArgument(serviceThreadHandler != timeoutHandler,
                "Service Thread Handler and TimeoutHandler MUST be two different instances");
        Preconditions.checkArgument(serviceThreadHandler.getLooper() == timeoutHandler.getLooper(),
                "Service Thread Handler and TimeoutHandler MUST belong to the same looper");
        mTimeoutHandler = timeoutHandler;
        mServiceThreadHandler = serviceThreadHandler;
        mHardwareDelegate = hardwareDelegate;
        mLightsFactory = lightsFactory;
        mLedAnalyticsManager = new LedAnalyticsManager(analyticsManager);
    }

    @Override
    public void start(final LedLightId id) {
        mServiceThreadHandler.post(() -> {
            Log.d(TAG, "start, id = " + id);
            // Clearing first discards all pending lights; setLight then validates the id and posts
            // another message, so the new light is processed in a later message.
            mQueue.clear();
            setLight(id);
        });
    }

    @Override
    public void stop() {
        mServiceThreadHandler.post(() -> {
            Log.d(TAG, "stop");
            // Timeouts are cancelled before clearing so none can later call removeLight, which on
            // the empty queue would switch to the NoLigntsError light.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            stopLighting();
            mQueue.clear();
        });
    }

    @Override
    public void unsetLight(final LedLightId id) {
        if (id == null) {
            Log.e(TAG, "unsetLight: Incorrect id: " + id);
            return;
        }

        // The assert only fires when assertions are enabled; otherwise the call goes on and the id
        // is removed like any other.
        if (id == LedLightId.PowerOnHostMode || id == LedLightId.PowerOnDeviceMode) {
            Log.e(TAG, "LedLightId.PowerOnHostMode and LedLightId.PowerOnDeviceMode should not be unset. They should only cease each other");
            assert (false);
        }

        mServiceThreadHandler.post(() -> {
            Log.d(TAG, "unsetLight, id = " + id);
            mLedAnalyticsManager.onLightUnset(id);
            removeLight(id);
        });
    }

    @Override
    public void setLight(final LedLightId id) {
        if (id == null) {
            Log.e(TAG, "setLight: Incorrect id: " + id);
            return;
        }
        // Checked before posting, so these reserved ids fail with an exception instead of reaching
        // the queue.
        if (id == LedLightId.NoLigntsError || id == LedLightId.Custom) {
            throw new IllegalArgumentException("LedLightId.NoLigntsError and LedLightId.Custom are reserved for internal usage to help during testing");
        }

        mServiceThreadHandler.post(() -> {
            Log.d(TAG, "setLight, id = " + id);
            processLight(mLightsFactory.getLedLight(id));
        });
    }

    @Override
    public void setCustomLight(final int color, final int stepTime, final boolean isBreathing) {
        mServiceThreadHandler.post(() -> {
            Log.d(TAG, "setCustomLight");
            processLight(mLightsFactory.getCustomLedLight(color, stepTime, isBreathing));
        });
    }

    /**
     * Example: with A (priority 5) showing, setting B (priority 3) leaves A at the head and the
     * hardware untouched; setting C (priority 7) makes C the head, cancels A's timeout and shows
     * C, while A stays queued and returns when C is removed.
     */
    private void processLight(LedLight light) {
        mLedAnalyticsManager.onLightSet(light);

        //take a snapshot of the current active mQueue
        final LedLight currentActiveLight = mQueue.peek();
        updateQueue(light);

        //Light with no pattern only evicts other pending lights and is not queued.
        if (light.getPattern() != null)
            mQueue.add(light);

        //now the top of the mQueue might have changed so try to light according to the new top of the mQueue
        onQueueChanged(currentActiveLight);
    }

    /**
     * Drops each queued light whose duration has run out, so a stale entry does not become the new
     * head after a removal.
     */
    private void removeOutDatedLights() {
        for (Iterator<LedLight> ledLightIterator = mQueue.iterator(); ledLightIterator.hasNext(); ) {
            LedLight pendingLight = ledLightIterator.next();
            if (isOutDated(pendingLight))
                ledLightIterator.remove();
        }
    }

    /**
     * Before a new light is queued, evicts expired lights, any other light with the same id so a
     * re-set id is replaced rather than duplicated, and each light whose id is in the new light's
     * cease list.
     */
    private void updateQueue(LedLight newLight) {
        for (Iterator<LedLight> ledLightIterator = mQueue.iterator(); ledLightIterator.hasNext(); ) {
            LedLight pendingLight = ledLightIterator.next();
            if (isOutDated(pendingLight) || isTheSameId(newLight, pendingLight) || isCeasedBy(newLight, pendingLight)) {
                ledLightIterator.remove();
            }
        }
    }

    private void switchLighting(LedLight light) {
        Log.d(TAG, "switchLighting " + light.getLightId());
        mHardwareDelegate.setFlashing(light.getPattern().getColor(), light.getPattern().getStepTime(), light.getPattern().isBreathing());

        if (light.getPattern().getDuration() > 0) {
            // Only the head's timeout is ever scheduled. It runs on the service looper and removes
            // the light by id when its duration since creation is up, so a light that shows again
            // after a preempting one only gets what is left of it.
            final long sinceCreation = TimeUnit.NANOSECONDS.toMillis(TimeUtils.currentTime() - light.getCreationTime());
            mTimeoutHandler.postDelayed(() -> removeLight(light.getLightId()), light.getPattern().getDuration() - sinceCreation);
        }
    }

    /**
     * Removes the light by id from anywhere in the queue, prunes expired lights, then compares
     * against the head captured beforehand; if the head is unchanged, the hardware and its timeout
     * are left alone.
     */
    private void removeLight(LedLightId id) {
        Log.d(TAG, "removeLight " + id + " mQueue.size " + mQueue.size());
        final LedLight activeLight = mQueue.peek();
        removeById(id);
        removeOutDatedLights();
        onQueueChanged(activeLight);
    }

    /**
     * Reprograms only when the head differs from the snapshot; LedLight does not override equals,
     * so this is an identity check and a replaced same-id light counts as different.
     */
    private void onQueueChanged(LedLight activeLight) {
        if (mQueue.isEmpty()) {
            onEmptyQueue();
        } else {
            final LedLight queueTop = mQueue.peek();
            if (queueTop == null) {
                Log.e(TAG, "Error while fetching the queue head");
                return;
            }
            Log.d(TAG, "onQueueChanged, mQueue.size = " + mQueue.size() + " activeLight = " + (activeLight != null ? activeLight.getLightId() : null) + " mQueue top = " + queueTop.getLightId());
            if (!queueTop.equals(activeLight)) {
                // Cancelling here keeps at most the shown light's timeout pending; switchLighting
                // schedules one for the new head if it has a duration.
                mTimeoutHandler.removeCallbacksAndMessages(null);
                switchLighting(queueTop);
            }
        }
    }

    /**
     * The NoLigntsError light is shown but not queued, so the next light that is set replaces it.
     */
    private void onEmptyQueue() {
        Log.e(TAG, "LED lights mQueue is empty!");
        mTimeoutHandler.removeCallbacksAndMessages(null);
        LedLight noLightsError = mLightsFactory.getLedLight(LedLightId.NoLigntsError);
        switchLighting(noLightsError);
    }

    private void stopLighting() {
        mHardwareDelegate.turnOff();
    }

    private boolean isCeasedBy(LedLight newLedLight, LedLight pendingLight) {
        return newLedLight.getCeaseLights().contains(pendingLight.getLightId());
    }

    /**
     * Lights with zero or negative duration never expire; others are checked by
     * TimeUtils.isBeforeNow against their creation time and duration.
     */
    private boolean isOutDated(LedLight pendingLight) {
        return pendingLight.getPattern().getDuration() > 0
                && TimeUtils.isBeforeNow(pendingLight.getCreationTime(), pendingLight.getPattern().getDuration());
    }

    /**
     * True for a queued light that shares the new light's id but is a different object, so an
     * instance is never evicted by itself.
     */
    private boolean isTheSameId(LedLight newLedLight, LedLight pendingLight) {
        return newLedLight.getLightId() == pendingLight.getLightId() && !newLedLight.equals(pendingLight);
    }

    /**
     * Removes at most one light with the id, the first met in the queue's unordered iteration, and
     * reports whether one was removed.
     */
    private boolean removeById(LedLightId id) {
        for (LedLight ledLight : mQueue) {
            if (ledLight.getLightId() == id) {
                return mQueue.remove(ledLight);
            }
        }
        return false;
    }

    @VisibleForTesting
    PriorityBlockingQueue<LedLight> getQueue() {
        return mQueue;
    }

}
