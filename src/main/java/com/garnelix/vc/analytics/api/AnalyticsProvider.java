/*
 * Holds one process-wide Analytics, created lazily by initialize and returned by getInstance,
 * which throws until initialize has run.
 */
package com.garnelix.vc.analytics.api;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AnalyticsProvider {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemTypeDef {}

    private static Analytics INSTANCE;

    public static synchronized void initialize(Context context) {
        // Later calls keep the first instance, so a different context passed afterwards is
        // ignored.
        if (INSTANCE == null) {
            INSTANCE = new RemoteAnalytics(context, new Clock());
        }
    }

    public static void setLogLevel(int logLevel) {
        Log.setLogLevel(logLevel);
    }

    public static synchronized Analytics getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Analytics not initialized Call initialize first");
        }
        return INSTANCE;
    }
}
