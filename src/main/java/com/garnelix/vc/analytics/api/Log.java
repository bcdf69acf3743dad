package com.garnelix.vc.analytics.api;

/**
 * Logging of the analytics client library: every tag gets the library's prefix, and messages
 * below the level set with setLogLevel (an android.util.Log priority) are dropped.
 */
final class Log {
    private static final String TAG_PREFIX = "VC_Analytics_";

    /**
     * Volatile because setLogLevel may be called from any thread while the sending thread logs.
     */
    private static volatile int sLogLevel = android.util.Log.VERBOSE;

    private Log() {
    }

    static String getTag(String name) {
        return TAG_PREFIX + name;
    }

    static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    static void d(String tag, String msg) {
        if (sLogLevel <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    static void i(String tag, String msg) {
        if (sLogLevel <= android.util.Log.INFO) {
            android.util.Log.i(tag, msg);
        }
    }

    static void e(String tag, String msg) {
        if (sLogLevel <= android.util.Log.ERROR) {
            android.util.Log.e(tag, msg);
        }
    }

    static void e(String tag, String msg, Throwable tr) {
        if (sLogLevel <= android.util.Log.ERROR) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}
