/*
 * Turns audio board events into analytics events and hands each to the shared AnalyticsManager.
 * Every public method builds one AnalyticsEvent from an AudioEventType plus AudioEventParam values
 * and sends it, unless the input leaves nothing to report.
 */
package com.garnelix.service.audioservice.analytics;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.models.audio.AudioEvent;
import com.garnelix.service.models.audio.AudioStreamId;
import com.garnelix.service.models.audio.AudioStreamType;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.audio.Topology;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AudioAnalyticsManager {
    private static final String TAG = "Logi_Audio_Analytics";
    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    public AudioAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    /**
     * Builds a map from component id to that component's details. Example: a component with id 3
     * and version parts 1, 2, 30 becomes key "3" holding version "1.2.30". Entries with id 0 are
     * skipped, a later entry with the same id replaces an earlier one, and an empty list still
     * sends an event with an empty map.
     */
    public void onTopologyData(@NonNull OptionalResult topologyResult) {
        Map<String, Object> topologyData = new HashMap<>();
        ArrayList<Topology> topologyRawData = topologyResult.getTopologyData();
        AnalyticsEvent.Builder analyticsEvent = new AnalyticsEvent.Builder(AudioEventType.AUDIO_TOPOLOGY_DATA);

        // With no topology list nothing is sent.
        if (topologyRawData == null) {
            return;
        }

        for (Topology data : topologyRawData) {
            if (data.getId() != 0) {
                Map<String, Object> componentData = new HashMap<>();
                componentData.put("fatherId", data.getFatherId());
                componentData.put("slotIdx", data.getSlotIdx());
                componentData.put("uptPerc", data.getUptPerc());
                componentData.put("version", String.valueOf(data.getVerMajor()) + "."
                        + String.valueOf(data.getVerMinor()) + "." + String.valueOf(data.getVerBuild()));
                componentData.put("fpgaVersion", data.getFpgaVer());

                // Byte.toString gives the signed decimal form of the id.
                topologyData.put(Byte.toString(data.getId()), componentData);
            }
        }

        analyticsEvent.addParam(AudioEventParam.TOPOLOGY_DATA, topologyData);
        mAnalyticsManager.sendMessage(analyticsEvent.build());
    }

    public void onRemoteKeyTransferred(@NonNull AudioEvent audioEvent) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(AudioEventType.AUDIO_REMOTE_KEY_TRANSFERRED)
                .addParam(AudioEventParam.REMOTE_KEY_PRESSED, audioEvent.name())
                .build());
    }

    public void onMicPodPressed() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(AudioEventType.AUDIO_MICPOD_BUTTON_PRESSED)
                .build());
    }

    /**
     * The meaning of eventData depends on streamType: a raw gain value for Gain, 0 for unmuted and
     * anything else for muted under Mute, and a call state code under Streaming. Types not listed
     * send the event without a data param.
     */
    public void onMicAndSpkStreamChanged(@NonNull AudioStreamId streamId,
                                         @NonNull AudioStreamType streamType,
                                         short eventData) {
        AnalyticsEvent.Builder analyticsEvent = new AnalyticsEvent.Builder(AudioEventType.AUDIO_MIC_AND_SPK_STREAM_CHANGED);
        analyticsEvent.addParam(AudioEventParam.STREAM_ID, streamId.name());
        analyticsEvent.addParam(AudioEventParam.STREAM_EVENT_TYPE, streamType.name());

        switch (streamType) {
            case Gain:
                analyticsEvent.addParam(AudioEventParam.STREAM_EVENT_DATA, eventData);
                break;
            case Mute:
                analyticsEvent.addParam(AudioEventParam.STREAM_EVENT_DATA, (eventData == 0) ? "UNMUTE" : "MUTE");
                break;
            case Streaming:
                CallState callState = CallState.valueOf(eventData);

                // An unknown call state code drops the whole event, not just the data param.
                if (callState == null) {
                    Log.e(TAG, "Call State is unknown: " + eventData);
                    return;
                }
                analyticsEvent.addParam(AudioEventParam.STREAM_EVENT_DATA, callState.name());
                break;
        }

        mAnalyticsManager.sendMessage(analyticsEvent.build());
    }

    public void onMicpodConnectionChanged(@NonNull String connection) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(AudioEventType.AUDIO_MICPOD_CONNECTION_STATUS_CHANGED)
                .addParam(AudioEventParam.MICPOD_CONNECTION_STATUS, connection)
                .build());
    }
}
