/*
 * Builds a toast through SystemToast using the aicv_vf_unavailable_message string and shows it at
 * once; any Context the caller has will do.
 */
package com.garnelix.service.ui.toast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garnelix.service.ui.R;
import com.garnelix.service.ui.dialog.SystemToast;

public class AicvVfUnavailableToast {
    public static void show(@NonNull Context context) {
        final android.widget.Toast toast = SystemToast.createToast(context, R.string.aicv_vf_unavailable_message);
        toast.show();
    }

}
