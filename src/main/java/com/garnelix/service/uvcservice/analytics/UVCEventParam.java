/*
 * Gives each parameter key used by UVCAnalyticsManager its reported name, returned through
 * getParam() for the AnalyticsEventParam interface.
 */
package com.garnelix.service.uvcservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum UVCEventParam implements AnalyticsEventParam {

    /**
     * Names are used exactly as spelled, so editing one renames the reported field.
     */
    UVC_CAMERA_STATE("state"),
    UVC_CAMERA_STREAM_FORMAT("streamFormat"),
    UVC_CAMERA_WIDTH("width"),
    UVC_CAMERA_HEIGHT("height"),
    UVC_CAMERA_FPS("Fps"),
    UVC_STREAM_DURATION_MSEC("durationMsec");

    private final String mParam;

    UVCEventParam(String param) {
        this.mParam = param;
    }

    @Override
    public String getParam() {
        return mParam;
    }
}
