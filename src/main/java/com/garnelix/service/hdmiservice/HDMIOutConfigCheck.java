/*
 * Warns with a system dialog when HDMI2-OUT is connected while HDMI1-OUT is not, and hides the
 * dialog in every other case. checkConfiguration picks the statuses for index 0 and index 1 out of
 * the list it is given and decides between showPopup and hidePopup.
 */
package com.garnelix.service.hdmiservice;

import android.content.Context;
import android.util.Log;

import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.ui.dialog.SystemDialog;
import com.garnelix.service.ui.dialog.SystemDialogFactory;

import java.util.List;

class HDMIOutConfigCheck {

    private static final String TAG = "Logi_HDMIS_" + HDMIOutConfigCheck.class.getSimpleName();

    private SystemDialog mSystemDialog;

    HDMIOutConfigCheck(final Context context) {
        // One dialog instance is created here and reused for every show and hide.
        mSystemDialog = SystemDialogFactory.createDialog(context, DialogType.HDMI_INCORRECT_OUT);
    }

    void checkConfiguration(List<HDMIStatus> statusList) {
        Log.d(TAG, "checkConfiguration: " + statusList);
        HDMIStatus hdmiOut1Status = null;
        HDMIStatus hdmiOut2Status = null;
        // If an index appears more than once, the last entry in the list wins.
        for (HDMIStatus status : statusList) {
            if (status.getIndex() == 0) {
                hdmiOut1Status = status;
            } else if (status.getIndex() == 1) {
                hdmiOut2Status = status;
            }
        }

        if (hdmiOut1Status == null) {
            /* No HDMI1-OUT status known, nothing to warn about */
            hidePopup();
            return;
        }

        // warn when only HDMI2-OUT is connected
        if (!hdmiOut1Status.isConnected() && hdmiOut2Status != null && hdmiOut2Status.isConnected()) {
            showPopup();
        } else {
            hidePopup();
        }
    }

    private void showPopup() {
        Log.d(TAG, "showPopup");
        mSystemDialog.show();
    }

    void hidePopup() {
        Log.d(TAG, "hidePopup");
        mSystemDialog.hide();
    }

}
