/*
 * Creates a long-duration, bottom-centered toast whose custom layout shows the text of the given
 * string resource.
 */
package com.garnelix.service.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelix.service.ui.R;

/**
 * SystemToast class provides functionality to show Toast with different messages.
 */
public class SystemToast {
    /**
     * Create toast with layout.
     */
    public static Toast createToast(Context context, int textResourceId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_toast, null);
        TextView text = view.findViewById(R.id.tv_toast_message);
        text.setText(textResourceId);
        // Built on the application context while the view is inflated from the given context.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        return toast;
     }
}
