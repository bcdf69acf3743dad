/*
 * Writes each message to Android logcat at debug level, under the tag given to the constructor.
 */
package com.garnelix.service.utils.log.appender;

import android.util.Log;

public class LogcatLogAppender implements ILogAppender {

    private String mLogTag;

    public LogcatLogAppender(String logTag) {
        mLogTag = logTag;
    }

    @Override
    public void append(String logMessage) {
        Log.d(mLogTag, logMessage);
    }
}
