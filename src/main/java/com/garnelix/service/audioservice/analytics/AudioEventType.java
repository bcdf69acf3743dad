/*
 * Lists the audio analytics event types, each holding the event name that getEventName returns for
 * the analytics layer.
 */
package com.garnelix.service.audioservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

/**
 * @enum    AudioEventType
 * @brief   This enum describes Audio Analytic event type
 */

public enum AudioEventType implements AnalyticsEventType {
    AUDIO_MICPOD_BUTTON_PRESSED("AudioMicpodButtonPressed"),
    AUDIO_MICPOD_CONNECTION_STATUS_CHANGED("AudioMicpodConnectionStatusChanged"),
    AUDIO_MICPOD_COUNT("AudioMicpodCountChanged"),
    AUDIO_REMOTE_KEY_TRANSFERRED("AudioRemoteKeyTransferred"),
    AUDIO_TOPOLOGY_DATA("AudioTopologyData"),
    AUDIO_MIC_AND_SPK_STREAM_CHANGED("AudioMicAndSpkStreamChanged");

    /**
     * Fixed per constant; AudioAnalyticsManager picks the constant, never the string itself.
     */
    private final String mEventName;

    AudioEventType(String eventName) {
        mEventName = eventName;
    }

    @Override
    public String getEventName() {
        return mEventName;
    }
}
