/*
 * Callbacks from the manager about HAL connection events and diagnostic results; every method
 * defaults to a no-op, and the manager calls them while holding its monitor.
 */
package com.garnelix.service.halmanager.ptzf;

public interface PTZFHalManagerListener {
    default void onServiceDied() {}
    default void onReconnectStarted() {}
    default void onReconnectSuccessfully() {}
    // Results of dumpPtDiagnosticInfo
    default void onPtDiagnosticInfo(int errorCode, int autoRecoveryCount, int crushFlag, int i2cErrorCount) {}
    default void onPtDiagnosticFailed() {}
    // Results of dumpZfDiagnosticInfo
    default void onZfDiagnosticInfo(int errorCode, int autoRecoveryCount, int crushFlag, int i2cErrorCount) {}
    default void onZfDiagnosticFailed() {}
}
