/*
 * Turns UVC camera callbacks for state, format, resolution and frame rate into analytics events
 * sent through the injected AnalyticsManager, each named by a UVCEventType and carrying
 * UVCEventParam keys. State changes also drive a stream timer: a start state records an
 * elapsed-realtime timestamp, and the next stop state sends a session-duration event and clears
 * it. That timestamp is the only mutable state, and no synchronization is shown around it.
 */
package com.garnelix.service.uvcservice.analytics;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ralbeto.uvc.uvccameradelegate.UVCCameraFormat;
import com.ralbeto.uvc.uvccameradelegate.UVCCameraState;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.Objects;

public class UVCAnalyticsManager {

    private static final String TAG = "Logi_UVCS_" + UVCAnalyticsManager.class.getSimpleName();

    /**
     * Sentinel for no stream in progress; elapsedRealtime counts milliseconds since boot and is
     * never negative, so it cannot collide with a real timestamp.
     */
    private static final int STREAM_START_TIME_UNKNOWN = -1;

    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    private long mStreamStartTimeStamp = STREAM_START_TIME_UNKNOWN;

    public UVCAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mAnalyticsManager = Objects.requireNonNull(analyticsManager, "AnalyticsManager must not be null");
    }

    public void onUvcStatusChanged(@NonNull UVCCameraState uvcCameraState) {
        Objects.requireNonNull(uvcCameraState, "UVCCameraState must not be null");

        // Timing runs first, so on a stop the duration event is sent ahead of the status event.
        trackUVCStreamTime(uvcCameraState);
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UVCEventType.UVC_STATUS_CHANGED)
                .addParam(UVCEventParam.UVC_CAMERA_STATE, uvcCameraState.name())
                .build());
    }

    public void onUvcCameraFormatChanged(@NonNull UVCCameraFormat uvcCameraFormat) {
        Objects.requireNonNull(uvcCameraFormat, "UVCCameraFormat must not be null");

        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UVCEventType.UVC_CAMERA_FORMAT_CHANGED)
                .addParam(UVCEventParam.UVC_CAMERA_STREAM_FORMAT, uvcCameraFormat.name())
                .build());
    }

    public void onUvcCameraResolutionChanged(int width, int height) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UVCEventType.UVC_CAMERA_RESOLUTION_CHANGED)
                .addParam(UVCEventParam.UVC_CAMERA_WIDTH, width)
                .addParam(UVCEventParam.UVC_CAMERA_HEIGHT, height)
                .build());
    }

    public void onUvcCameraFpsChanged(int fps) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UVCEventType.UVC_CAMERA_FPS_CHANGED)
                .addParam(UVCEventParam.UVC_CAMERA_FPS, fps)
                .build());
    }

    private void trackUVCStreamTime(@NonNull UVCCameraState state) {
        // States other than start and stop leave the timer untouched.
        if (state == UVCCameraState.StreamStarted) {
            if (mStreamStartTimeStamp != STREAM_START_TIME_UNKNOWN) {
                Log.w(TAG, "Received StreamStart event while streaming in progress. Refreshing timestamp...");
            }
            // A repeated start overwrites the timestamp, so the earlier segment's time is dropped
            // from the reported duration.
            this.mStreamStartTimeStamp = SystemClock.elapsedRealtime();
        } else if (state == UVCCameraState.StreamStopped) {
            if (mStreamStartTimeStamp != STREAM_START_TIME_UNKNOWN) {
                sendUvcStreamSessionDuration();
                // Clearing here makes a second stop log a warning instead of sending a duration
                // again.
                this.mStreamStartTimeStamp = STREAM_START_TIME_UNKNOWN;
            } else {
                Log.w(TAG, "Received StreamStop event without start. Ignoring...");
            }
        }
    }

    private void sendUvcStreamSessionDuration() {
        // Duration is in milliseconds, e.g. start at 10000 and stop at 12500 reports 2500;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UVCEventType.UVC_STREAM_SESSION_STOPPED)
                .addParam(UVCEventParam.UVC_STREAM_DURATION_MSEC, SystemClock.elapsedRealtime() - mStreamStartTimeStamp)
                .build());
    }
}
