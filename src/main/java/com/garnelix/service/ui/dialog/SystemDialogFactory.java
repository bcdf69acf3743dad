package com.garnelix.service.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.RoomType;

/**
 * Factory class that knows how to construct different {@link SystemDialog} instances.
 */
public class SystemDialogFactory {

    private SystemDialogFactory() {
        // no-op, not intended to be instantiated
    }

    /**
     * Creates a {@link SystemDialog} instance for the specified type
     */
    public static SystemDialog createDialog(Context context, DialogType dialogType) {
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType);
        return builder.build();
    }

    /**
     * Creates a {@link SystemDialog} instance for the specified type
     */
    public static SystemDialog createDialog(@NonNull Context context, @NonNull DialogType dialogType,
                                            @Nullable String subtitle, boolean isCancelable) {
        // Cancelable is set after createBasicBuilder, so an explicit false here overrides the
        // develop-options default.
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType)
                .setCancelable(isCancelable)
                .setSubtitle(subtitle);
        return builder.build();
    }

    /**
     * Creates a {@link SystemDialog} with buttons listeners.
     *
     * @param positiveButtonListener  When set, called when the Positive button is clicked
     * @param negativeButtonListener  When set, called when the Negative button is clicked
     * @param dismissListener         When set, decorates {@link android.content.DialogInterface.OnDismissListener} with default behavior
     */
    public static SystemDialog createDialog(Context context, DialogType dialogType,
                                            View.OnClickListener positiveButtonListener, View.OnClickListener negativeButtonListener,
                                            DialogInterface.OnDismissListener dismissListener) {
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType);
        withListeners(builder, positiveButtonListener, negativeButtonListener, dismissListener);

        return builder.build();
    }

    /**
     * Creates a {@link SystemDialog} with a room type title, a timer and a given listener on timeout expiration.
     */
    public static SystemDialog createDialog(Context context, DialogType dialogType, RoomType roomType,
            DialogInterface.OnDismissListener dismissListener,
                                            SystemDialog.INotifyDialogCallback timeoutListener,
                                            long durationMillis) {
        // Replaces the type's own title with the room type title.
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType)
                .setTitle(context.getString(UIUtils.getRoomTypeTitleId(roomType)));

        withTimer(builder, durationMillis, timeoutListener);
        withListeners(builder, null, null, dismissListener);

        return builder.build();
    }

    /**
     * Creates a {@link SystemDialog} with a subtitle, a timer and a given listener on timeout expiration.
     */
    public static SystemDialog createDialog(@NonNull Context context, @NonNull DialogType dialogType,
                                            @Nullable String typeDescription,
                                            @Nullable DialogInterface.OnDismissListener dismissListener,
                                            @Nullable SystemDialog.INotifyDialogCallback timeoutListener,
                                            long durationMillis) {
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType)
                .setSubtitle(typeDescription);

        withTimer(builder, durationMillis, timeoutListener);
        withListeners(builder, null, null, dismissListener);

        return builder.build();
    }

    /**
     * Creates a {@link SystemDialog} with buttons listeners.
     *
     * @param positiveButtonListener  When set, called when the Positive button is clicked
     * @param negativeButtonListener  When set, called when the Negative button is clicked
     * @param dismissListener         When set, decorates {@link android.content.DialogInterface.OnDismissListener} with default behavior
     */
    public static SystemDialog createDialog(Context context, DialogType dialogType,
                                            View.OnClickListener positiveButtonListener, View.OnClickListener negativeButtonListener,
                                            DialogInterface.OnDismissListener dismissListener, boolean isCancelable) {
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType);
        withListeners(builder, positiveButtonListener, negativeButtonListener, dismissListener);
        builder.setCancelable(isCancelable);
        return builder.build();
    }
    /**
     * Creates a {@link SystemDialog} with a subtitle and buttons listeners.
     */
    public static SystemDialog createDialog(@NonNull Context context, @NonNull DialogType dialogType,
                                            @Nullable String typeDescription,
                                            View.OnClickListener positiveButtonListener,
                                            View.OnClickListener negativeButtonListener,
                                            DialogInterface.OnDismissListener dismissListener, boolean isCancelable) {
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType)
                .setSubtitle(typeDescription);
        withListeners(builder, positiveButtonListener, negativeButtonListener, dismissListener);
        builder.setCancelable(isCancelable);
        return builder.build();
    }

    /**
     * Creates a {@link SystemDialog} with a timer and a given listener on timeout expiration.
     */
    public static SystemDialog createDialog(Context context, DialogType dialogType,
            DialogInterface.OnDismissListener dismissListener,
                                            SystemDialog.INotifyDialogCallback timeoutListener,
                                            long durationMillis, boolean isCancelable) {
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType);
        withTimer(builder, durationMillis, timeoutListener);
        withListeners(builder, null, null, dismissListener);
        builder.setCancelable(isCancelable);

        return builder.build();
    }
    /**
     * Creates a {@link SystemDialog} with a subtitle, a timer and a given listener on timeout expiration.
     */
    public static SystemDialog createDialog(Context context, DialogType dialogType,
                                            @Nullable String typeDescription,
                                            DialogInterface.OnDismissListener dismissListener,
                                            SystemDialog.INotifyDialogCallback timeoutListener,
                                            long durationMillis, boolean isCancelable) {
        SystemDialog.Builder builder = createBasicBuilder(context, dialogType).setSubtitle(typeDescription);
        withTimer(builder, durationMillis, timeoutListener);
        withListeners(builder, null, null, dismissListener);
        builder.setCancelable(isCancelable);

        return builder.build();
    }

    /**
     * Creates a basic {@link SystemDialog.Builder} with all common texts applied
     */
    private static SystemDialog.Builder createBasicBuilder(Context context, DialogType dialogType) {
        // Layout, icon, title and flags all come from the dialog type, so the layout argument is
        // always the type's own.
        SystemDialog.Builder builder = new SystemDialog.Builder(context, dialogType, dialogType.dialogLayoutType)
                .setIcon(dialogType.iconResId)
                .setTitle(context.getString(dialogType.titleResId))
                .showProgressBar(dialogType.showProgressBar)
                .showTimer(dialogType.showTimer);

        int messageId = dialogType.messageResId;
        // Zero means the type has no such text. The matching view or button then stays hidden,
        // because the dialog shows only non-empty texts and buttons with text.
        if (messageId != 0) {
            builder.setMessage(context.getString(messageId));
        }

        int infoId = dialogType.infoResId;
        if (infoId != 0) {
            builder.setInfo(context.getString(infoId));
        }

        int positiveBtnTextId = dialogType.positiveButtonTextResId;
        if (positiveBtnTextId != 0) {
            builder.setPositiveButton(context.getString(positiveBtnTextId));
        }

        int negativeBtnTextId = dialogType.negativeButtonTextResId;
        if (negativeBtnTextId != 0) {
            builder.setNegativeButton(context.getString(negativeBtnTextId));
        }

        // Applied last in the basic builder. Overloads that later call setCancelable replace it;
        // the others keep dialogs cancelable while develop options are enabled.
        withDevelopOptions(context, builder);

        return builder;
    }

    /**
     * Sets provided listener if not null
     */
    private static void withListeners(SystemDialog.Builder builder, View.OnClickListener positiveButtonListener,
                                      View.OnClickListener negativeButtonListener, DialogInterface.OnDismissListener dismissListener) {
        // Skipping nulls keeps any listener already on the builder; a fresh builder starts with
        // none, so the result is the same.
        if (positiveButtonListener != null) {
            builder.setPositiveButtonListener(positiveButtonListener);
        }
        if (negativeButtonListener != null) {
            builder.setNegativeButtonListener(negativeButtonListener);
        }
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
    }

    /**
     * A duration of zero or less produces a dialog without a countdown. A null listener means
     * nobody is told when time runs out, though the dialog still dismisses itself.
     */
    private static void withTimer(SystemDialog.Builder builder, long durationMillis, SystemDialog.INotifyDialogCallback timeoutListener) {
        if (timeoutListener != null) {
            builder.setNotifyDialogCallback(timeoutListener);
        }
        builder.setDialogDurationMillis(durationMillis);
    }

    /**
     * Decorates builder with configurable properties for development needs
     */
    private static void withDevelopOptions(Context context, SystemDialog.Builder builder) {
        if (UIUtils.isDevelopOptionsEnabled(context)) {
            builder.setCancelable(true);
        }
    }

}
