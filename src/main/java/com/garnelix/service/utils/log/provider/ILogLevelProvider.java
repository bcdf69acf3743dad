package com.garnelix.service.utils.log.provider;

/**
 * Gives the current numeric log level, which Logger checks on every trace call.
 */
public interface ILogLevelProvider {
    int getLogLevel();
}
