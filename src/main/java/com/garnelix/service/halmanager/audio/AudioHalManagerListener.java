/*
 * Connection events from the audio HAL manager; both methods default to doing nothing.
 */
package com.garnelix.service.halmanager.audio;

public interface AudioHalManagerListener {

    default void onServiceDied() {
    }

    default void onReconnectSuccessfully() {
    }
}
