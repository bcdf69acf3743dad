/*
 * Names each analytics event UVCAnalyticsManager sends, with getEventName() returning the string
 * for the AnalyticsEventType interface.
 */
package com.garnelix.service.uvcservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum UVCEventType implements AnalyticsEventType {

    UVC_STATUS_CHANGED("UvcStatusChanged"),
    UVC_CAMERA_FORMAT_CHANGED("UvcCameraFormatChanged"),
    UVC_CAMERA_RESOLUTION_CHANGED("UvcCameraResolutionChanged"),
    UVC_CAMERA_FPS_CHANGED("UvcCameraFPSChanged"),
    /**
     * Sent only when a stop follows a recorded start, carrying the duration parameter.
     */
    UVC_STREAM_SESSION_STOPPED("UvcStreamSessionStopped");

    private final String mEventName;

    UVCEventType(String eventName) {
        this.mEventName = eventName;
    }

    @NonNull
    @Override
    public String getEventName() {
        return mEventName;
    }
}
