/*
 * Watches every key and motion event in the stream and, without altering them, turns continued
 * activity into rate-limited broadcasts. Each event is handed to an EventsThrottler and then
 * forwarded unchanged; the throttler broadcasts at most about once per five seconds while input
 * continues, plus one trailing broadcast five seconds after the last event.
 */
package com.android.server.accessibility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;

public class UserActivityDetector extends BaseEventStreamTransformation {

    private static final String LOG_TAG = "UserActivityDetector";
    private static final boolean DEBUG = false;
    private static final String USER_ACTIVITY_PERM = "com.garnelix.permission.USER_ACTIVITY";

    private final EventsThrottler mEventsThrottler;

    UserActivityDetector(final Context ctx) {
        mEventsThrottler = new EventsThrottler(ctx);
    }

    @Override
    public void onKeyEvent(KeyEvent event, int policyFlags) {
        mEventsThrottler.onEvent();
        super.onKeyEvent(event, policyFlags);
    }

    @Override
    public void onMotionEvent(MotionEvent event, MotionEvent rawEvent, int policyFlags) {
        mEventsThrottler.onEvent();
        super.onMotionEvent(event, rawEvent, policyFlags);
    }

    private static final class EventsThrottler {
        private static final long THROTTLE_INTERVAL = TimeUnit.SECONDS.toMillis(5);

        /**
         * The no-argument Handler binds to the constructing thread's Looper, so the delayed
         * broadcast runs on that thread.
         */
        private final Handler mHandler = new Handler();
        private final Runnable mRunable;

        private long mLastEventMillis;
        private long mLastActionMillis;

        public EventsThrottler(final Context context) {
            mRunable = () -> {
                final Intent intent = new Intent("com.garnelix.intent.action.USER_ACTIVITY");
                context.sendBroadcastAsUser(intent, UserHandle.CURRENT, USER_ACTIVITY_PERM);
                mLastActionMillis = SystemClock.uptimeMillis();
            };
        }

        public void onEvent() {
            final long eventMillis = SystemClock.uptimeMillis();

            // For events at 0 s, 1 s and 5 s: 0 s broadcasts at once, 1 s and 5 s cancel and
            // repost the pending one, and 5 s broadcasts again since five seconds passed.
            if (Math.abs(eventMillis - mLastEventMillis) < THROTTLE_INTERVAL) {
                mHandler.removeCallbacks(mRunable);
            }

            if (Math.abs(eventMillis - mLastActionMillis) >= THROTTLE_INTERVAL) {
                mHandler.removeCallbacks(mRunable);
                mRunable.run();
            }

            // Always reposts, so after input stops one more broadcast fires five seconds after the
            // last event.
            mHandler.postDelayed(mRunable, THROTTLE_INTERVAL);
            mLastEventMillis = SystemClock.uptimeMillis();
        }
    }
}
