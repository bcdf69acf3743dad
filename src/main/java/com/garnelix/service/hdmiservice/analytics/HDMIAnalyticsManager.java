/*
 * Turns HDMI and display events into analytics messages. Each public method picks an
 * HDMIEventType, attaches HDMIEventParam values, builds an AnalyticsEvent and hands it to the
 * injected AnalyticsManager. Port status lists and display sizes are first converted to JSON, and
 * sharing time is reduced to a seconds string. The only state is that manager, so no call depends
 * on an earlier one.
 */
package com.garnelix.service.hdmiservice.analytics;

import android.graphics.Point;
import android.view.Display;

import androidx.annotation.NonNull;

import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HDMIAnalyticsManager {
    private static final String TAG = "Logi_SystemAnalytics_HDMI";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    public HDMIAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    /**
     * The HDMI_INFO param is the JSON list from formatHDMIStatus; an empty status list still sends
     * an event, with an empty list.
     */
    public void updateHdmiInStatus(@NonNull List<HDMIStatus> statusList) {
        final List<JSONObject> hdmiInfo = formatHDMIStatus(statusList);
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.UPDATE_HDMI_IN_STATUS)
                .addParam(HDMIEventParam.HDMI_INFO, hdmiInfo)
                .build()
        );
    }

    /**
     * Same payload as updateHdmiInStatus; only the event type differs.
     */
    public void updateHdmiOutStatus(@NonNull List<HDMIStatus> statusList) {
        final List<JSONObject> hdmiInfo = formatHDMIStatus(statusList);
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.UPDATE_HDMI_OUT_STATUS)
                .addParam(HDMIEventParam.HDMI_INFO, hdmiInfo)
                .build()
        );
    }

    public void startSharing() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.HDMI_IN_START_SHARING)
                .build()
        );
    }

    /**
     * sharingTime is in milliseconds and is turned into whole-seconds text by formatDuration, so a
     * share shorter than one second sends an empty duration string.
     */
    public void stopSharing(long sharingTime) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.HDMI_IN_STOP_SHARING)
                .addParam(HDMIEventParam.SHARING_DURATION, formatDuration(Duration.ofMillis(sharingTime)))
                .build()
        );
    }

    /**
     * The index is recorded as given, with no range check here.
     */
    public void sendCecOn(int index) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.SEND_CEC_ON)
                .addParam(HDMIEventParam.HDMI_OUT_INDEX, index)
                .build()
        );
    }

    public void sendCecOff(int index) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.SEND_CEC_OFF)
                .addParam(HDMIEventParam.HDMI_OUT_INDEX, index)
                .build()
        );
    }

    public void setCecOffTimer(int duration) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.SET_CEC_OFF_TIMER)
                .addParam(HDMIEventParam.CEC_OFF_TIMER_DURATION, duration)
                .build()
        );
    }

    /**
     * The size goes out as a JSON object under DISPLAY_RESOLUTION next to the display id; for
     * example, Point(1920, 1080) becomes {"x":1920,"y":1080}.
     */
    public void displayResolutionAdded(int id, @NonNull Point size) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.DISPLAY_RESOLUTION_ADDED)
                .addParam(HDMIEventParam.DISPLAY_ID, id)
                .addParam(HDMIEventParam.DISPLAY_RESOLUTION, formatResolution(size))
                .build()
        );
    }

    public void displayResolutionChanged(int id, @NonNull Point size) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.DISPLAY_RESOLUTION_CHANGED)
                .addParam(HDMIEventParam.DISPLAY_ID, id)
                .addParam(HDMIEventParam.DISPLAY_RESOLUTION, formatResolution(size))
                .build()
        );
    }

    /**
     * Sends the platform's Display.toString text as-is; display must not be null.
     */
    public void displayInfoAdded(Display display) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.DISPLAY_INFO_ADDED)
                .addParam(HDMIEventParam.DISPLAY_INFO, display.toString())
                .build()
        );
    }

    public void displayInfoChanged(Display display) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(HDMIEventType.DISPLAY_INFO_CHANGED)
                .addParam(HDMIEventParam.DISPLAY_INFO, display.toString())
                .build()
        );
    }

    /**
     * If a put fails, the error is logged and the object is returned as far as it got, possibly
     * empty, so callers always receive a non-null object.
     */
    private JSONObject formatResolution(@NonNull Point size) {
        final JSONObject resolution = new JSONObject();
        try {
            resolution.put("x", size.x).put("y", size.y);
        } catch(JSONException e) {
            LOGGER.traceMethodCall("Could not construct json object from resolution size = " + size);
            e.printStackTrace();
        }
        return resolution;
    }

    /**
     * Builds one object per status, in list order, with keys index, main, connected and systemId.
     * A status whose object cannot be built is logged and left out, so the result can be shorter
     * than the input.
     */
    private List<JSONObject> formatHDMIStatus(@NonNull List<HDMIStatus> statusList) {
        final List<JSONObject> hdmiInfo = new ArrayList<>();
        for (HDMIStatus hdmiStatus : statusList) {
            try {
                hdmiInfo.add(new JSONObject()
                        .put("index", hdmiStatus.getIndex())
                        .put("main", hdmiStatus.isMain())
                        .put("connected", hdmiStatus.isConnected())
                        .put("systemId", hdmiStatus.getSystemId())
                );
            } catch(JSONException e) {
                LOGGER.traceMethodCall("Could not construct json object from hdmiStatus = " + hdmiStatus);
                e.printStackTrace();
            }
        }
        return hdmiInfo;
    }

    /**
     * getSeconds drops the sub-second part: 1500 ms gives "1 seconds", while 999 ms gives 0 and
     * therefore the empty string.
     */
    private static String formatDuration(Duration d) {
        final long seconds = d.getSeconds();
        return seconds == 0 ? "" : seconds + " seconds";
    }

}
