package com.garnelix.service.remoteservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum RemoteEventType implements AnalyticsEventType {

    /**
     * Triggered when any remote <b>Home</b> key is pressed<br>
     * Linked Parameter  : {@link RemoteEventParam#HOME_BUTTON_PRESSED}
     */
    REMOTE_HOME_BUTTON_PRESSED("RemoteHomeButtonPressed"),
    /**
     * Triggered when any remote <b>Preset</b> key is pressed<br>
     * Linked Parameter  : {@link RemoteEventParam#PRESET_BUTTON_PRESSED}
     */
    REMOTE_PRESET_BUTTON_PRESSED("RemotePresetButtonPressed"),
    /**
     * Triggered when a remote is connected<br>
     * Linked Parameter  : {@link RemoteEventParam#DEVICE_NAME}
     */
    REMOTE_CONNECTED("RemoteConnected"),
    /**
     * Triggered when a remote is disconnected
     */
    REMOTE_DISCONNECTED("RemoteDisconnected"),

    REMOTE_USED_PER_DAY("RemoteUsedPerDay"),

    REMOTE_USED_PER_WEEK("RemoteUsedPerWeek");


    private final String mEventName;

    RemoteEventType(String eventName) {
        mEventName = eventName;
    }

    @Override
    public String getEventName() {
        return mEventName;
    }
}
