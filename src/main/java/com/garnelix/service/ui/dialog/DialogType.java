/*
 * Describes each system dialog type as a fixed bundle of resources and flags. The bundle gives the
 * layout variant, icon, title, subtitle, message and info strings, whether a progress bar or timer
 * shows, and the two button texts. Constants are grouped by layout variant: generic, progress and
 * notification. The constant names also serve as the dialogType value in analytics events, through
 * name() in SystemUIAnalyticsManager.
 */
package com.garnelix.service.ui.dialog;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.garnelix.service.ui.R;

public enum DialogType {
    /* Generic */
    HDMI_INCORRECT_OUT(DialogLayoutType.GENERIC, R.drawable.ic_dialog_tv, R.string.hdmi_incorrect_out_dialog_title,
                       -1, R.string.hdmi_incorrect_out_dialog_message, 0, false, false, 0, 0),
    /**
     * This is one of five entries with both positive and negative button texts; every other entry
     * passes 0 for both, and none of these five turns on the progress bar or the timer.
     */
    SYSTEM_ERROR(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error, R.string.system_error_dialog_title,
                 -1, R.string.system_error_dialog_message, 0, false, false,
                 R.string.system_error_dialog_positive_button_text,
                 R.string.system_error_dialog_negative_button_text),
    /**
     * Progress bar without buttons; besides this entry, only REBOOT_AFTER_UPDATE, FACTORY_RESET,
     * UPDATE_IN_PROGRESS and USB_PUSH_IN_PROGRESS pass true for showProgressBar.
     */
    SEND_CRASH_LOG(DialogLayoutType.GENERIC, R.drawable.ic_dialog_crash_log, R.string.send_crash_log_dialog_title,
                   -1, R.string.send_crash_log_dialog_message, 0, true, false, 0, 0),
    REBOOT_AFTER_UPDATE(DialogLayoutType.GENERIC, R.drawable.ic_dialog_reboot, R.string.reboot_after_update_dialog_title,
                        -1, R.string.reboot_after_update_dialog_message, 0, true, false, 0, 0),
    WANT_TO_REBOOT(DialogLayoutType.GENERIC, R.drawable.ic_dialog_reboot, R.string.want_to_reboot_dialog_title,
                   -1, R.string.want_to_reboot_dialog_message, 0, false, false,
                   R.string.want_to_reboot_dialog_positive_button_text,
                   R.string.want_to_reboot_dialog_negative_button_text),
    /**
     * showTimer is true here and for FATAL_ERROR and both transfer-mode entries; no entry sets
     * both the timer and the progress bar.
     */
    REBOOT_WITH_TIMER(DialogLayoutType.GENERIC, R.drawable.ic_dialog_reboot, R.string.reboot_required_dialog_title,
                      -1, R.string.reboot_required_dialog_message, 0, false, true, 0, 0),
    SERVICES_FAILED_TO_START(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error, R.string.services_failed_dialog_title,
                             -1, R.string.services_failed_dialog_message, 0, false, false,
                             R.string.services_failed_dialog_positive_button_text,
                             R.string.services_failed_dialog_negative_button_text),
    ASK_FOR_FACTORY_RESET(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error, R.string.ask_for_factory_reset_dialog_title,
                          -1, R.string.ask_for_factory_reset_dialog_message, 0, false, false,
                          R.string.ask_for_factory_reset_dialog_positive_button_text,
                          R.string.ask_for_factory_reset_dialog_negative_button_text),
    FACTORY_RESET(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error, R.string.factory_reset_dialog_title,
                  -1, R.string.factory_reset_dialog_message, 0, true, false, 0, 0),
    /**
     * The two support entries are the only generic ones with an info string, given as the sixth
     * argument, right after the message.
     */
    SUPPORT_SERVICES_FAILED_TO_START(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error,
                                     R.string.support_services_failed_dialog_title, -1,
                                     R.string.support_services_failed_dialog_message,
                                     R.string.support_services_failed_dialog_info, false, false, 0, 0),
    SUPPORT_RECOVERING_FAILED(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error,
                              R.string.support_recovering_failed_dialog_title, -1,
                              R.string.support_recovering_failed_dialog_message,
                              R.string.support_recovering_failed_dialog_info, false, false, 0, 0),
    RECOVERING_FAILED(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error, R.string.recovering_failed_dialog_title,
                      -1, R.string.recovering_failed_dialog_message, 0, false, false,
                      R.string.recovering_failed_dialog_positive_button_text,
                      R.string.recovering_failed_dialog_negative_button_text),
    FATAL_ERROR(DialogLayoutType.GENERIC, R.drawable.ic_dialog_error, R.string.fatal_error_dialog_title,
                -1, R.string.fatal_error_dialog_message, 0, false, true, 0, 0),
    /* Progress */
    UPDATE_IN_PROGRESS(DialogLayoutType.PROGRESS, R.drawable.ic_dialog_updating, R.string.updating_dialog_title,
                        R.string.updating_dialog_version, 0, R.string.updating_dialog_info, true, false, 0, 0),
    /**
     * Unlike UPDATE_IN_PROGRESS, this entry has no subtitle (-1) and no message (0), only an info
     * string.
     */
    USB_PUSH_IN_PROGRESS(DialogLayoutType.PROGRESS, R.drawable.ic_dialog_updating, R.string.usb_push_dlg_title,
                        -1, 0, R.string.usb_push_dlg_info, true, false, 0, 0),
    /**
     * The only progress entry whose subtitle, message and info are all set.
     */
    UPDATE_COMPLETED(DialogLayoutType.PROGRESS, R.drawable.ic_dialog_update_completed, R.string.update_completed_dialog_title,
                     R.string.updating_dialog_version, R.string.update_completed_dialog_message,
                     R.string.update_completed_dialog_info, false, false, 0, 0),
    UPDATE_FAILED(DialogLayoutType.PROGRESS, R.drawable.ic_dialog_update_failed, R.string.update_failed_dialog_title,
                  R.string.updating_dialog_version, 0, R.string.update_failed_dialog_info, false, false, 0, 0),
    USB_PUSH_UPDATE_FAILED(DialogLayoutType.PROGRESS, R.drawable.ic_dialog_update_failed, R.string.usb_push_failed_dialog_title,
                  -1, 0, R.string.usb_push_failed_dialog_info, false, false, 0, 0),
    /* Notification */
    TRANSFER_TO_DEVICE_MODE(DialogLayoutType.NOTIFICATION, R.drawable.ic_dialog_cable_connected,
                            R.string.transfer_to_device_mode_dialog_title, -1,
                            0, 0, false, true, 0, 0),
    /**
     * Both notification entries give only an icon and title, with message, info and both button
     * slots at 0 and the timer on; they differ only in icon and title.
     */
    TRANSFER_TO_HOST_MODE(DialogLayoutType.NOTIFICATION, R.drawable.ic_dialog_cable_not_connected,
                          R.string.transfer_to_host_mode_dialog_title_default, -1,
                          0, 0, false, true, 0, 0);

    /**
     * Arguments run layout, icon, title, subtitle, message, info, progress flag, timer flag,
     * positive text, negative text. Info comes before the flags though it is assigned last. All
     * ids are plain ints, so a shifted argument compiles and silently lands in the wrong field.
     */
    DialogType(DialogLayoutType dialogLayoutType, @DrawableRes int iconResId, @StringRes int titleResId,
               @StringRes int subtitleResId, @StringRes int messageResId, @StringRes int infoResId,
               boolean showProgressBar, boolean showTimer, @StringRes int positiveButtonTextResId,
               @StringRes int negativeButtonTextResId) {
        this.dialogLayoutType = dialogLayoutType;
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        // Only the three update entries pass a real subtitle, all the same updating_dialog_version
        // string. Every other entry passes -1 here, whereas unused message, info and button slots
        // are 0.
        this.subtitleResId = subtitleResId;
        this.messageResId = messageResId;
        this.showProgressBar = showProgressBar;
        this.showTimer = showTimer;
        this.positiveButtonTextResId = positiveButtonTextResId;
        this.negativeButtonTextResId = negativeButtonTextResId;
        this.infoResId = infoResId;
    }

    /**
     * These fields are package-private, so code in the dialog package reads them directly, with no
     * getters.
     */
    DialogLayoutType dialogLayoutType;
    int iconResId;
    int titleResId;
    int subtitleResId;
    int messageResId;
    int infoResId;
    boolean showProgressBar;
    boolean showTimer;
    /**
     * Every entry without buttons passes 0 for both texts.
     */
    int positiveButtonTextResId;
    int negativeButtonTextResId;
}
