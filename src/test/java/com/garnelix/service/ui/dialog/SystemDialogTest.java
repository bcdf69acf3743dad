package com.garnelix.service.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;

import com.garnelix.host.Host;
import com.garnelix.service.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


/** System dialogs built from their DialogType and shown in an overlay window. */
@RunWith(RobolectricTestRunner.class)
public class SystemDialogTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void dialogsOnly() {
        // The application has asked for SystemService already; keep it from starting the services,
        // whose own dialogs would come in between.
        SystemProperties.set("persist.logi.lss.no-start-at-boot", "true");
        Host.boot(Duration.ZERO);
    }

    /**
     * The support dialog for services that failed to start shows its own info text.
     * ServiceRestartHandler raises it only from a button of the failed-to-start dialog, so it is
     * raised here through the factory.
     */
    @Test
    public void supportServicesFailedDialogShowsItsOwnInfo() {
        SystemDialogFactory.createDialog(mContext, DialogType.SUPPORT_SERVICES_FAILED_TO_START).show();
        shadowOf(Looper.getMainLooper()).idle();

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mContext.getString(R.string.support_services_failed_dialog_title), text(dialog, R.id.tv_dialog_title));
        assertEquals(mContext.getString(R.string.support_services_failed_dialog_info), text(dialog, R.id.tv_dialog_info));
    }

    /** The progress dialog shows the update state it is given (its message view stayed gone). */
    @Test
    public void progressDialogShowsTheUpdateState() {
        final SystemDialog dialog = SystemDialogFactory.createDialog(mContext, DialogType.UPDATE_IN_PROGRESS, "1.2.3", false);
        dialog.show(true);
        dialog.updateProgress("1.2.3", "Downloading the update files", null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Downloading the update files", text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_message));
    }

    private static String text(Dialog dialog, int id) {
        final TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
