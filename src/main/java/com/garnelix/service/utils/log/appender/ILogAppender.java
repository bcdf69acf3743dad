package com.garnelix.service.utils.log.appender;

/**
 * The destination for the finished trace lines that Logger builds.
 */
public interface ILogAppender {
    void append(String logMessage);
}
