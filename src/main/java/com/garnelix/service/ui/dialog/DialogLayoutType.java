/*
 * Maps each dialog layout variant to the layout resource that renders it, kept in a
 * package-private field with no getter.
 */
package com.garnelix.service.ui.dialog;

import androidx.annotation.LayoutRes;

import com.garnelix.service.ui.R;

public enum DialogLayoutType {
    GENERIC(R.layout.layout_generic_dialog),
    NOTIFICATION(R.layout.layout_notification_dialog),
    PROGRESS(R.layout.layout_progress_dialog);

    DialogLayoutType(@LayoutRes int layoutResId) {
        this.layoutResId = layoutResId;
    }

    int layoutResId;
}
