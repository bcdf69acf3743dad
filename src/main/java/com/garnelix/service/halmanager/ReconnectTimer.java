/*
 * Retries a connection on a java.util.Timer thread until a subclass's reconnect succeeds or its
 * shouldRetry refuses. startReconnect schedules a task that first fires after one interval and
 * then every interval after that. Each run increments the retry counter, asks shouldRetry, and
 * then calls reconnect. On success it calls onReconnectSuccessfully before it cancels the timer.
 */
package com.garnelix.service.halmanager;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ReconnectTimer {

    private long mRetryIntervalMs = 1000;
    private Timer mTimer;
    private int mRetryCounter = 0;

    private class Task extends TimerTask {

        @Override
        public void run() {
            mRetryCounter++;

            if (!shouldRetry(mRetryCounter)) {
                stopReconnect();
                return;
            }

            if (reconnect()) {
                onReconnectSuccessfully();
                stopReconnect();
            }
        }
    }

    protected abstract boolean reconnect();

    protected abstract void onReconnectSuccessfully();

    protected boolean shouldRetry(int retryCounter) {
        return true;
    }

    public ReconnectTimer() {
    }

    public ReconnectTimer(final long retryIntervalMs) {
        mRetryIntervalMs = retryIntervalMs;
    }

    public synchronized void startReconnect() {
        // A running timer is left alone, so repeated calls during one outage keep a single retry
        // sequence and do not reset the counter.
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer();
        mRetryCounter = 0;
        mTimer.schedule(new ReconnectTimer.Task(), mRetryIntervalMs, mRetryIntervalMs);
    }

    public synchronized void stopReconnect() {
        if (mTimer == null) {
            return;
        }
        mTimer.cancel();
        mTimer = null;
    }
}
