/*
 * Lists the system dialog analytics event kinds, each holding the name string that getEventName
 * returns. SystemUIAnalyticsManager sends one per reporting method, so its seven methods match
 * these seven constants.
 */
package com.garnelix.service.ui.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum SystemUIEventType implements AnalyticsEventType {
    SYSTEM_DIALOG_SHOW("ShowSystemDialog"),
    SYSTEM_DIALOG_HIDE("HideSystemDialog"),
    SYSTEM_DIALOG_DISMISS("DismissSystemDialog"),
    SYSTEM_DIALOG_POSITIVE_BUTTON_CLICKED("SystemDialogPositiveButtonClicked"),
    SYSTEM_DIALOG_NEGATIVE_BUTTON_CLICKED("SystemDialogNegativeButtonClicked"),
    SYSTEM_DIALOG_TIMER_STARTED("SystemDialogTimerStarted"),
    SYSTEM_DIALOG_TIMER_FINISHED("SystemDialogTimerFinished");

    SystemUIEventType(String eventName) {
        this.eventName = eventName;
    }

    private final String eventName;

    @Override
    public String getEventName() {
        return eventName;
    }
}
