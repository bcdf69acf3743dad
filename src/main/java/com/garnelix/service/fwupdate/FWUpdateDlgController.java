/*
 * Drives one firmware-update system dialog at a time. showDialog picks a progress, finished or
 * recovery-failed layout from the dialog type, and later callbacks push state text, download or
 * job progress, and developer debug lines into whichever dialog is current. Before a new dialog is
 * shown, the previous one is set to hide after a delay, and the pending-hide flag and cached state
 * message are reset. Each progress callback logs and returns when no dialog is current. State text
 * comes from string resources; a state without its own string reuses the last text resolved.
 */
package com.garnelix.service.fwupdate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.engine.LogiUpdateEngineResult;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateResultCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.UpdateState;
import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.ui.dialog.SystemDialog;
import com.garnelix.service.ui.dialog.SystemDialogFactory;
import com.garnelix.service.ui.dialog.UIUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class FWUpdateDlgController {
    private static final String TAG = "Logi_FWUPDS_" + FWUpdateDlgController.class.getSimpleName();
    /**
     * Sentinel meaning no string resource matched the state.
     */
    private static final int INVALID_ID = -1;
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * 5000 ms: the hide delay for a replaced dialog, also passed when a finished dialog is
     * created.
     */
    private static final long HIDE_DELAY = TimeUnit.SECONDS.toMillis(5);
    /**
     * 2000 ms; public so code outside this class can read it.
     */
    public static final long REBOOT_DELAY = TimeUnit.SECONDS.toMillis(2);

    /**
     * Set by hideWhenNewVerAvailable and consumed once by onStateChanged when the state reaches
     * NewVerAvailable. It is cleared whenever the dialog is hidden.
     */
    private final AtomicBoolean mHideOnNewVerAvailable = new AtomicBoolean();

    @NonNull
    private final Context mContext;
    /**
     * May be null, in which case the recovery dialog's second action does nothing.
     */
    @Nullable
    private final Consumer<Long> mRebootListener;

    /**
     * The dialog that receives updates. It is null before the first show and right after
     * hideDialogWithDelay.
     */
    @Nullable
    private SystemDialog mDialog;
    /**
     * The last resolved state text, returned again for states with no string of their own. It is
     * reset on hide, so such a state then yields null.
     */
    @Nullable
    private String mStateMessage;

    /**
     * Without a reboot listener, the recovery dialog's second action is a no-op.
     */
    public FWUpdateDlgController(@NonNull Context context) {
        this(context, null);
    }

    public FWUpdateDlgController(@NonNull Context context, @Nullable Consumer<Long> rebootListener) {
        mContext = context;
        mRebootListener = rebootListener;
    }

    public void showDialog(@NonNull DialogType dialogType, @NonNull FWUpdateGlobalState state) {
        showDialog(dialogType, state, null);
    }

    public void showDialog(@NonNull DialogType dialogType, @NonNull FWUpdateGlobalState state, @Nullable String subtitle) {
        LOGGER.traceMethodCall("dialogType", dialogType, "state", state, "subtitle", subtitle);

        // Hiding first clears the pending-hide flag, so a hideWhenNewVerAvailable call made before
        // this show has no effect; arm it after showing instead.
        hideDialogWithDelay();

        switch (dialogType) {
            case UPDATE_IN_PROGRESS:
            case USB_PUSH_IN_PROGRESS:
                showProgressDialog(dialogType, state, subtitle);
                break;
            case UPDATE_COMPLETED:
            case UPDATE_FAILED:
            case USB_PUSH_UPDATE_FAILED:
                showUpdateFinishedDialog(dialogType, state, subtitle);
                break;
            case RECOVERING_FAILED:
                showRecoverFailedDialog(state);
                break;
            // Types not listed, such as SUPPORT_RECOVERING_FAILED, are only logged, and no new
            // dialog replaces the one just hidden.
            default:
                Log.e(TAG, "Not registered DialogType: " + dialogType);
                break;
        }
    }

    private void showRecoverFailedDialog(FWUpdateGlobalState state) {
        // Repeats the hide already done by showDialog; with mDialog now null, this only clears the
        // flag and message again.
        hideDialogWithDelay();

        // The first action opens a separate support dialog that this controller does not track.
        // The second passes 0 to the reboot listener.
        mDialog = SystemDialogFactory.createDialog(mContext,
                DialogType.RECOVERING_FAILED,
                view -> SystemDialogFactory.createDialog(mContext, DialogType.SUPPORT_RECOVERING_FAILED).show(),
                view -> {
                    if (mRebootListener != null) {
                        mRebootListener.accept(0L);
                    }
                },
                null);


        mDialog.show();
        // The message cache was just cleared, so a state without its own string leaves the state
        // text null here.
        mDialog.updateProgress(null, getStateMessage(state), null, null);
    }

    private void showUpdateFinishedDialog(@NonNull DialogType dialogType, @NonNull FWUpdateGlobalState state, @Nullable String subtitle) {
        LOGGER.traceMethodCall("dialogType", dialogType, "state", state, "subtitle", subtitle);
        hideDialogWithDelay();

        // Unlike the progress dialog, this one is created with HIDE_DELAY as its last argument.
        mDialog = SystemDialogFactory.createDialog(mContext,
                dialogType,
                subtitle,
                null,
                null,
                HIDE_DELAY);

        mDialog.show();
        mDialog.updateProgress(subtitle, getStateMessage(state), null, null);
    }

    private void showProgressDialog(@NonNull DialogType dialogType, @NonNull FWUpdateGlobalState state, @Nullable String subtitle) {
        // Built with false as the last argument and shown with show(true), unlike the finished
        // dialogs.
        mDialog = SystemDialogFactory.createDialog(mContext,
                dialogType,
                subtitle,
                false);

        mDialog.show(true);
        mDialog.updateProgress(subtitle, getStateMessage(state), null, null);
    }

    /**
     * Leaves the old dialog to hide itself after HIDE_DELAY and drops the reference at once, so
     * callbacks arriving during that delay are logged and ignored.
     */
    public void hideDialogWithDelay() {
        LOGGER.traceMethodCall();
        if (mDialog != null) {
            mDialog.hideWithDelay(HIDE_DELAY);
            mDialog = null;
        }

        mHideOnNewVerAvailable.set(false);
        mStateMessage = null;
    }

    public void onStateChanged(@NonNull FWUpdateGlobalState state, @Nullable String subtitle) {
        LOGGER.traceMethodCall("state", state, "subtitle", subtitle);

        if (mDialog == null) {
            Log.e(TAG, "onStateChanged: dialog is not ready");
            return;
        }

        // The text is updated before the NewVerAvailable check, so the final message appears on
        // the dialog that is about to hide.
        mDialog.updateProgress(subtitle, getStateMessage(state), null, null);

        if (state == FWUpdateGlobalState.NewVerAvailable) {
            // getAndSet consumes the request, so only the first NewVerAvailable after
            // hideWhenNewVerAvailable hides the dialog.
            if (mHideOnNewVerAvailable.getAndSet(false)) {
                hideDialogWithDelay();
            }
        }
    }

    public void onDownloadProgress(@Nullable String subtitle, float progress) {
        if (mDialog == null) {
            Log.e(TAG, "onDownloadProgress: dialog is not ready");
            return;
        }

        // Scales progress by 100 and rounds: 0.456 becomes round(45.6) = 46.
        mDialog.updateProgress(subtitle, null, null, Math.round(progress * 100));
    }

    public void onUpdateStarted(List<FWUpdateJobDescription> jobs) {
        if (mDialog == null) {
            Log.e(TAG, "onUpdateStarted: dialog is not ready");
            return;
        }

        // Debug lines are added only when developer options are on. Jobs print 1-based, so index 0
        // shows as Job #1.
        if (UIUtils.isDevelopOptionsEnabled(mContext)) {
            for (int i = 0; i < jobs.size(); i++) {
                FWUpdateJobDescription job = jobs.get(i);
                String detailsStr = "Job #" + (i+1) + " " + job.getSubsystem() + " [" + job.getCurVer() + " -> " + job.getToVer() + "] \n";
                SpannableStringBuilder detailsSpannable = new SpannableStringBuilder(detailsStr);
                // Bold and dark gray cover the whole line with exclusive ends, so text added at
                // either edge does not pick them up.
                detailsSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailsSpannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDialog.appendDebugInfo(detailsSpannable);
            }

            // A blank line separates the job list from the per-job progress lines that follow.
            mDialog.appendDebugInfo(new SpannableString("\n"));
        }

        // Runs whether or not debug lines were written, so progress is reset at the start of each
        // update.
        mDialog.eraseProgress();
    }

    public void onUpdateProgress(int idx, UpdateState state, float progress, int totalProgress, String progressDescription, @Nullable String subtitle) {
        if (mDialog == null) {
            Log.e(TAG, "onUpdateProgress: dialog is not ready");
            return;
        }

        if (UIUtils.isDevelopOptionsEnabled(mContext)) {
            // idx is zero-based, as in onUpdateStarted, so idx+1 matches the numbering of those
            // job lines.
            String detailsStr = "Job #" + (idx+1) + " Progress: " + progress + " Status: " + state + "\n";
            SpannableStringBuilder detailsSpannable = new SpannableStringBuilder(detailsStr);
            // Red for Failed, blue for Success, dark gray for any other state.
            int color = state == UpdateState.Failed ? Color.RED : (state == UpdateState.Success ? Color.BLUE : Color.DKGRAY);
            detailsSpannable.setSpan(new ForegroundColorSpan(color), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDialog.appendDebugInfo(detailsSpannable);
        }

        // The dialog shows totalProgress across all jobs; the per-job progress appears only in the
        // debug line.
        mDialog.updateProgress(subtitle, null, progressDescription, totalProgress);
    }

    public void onUpdateFinished(List<FWUpdateJobDescription> jobs) {
        if (mDialog == null) {
            Log.e(TAG, "onUpdateFinished: dialog is not ready");
            return;
        }

        if (UIUtils.isDevelopOptionsEnabled(mContext)) {
            // The leading blank line separates this summary from the progress lines above it.
            mDialog.appendDebugInfo(new SpannableString("\n"));

            for (int i = 0; i < jobs.size(); i++) {
                FWUpdateJobDescription job = jobs.get(i);
                String detailsStr = "Job #" + (i + 1) + " " + job.getSubsystem() + " [" + job.getCurVer() + " -> " + job.getToVer() + " Status: " + job.getResultCode() + "] \n";
                SpannableStringBuilder detailsSpannable = new SpannableStringBuilder(detailsStr);
                detailsSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only a Failed result code is red; every other code, including success, stays
                // dark gray.
                detailsSpannable.setSpan(new ForegroundColorSpan(job.getResultCode() == FWUpdateResultCode.Failed ? Color.RED : Color.DKGRAY), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDialog.appendDebugInfo(detailsSpannable);
            }
        }

        mDialog.eraseProgress();
    }

    public void onUpdateWithFileStarted(FWUpdateSubsystem subsystem, String version, String hwVersion, String filePath) {
        if (mDialog == null) {
            Log.e(TAG, "onUpdateWithFileStarted: dialog is not ready");
            return;
        }

        // Logs which component, versions and file a file-based update uses, in the same style as
        // the job lines.
        if (UIUtils.isDevelopOptionsEnabled(mContext)) {
            String detailsStr = "Component: " + subsystem + " [Version:" + version + ", HW version: " + hwVersion + ", File: " + filePath + "] \n";
            SpannableStringBuilder detailsSpannable = new SpannableStringBuilder(detailsStr);
            detailsSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailsSpannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDialog.appendDebugInfo(detailsSpannable);
        }

        mDialog.eraseProgress();
    }

    public void onUpdateWithFileProgress(FWUpdateSubsystem subsystem, LogiUpdateEngineResult result, int progress) {
        if (mDialog == null) {
            Log.e(TAG, "onUpdateWithFileProgress: dialog is not ready");
            return;
        }

        if (UIUtils.isDevelopOptionsEnabled(mContext)) {
            String detailsStr = "Component: " + subsystem + " Progress: " + progress + " Result: " + result + "\n";
            SpannableStringBuilder detailsSpannable = new SpannableStringBuilder(detailsStr);
            // result must be non-null when developer options are on, since getCode is called on
            // it. Failed is red, Successful is blue, and anything else is dark gray.
            int color = result.getCode() == LogiUpdateEngineResult.ResultCode.Failed ? Color.RED : (result.getCode() == LogiUpdateEngineResult.ResultCode.Successful ? Color.BLUE : Color.DKGRAY);
            detailsSpannable.setSpan(new ForegroundColorSpan(color), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDialog.appendDebugInfo(detailsSpannable);
        }

        // A file update counts as a single job, so the label is fixed at [1/1] and the state text
        // is always the Updating message.
        mDialog.updateProgress(null, getStateMessage(FWUpdateGlobalState.Updating), "[1/1]", progress);
    }

    public void onUpdateWithFileFinished(FWUpdateSubsystem subsystem, String version, String hwVersion, String filePath, LogiUpdateEngineResult.ResultCode code) {
        if (mDialog == null) {
            Log.e(TAG, "onUpdateWithFileProgress: dialog is not ready");
            return;
        }

        if (UIUtils.isDevelopOptionsEnabled(mContext)) {
            mDialog.appendDebugInfo(new SpannableString("\n"));
            // Same layout as the start line, with the final result code added.
            String detailsStr = "Component: " + subsystem + " [Version:" + version + ", HW version: " + hwVersion + ", File: " + filePath + "]  Status: " + code + "\n";
            SpannableStringBuilder detailsSpannable = new SpannableStringBuilder(detailsStr);
            detailsSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailsSpannable.setSpan(new ForegroundColorSpan(code == LogiUpdateEngineResult.ResultCode.Failed ? Color.RED : Color.DKGRAY), 0, detailsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDialog.appendDebugInfo(detailsSpannable
            );
        }

        mDialog.eraseProgress();
    }

    /**
     * Arms a one-time hide: the next onStateChanged with NewVerAvailable hides the dialog, unless
     * a show or hide clears the flag first.
     */
    public void hideWhenNewVerAvailable() {
        mHideOnNewVerAvailable.set(true);
    }

    // States without a dedicated string keep the last shown message.
    private String getStateMessage(FWUpdateGlobalState state) {
        // Starts at the sentinel, which any unlisted state keeps; NewVerAvailable is one such
        // state.
        int resId = INVALID_ID;

        switch (state) {
            case Completed:
                resId = R.string.completed_state_message;
                break;
            case UpdateFailed:
                resId = R.string.update_failed_state_message;
                break;
            case UpdatePartialyFailed:
                resId = R.string.update_partly_failed_state_message;
                break;
            case FailedToDownloadImages:
                resId = R.string.failed_to_download_images_state_message;
                break;
            case FailedToGetManifest:
                resId = R.string.failed_to_get_manifest_state_message;
                break;
            case IncorrectManifestFile:
                resId = R.string.incorrect_manifest_file_state_message;
                break;
            case NoUpdateRequired:
                resId = R.string.no_update_required_state_message;
                break;
            case UpToDate:
                resId = R.string.up_to_date_state_message;
                break;
            case UpdateStarted:
                resId = R.string.update_started_state_message;
                break;
            case UpdatingPartialyUpdatedSystem:
                resId = R.string.updating_partially_updated_system_state_message;
                break;
            case DownloadingImages:
                resId = R.string.downloading_images_state_message;
                break;
            case DownloadedImages:
                resId = R.string.downloaded_images_state_message;
                break;
            case BlockedByMeeting:
                resId = R.string.blocked_by_meeting_state_message;
                break;
            case Updating:
                resId = R.string.updating_state_message;
                break;
            case NoConnection:
                resId = R.string.no_connection_state_message;
                break;
            case DownloadingManifest:
                resId = R.string.downloading_manifest_state_message;
                break;
            case CheckingForNewVersion:
                resId = R.string.checking_for_new_version_state_message;
                break;
            case FailedToGetNextManifest:
                resId = R.string.failed_to_get_next_manifest_state_message;
                break;
            case DisasterCheckFailed:
                resId = R.string.disaster_check_failed_state_message;
                break;
            case UsbTransmission:
                resId = R.string.usb_transmission_state_message;
                break;
            case UsbTransmissionError:
                resId = R.string.usb_transmission_error_state_message;
                break;
            case UsbTransmissionDone:
                resId = R.string.usb_transmission_done_state_message;
                break;
            case UsbConnectionTimeout:
                resId = R.string.usb_connection_timeout_state_message;
                break;
            case UsbConnectionError:
                resId = R.string.usb_connection_error_state_message;
                break;
            default:
                break;
        }

        // Only a matched state refreshes the cache. Otherwise the previous text, possibly null, is
        // returned.
        if (resId != INVALID_ID) {
            mStateMessage = mContext.getString(resId);
        }

        return mStateMessage;
    }
}
