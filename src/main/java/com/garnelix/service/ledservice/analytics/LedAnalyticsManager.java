/*
 * Reports LED changes as analytics events through the AnalyticsManager given to the constructor.
 * onLightSet sends an LED_LIGHT_SET event carrying the light id's name, its priority and its
 * pattern flattened to JSON by formatLedPatternToJson. onLightUnset sends LED_LIGHT_UNSET with
 * only the id name. Nothing but that manager is kept between calls.
 */
package com.garnelix.service.ledservice.analytics;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.ledservice.LedLight;
import com.garnelix.service.ledservice.LedPattern;
import com.garnelix.service.models.led.LedLightId;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LedAnalyticsManager {
    private static final String TAG = "Logi_SystemAnalytics_LED";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    public LedAnalyticsManager(@NonNull AnalyticsManager analyticsManager){
        mAnalyticsManager = analyticsManager;
    }

    public void onLightSet(@NonNull LedLight ledLight){
        JSONObject ledPattern = formatLedPatternToJson(ledLight.getPattern());

        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(LedEventType.LED_LIGHT_SET)
                .addParam(LedEventParam.LIGHT_ID, ledLight.getLightId().name())
                .addParam(LedEventParam.PATTERN, ledPattern)
                .addParam(LedEventParam.PRIORITY, ledLight.getPriority())
                .build());
    }

    public void onLightUnset(@NonNull LedLightId lightId){
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(LedEventType.LED_LIGHT_UNSET)
                .addParam(LedEventParam.LIGHT_ID, lightId.name())
                .build());
    }

    /**
     * A null pattern, as CallEnded lights from LedLightFactory have, yields an empty object
     * instead of null, so onLightSet never passes null for PATTERN.
     */
    private JSONObject formatLedPatternToJson(@Nullable LedPattern ledPattern){
        if (ledPattern == null){
            return new JSONObject();
        }
        JSONObject ledPatternInfo = new JSONObject();
        try {
            int color = ledPattern.getColor();
            // The color is split into red, green and blue channel values from 0 to 255, and the
            // alpha byte is not recorded; each put returns the same object, so the calls chain.
            ledPatternInfo
                    .put("red", Color.red(color))
                    .put("green", Color.green(color))
                    .put("blue", Color.blue(color))
                    .put("stepTime", ledPattern.getStepTime())
                    .put("isBreathing", ledPattern.isBreathing())
                    .put("duration", ledPattern.getDuration());
        } catch (JSONException e){
            // On failure the keys already put stay in the object and it is still returned, so the
            // event goes out with a partial pattern.
            LOGGER.traceMethodCall("Could not construct json object from ledLight = " + ledPattern);
            e.printStackTrace();
        }
        return ledPatternInfo;
    }
}
