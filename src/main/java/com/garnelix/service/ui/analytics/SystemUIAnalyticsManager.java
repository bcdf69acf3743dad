/*
 * Reports the lifecycle of one system dialog to an AnalyticsManager. Each public method builds a
 * fresh AnalyticsEvent of one SystemUIEventType, tags it with the dialog type's enum constant
 * name, and passes it to sendMessage. Both collaborators are fixed at construction, so one
 * instance serves a single dialog type. The class keeps no other state and needs no particular
 * call order.
 */
package com.garnelix.service.ui.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

public class SystemUIAnalyticsManager {
    @NonNull private final AnalyticsManager mAnalyticsManager;
    /**
     * Its name() is the dialogType value on every event, so renaming a DialogType constant changes
     * the reported value. For example, with WANT_TO_REBOOT, onPositiveButtonClicked sends the
     * positive-button event with dialogType "WANT_TO_REBOOT".
     */
    @NonNull private final DialogType mDialogType;

    public SystemUIAnalyticsManager(@NonNull AnalyticsManager analyticsManager, @NonNull DialogType dialogType) {
        mAnalyticsManager = analyticsManager;
        mDialogType = dialogType;
    }

    public void onShowDialog() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemUIEventType.SYSTEM_DIALOG_SHOW)
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TYPE, mDialogType.name())
                .build()
        );
    }

    /**
     * Only this event carries hideDelay alongside dialogType, and the delay is passed through as
     * given, with no check.
     */
    public void onHideDialog(long delay) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemUIEventType.SYSTEM_DIALOG_HIDE)
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TYPE, mDialogType.name())
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_HIDE_DELAY, delay)
                .build()
        );
    }

    public void onPositiveButtonClicked() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemUIEventType.SYSTEM_DIALOG_POSITIVE_BUTTON_CLICKED)
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TYPE, mDialogType.name())
                .build()
        );
    }

    public void onNegativeButtonClicked() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemUIEventType.SYSTEM_DIALOG_NEGATIVE_BUTTON_CLICKED)
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TYPE, mDialogType.name())
                .build()
        );
    }

    public void onDismiss() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemUIEventType.SYSTEM_DIALOG_DISMISS)
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TYPE, mDialogType.name())
                .build()
        );
    }

    /**
     * Carries the given duration under the timerDuration key, while onTimerFinished later sends
     * only the dialog type.
     */
    public void onTimerStarted(long timerDuration) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemUIEventType.SYSTEM_DIALOG_TIMER_STARTED)
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TYPE, mDialogType.name())
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TIMER, timerDuration)
                .build()
        );
    }

    public void onTimerFinished() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemUIEventType.SYSTEM_DIALOG_TIMER_FINISHED)
                .addParam(SystemUIEventParam.SYSTEM_DIALOG_TYPE, mDialogType.name())
                .build()
        );
    }
}
