/*
 * Lists the parameter keys that audio analytics events carry; each constant holds the key string
 * that getParam returns to the analytics layer.
 */
package com.garnelix.service.audioservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

/**
 * @enum    AudioEventParam
 * @brief   This enum describes Audio Analytic params
 */
public enum AudioEventParam implements AnalyticsEventParam {
    MICPOD_CONNECTION_STATUS("connectionStatus"),
    MICPOD_COUNT("count"),
    REMOTE_KEY_PRESSED("keyPressed"),
    TOPOLOGY_DATA("topologyData"),
    STREAM_ID("streamId"),
    STREAM_EVENT_TYPE("streamType"),
    STREAM_EVENT_DATA("streamData");

    /**
     * Key string fixed per constant.
     */
    private final String mParam;

    AudioEventParam(String param) {
        mParam = param;
    }

    @Override
    public String getParam() {
        return mParam;
    }
}
