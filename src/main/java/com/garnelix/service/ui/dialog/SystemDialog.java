/*
 * Builds an overlay alert dialog from a chosen layout, fills its icon, title, optional subtitle,
 * message, info, progress bar, countdown strip and buttons, then shows, updates and hides it on
 * the main thread. The private constructor is reached only through the nested Builder. It inflates
 * and wires the views but does not create the AlertDialog. The first show call posts to the main
 * looper, then creates the dialog and its CountDownTimer. The update and hide methods post to the
 * same looper and act only while the dialog is showing. Every dismissal path reports to analytics
 * and stops the countdown.
 */
package com.garnelix.service.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.service.ui.R;
import com.garnelix.service.ui.analytics.SystemUIAnalyticsManager;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.analytics.AnalyticsManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

/**
 * SystemDialog class provides functionality to show different types of dialogs.
 */
public class SystemDialog {
    private static final String TAG = "Logi_SystemDialog";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    // The Android Dialog that is shown on the screen.
    private AlertDialog mDialog;

    /**
     * Picks the subtitle format resource in updateProgress and tags analytics and log lines.
     */
    private DialogType mDialogType;

    // Handler to push actions to the UI thread.
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept from the constructor until initialize, which creates mDialog from it on the first show.
     */
    private AlertDialog.Builder mDialogBuilder;

    /**
     * True only when the layout has a timer strip and the duration is positive; initialize reads
     * it to decide whether to create mCountDownTimer.
     */
    private boolean mNeedCountDownTimer;
    /**
     * Null until initialize, and set back to null when the close button or a dismissal cancels it;
     * because initialize runs once, a later show of the same instance starts no countdown.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Connects each CountDownTimer tick and finish to the timer strip and to the timeout callback.
     */
    private ICountDownTimerListener mCountDownTimerListener;
    /**
     * Zero unless a countdown is needed.
     */
    private long mDialogDurationMillis;
    /**
     * These views are looked up by id in the inflated layout and kept for later updates; a layout
     * that lacks one leaves its field null.
     */
    private TextView mMessageTextView;
    private TextView mProgressTextView;
    private TextView mProgressValueTextView;
    private LinearLayout mProgressValueLayout;
    private ScrollView mDebugInfoSv;
    private TextView mDebugInfoTv;

    /**
     * Final because it is assigned once in the constructor; null when the layout has no subtitle
     * view.
     */
    @Nullable
    private final TextView mSubtitleTextView;

    // Sends reports of dialog states to analytics service
    private SystemUIAnalyticsManager mAnalyticsManager;

    /**
     * Listener on CountDownTimer event.
     */
    public interface ICountDownTimerListener {
        /**
         * Receives the remaining time in milliseconds.
         */
        void onTick(long timeLeft);
        void onFinish();
    }

    /**
     * Listener for dialog to notify caller about timeout etc.
     */
    public interface INotifyDialogCallback {
        /**
         * Runs when the countdown ends, just before the dialog dismisses itself.
         */
        void onTimerFinish();
    }
    
    /**
     * Builds the Dialog according to description parameters provided.
     */
    private SystemDialog(Context context, DialogType type, DialogLayoutType layoutType, int iconId, String title,
            @Nullable String subtitle, String message, String info,
            boolean isProgressBarVisible, boolean isTimerVisible,
            String positiveButtonText, String negativeButtonText,
            View.OnClickListener positiveBtnListener, View.OnClickListener negativeBtnListener, DialogInterface.OnDismissListener dismissListener,
            INotifyDialogCallback timeoutCallback, boolean cancelable, long dialogDurationMillis) {

        // Notification dialogs use the default theme.
        if (layoutType == DialogLayoutType.NOTIFICATION) {
            mDialogBuilder = new AlertDialog.Builder(context);
        } else {
            mDialogBuilder = new AlertDialog.Builder(context, R.style.SystemDialogTheme);
        }
        // Inflated with no parent; the layout resource comes from the layout type, so which
        // optional views exist depends on it.
        View dialogLayout = LayoutInflater.from(context).inflate(layoutType.layoutResId, null);
        // Icon and title are used below with no null check, so each layout must contain them; the
        // other lookups may return null.
        ImageView iconImageView = dialogLayout.findViewById(R.id.iv_dialog_icon);
        TextView titleTextView = dialogLayout.findViewById(R.id.tv_dialog_title);
        TextView infoTextView = dialogLayout.findViewById(R.id.tv_dialog_info);
        ProgressBar progressBar = dialogLayout.findViewById(R.id.pb_dialog);
        Button positiveButton = dialogLayout.findViewById(R.id.button_dialog_positive);
        Button negativeButton = dialogLayout.findViewById(R.id.button_dialog_negative);
        RecyclerView timerRecyclerView = dialogLayout.findViewById(R.id.rv_horizontal_timer);

        // Set before the analytics manager is created, because that manager takes the type.
        mDialogType = type;

        mSubtitleTextView = dialogLayout.findViewById(R.id.tv_dialog_subtitle);

        mMessageTextView = dialogLayout.findViewById(R.id.tv_dialog_message);
        mProgressTextView = dialogLayout.findViewById(R.id.tv_dialog_progress);
        mProgressValueTextView = dialogLayout.findViewById(R.id.tv_dialog_progress_value);
        mProgressValueLayout = dialogLayout.findViewById(R.id.dialog_progress_value_container);

        mDebugInfoSv = dialogLayout.findViewById(R.id.sv_debug_info);
        mDebugInfoTv = dialogLayout.findViewById(R.id.tv_debug_info);

        iconImageView.setImageResource(iconId);
        titleTextView.setText(title);

        // Subtitle view will be hidden by default, shown if not null or empty string.
        if (mSubtitleTextView != null && !ServiceUtils.isStringEmpty(subtitle)) {
            // A value of -1 means the subtitle is shown as given; otherwise it is the argument of
            // a format string, so a format "%1$s ready" with subtitle "Lab" shows "Lab ready".
            int subtitleId = type.subtitleResId;
            if (subtitleId != -1) {
                String formattedSubtitle = context.getString(subtitleId, subtitle);
                mSubtitleTextView.setText(formattedSubtitle);
            } else {
                mSubtitleTextView.setText(subtitle);
            }
            mSubtitleTextView.setVisibility(View.VISIBLE);
        }

        // Message view will be hidden by default, shown if not null or empty string.
        if (mMessageTextView != null && !ServiceUtils.isStringEmpty(message)) {
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(message);
        }

        // Each dialog gets its own analytics manager, tagged with the dialog type.
        mAnalyticsManager = new SystemUIAnalyticsManager(new AnalyticsManager(context), mDialogType);

        // Info view will be hidden by default, shown if not null or empty string.
        if (infoTextView != null && !ServiceUtils.isStringEmpty(info)) {
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setText(info);
        }
        // The bar is only ever made visible here; false leaves the layout's default.
        if (progressBar != null && isProgressBarVisible) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // A duration of zero or less, or a layout without the strip, means no countdown, and the
        // dialog stays until something dismisses it.
        if (timerRecyclerView != null && dialogDurationMillis > 0) {
            // Only visibility depends on this flag; the countdown still runs and dismisses the
            // dialog when the strip is hidden.
            if (isTimerVisible) {
                timerRecyclerView.setVisibility(View.VISIBLE);
            }
            mNeedCountDownTimer = true;
            mDialogDurationMillis = dialogDurationMillis;

            timerRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // One item per whole second, truncated: 5500 ms gives 5 items and 800 ms gives none.
            TimerViewAdapter adapter = new TimerViewAdapter(context, (int) (dialogDurationMillis / 1000L));
            timerRecyclerView.setAdapter(adapter);

            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(timerRecyclerView);
            // Consuming every touch stops the user from scrolling the strip, so it moves only on
            // ticks.
            timerRecyclerView.setOnTouchListener((v, event) -> true);

            mCountDownTimerListener = new ICountDownTimerListener() {
                @Override
                public void onTick(long timeLeft) {
                    // Seconds elapsed, from the rounded-up seconds left: for 10000 ms with 7400 ms
                    // left, ceil(7.4) is 8, so 10 - 8 gives position 2.
                    int timePassed = (int) (dialogDurationMillis / 1000L - (int) Math.ceil(timeLeft / 1000.0F));
                    // The truncated total can be one less than the rounded-up seconds left: 5500
                    // ms with 5400 ms left gives 5 - 6 = -1, clamped to 0.
                    timePassed = Math.max(timePassed, 0);
                    timerRecyclerView.smoothScrollToPosition(timePassed);
                    adapter.setSelectedPosition(timePassed);
                    // The whole list is redrawn so the old and new selected items both change.
                    adapter.notifyDataSetChanged();
                }
                @Override
                public void onFinish() {
                    // The caller is told first, then dismiss fires the dismiss listener, which
                    // clears the finished timer.
                    if (timeoutCallback != null) {
                        timeoutCallback.onTimerFinish();
                    }
                    mDialog.dismiss();
                }
            };
        }
 
        // The button appears only when it has text; its click listener is optional.
        if (positiveButton != null && positiveButtonText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveButtonText);
            // Analytics are recorded first, then the caller's listener runs, then the dismissal
            // triggers the dismiss listener below.
            positiveButton.setOnClickListener(v -> {
                mAnalyticsManager.onPositiveButtonClicked();
                if (positiveBtnListener != null) {
                    positiveBtnListener.onClick(v);
                }
                mDialog.dismiss();
            });
        }

        if (negativeButton != null && negativeButtonText != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(v -> {
                mAnalyticsManager.onNegativeButtonClicked();
                if (negativeBtnListener != null) {
                    negativeBtnListener.onClick(v);
                }
                mDialog.dismiss();
            });
        }

        // for cancelable notifications, show close button to allow user to close dialog.
        if (cancelable) {
            // Used without a null check, so any layout shown as cancelable must contain the close
            // button.
            ImageButton closeButton = dialogLayout.findViewById(R.id.ib_dialog_close_button);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> {
                if (mCountDownTimer != null) {
                    // The timer is cancelled before the dialog is cancelled so its onFinish cannot
                    // fire the timeout callback afterwards.
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
                mDialog.cancel();
            });
        }

        // With cancelable true, the back key and an outside touch also cancel the dialog, which
        // ends in the dismiss listener.
        mDialogBuilder.setView(dialogLayout)
            .setCancelable(cancelable)
            .setOnDismissListener(dialog -> {
                // Every dismissal path ends here: buttons, close button, timeout, hide, and
                // cancel.
                LOGGER.traceMethodCall("type", mDialogType.name());
                mAnalyticsManager.onDismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                // Stop timer once dialog is dismissed
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
            });
    }

    /**
     * Runs once, from the main-thread post in show, so the timer's callbacks also arrive on the
     * main looper.
     */
    private void initialize(boolean keepScreenOn) {
        LOGGER.traceMethodCall("keepScreenOn", keepScreenOn);
        mDialog = mDialogBuilder.create();
        Window window = mDialog.getWindow();
        if (window != null) {
            // An application overlay window can appear without an activity; Android allows this
            // type only with the overlay permission.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            // Transparent so only the inflated layout's own background is drawn.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Applied only on the first show, because later calls skip initialize.
            if (keepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        // Ticks every second for the stored duration.
        if (mNeedCountDownTimer)
            mCountDownTimer = new CountDownTimer(mDialogDurationMillis, 1000L) {
                public void onTick(long timeLeft) {
                    if (mCountDownTimerListener != null) {
                        mCountDownTimerListener.onTick(timeLeft);
                    }
                }
                public void onFinish() {
                    // Timer completion is reported before the dialog is dismissed.
                    mAnalyticsManager.onTimerFinished();
                    if (mCountDownTimerListener != null) {
                        mCountDownTimerListener.onFinish();
                    }
                }
            };
    }

    /**
     * Invoked to display Dialog on the screen.
     */
    public void show() {
        // Shows without keeping the screen on.
        show(false);
    }
    
    /**
     * Invoked to display Dialog on the screen.
     * @param keepScreenOn whether the dialog window keeps the screen on.
     */
    public void show(boolean keepScreenOn) {
        LOGGER.traceMethodCall("type", mDialogType.name(), "keepScreenOn", keepScreenOn);
        // Posting lets any thread call this; posts on one handler run in order, so updates made
        // after show see the created dialog.
        mHandler.post(() -> {
            if (mDialog == null) {
                initialize(keepScreenOn);
            }
            // Skipping an already visible dialog avoids duplicate analytics and restarting the
            // countdown.
            if (mDialog != null && !mDialog.isShowing()) {
                mAnalyticsManager.onShowDialog();
                mDialog.show();
                // The timer starts only after the dialog is on screen, so the duration counts
                // visible time.
                if (mCountDownTimer != null) {
                    mAnalyticsManager.onTimerStarted(mDialogDurationMillis);
                    mCountDownTimer.start();
                }
            }
        });
    }

    /**
     * Invoked to remove Dialog from the screen. No delay. 
     */
    public void hide() {
        hideWithDelay(0);
    }

    /**
     * Invoked to remove Dialog from the screen, with a delay.
     */
    public void hideWithDelay(long delayMillis) {
        LOGGER.traceMethodCall("type", mDialogType.name(), "delayMillis", delayMillis);
        // The delay starts at the call; if the dialog is already gone or not yet shown when it
        // runs, nothing happens.
        mHandler.postDelayed(() -> {
            if (mDialog != null && mDialog.isShowing()) {
                mAnalyticsManager.onHideDialog(delayMillis);
                mDialog.dismiss();
            }
        }, delayMillis);
    }
    
    /**
     * Invoked to update Dialog progress in the screen.
     */
    public void updateProgress(@Nullable String subtitle, @Nullable String message, @Nullable String percentage, @Nullable Integer progress) {
        mHandler.post(() -> {
            // Calls made while the dialog is not showing are dropped, not queued.
            if (mDialog != null && mDialog.isShowing()) {
                // Null or empty subtitle hides the subtitle view
                if (mSubtitleTextView != null) {
                    if (ServiceUtils.isStringEmpty(subtitle)) {
                        mSubtitleTextView.setVisibility(View.GONE);
                    } else {
                        String updatedSubtitle;
                        if (mDialogType.subtitleResId == -1) {
                            updatedSubtitle = subtitle;
                        } else {
                            updatedSubtitle = mDialog.getContext().getString(mDialogType.subtitleResId, subtitle);
                        }
                        mSubtitleTextView.setText(updatedSubtitle);
                        mSubtitleTextView.setVisibility(View.VISIBLE);
                    }
                }
                // A null message keeps the current text; an empty string clears it.
                if (mMessageTextView != null && message != null) {
                    mMessageTextView.setText(message);
                }
                // A null percentage hides the view and blanks its text.
                if (mProgressTextView != null) {
                    if (percentage != null) {
                        mProgressTextView.setText(percentage);
                        mProgressTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // An invisible view still keeps its space in the layout.
                        mProgressTextView.setVisibility(View.INVISIBLE);
                        mProgressTextView.setText("");
                    }
                }
                // A null progress leaves the last value in place; 42 is shown as "42".
                if (mProgressValueLayout != null && mProgressValueTextView != null && progress != null) {
                    mProgressValueLayout.setVisibility(View.VISIBLE);
                    mProgressValueTextView.setText(String.valueOf(progress));
                }
            }
        });
    }

    /**
     * Blanks and hides both progress texts while keeping their space, undoing the percentage and
     * progress parts of updateProgress.
     */
    public void eraseProgress() {
        mHandler.post(() -> {
            if (mDialog != null && mDialog.isShowing()) {
                if (mProgressTextView != null) {
                    mProgressTextView.setText("");
                    mProgressTextView.setVisibility(View.INVISIBLE);
                }
                if (mProgressValueLayout != null && mProgressValueTextView != null) {
                    mProgressValueTextView.setText("");
                    mProgressValueLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    
    /**
     * Appends debug info to the dialog and scrolls to its end.
     */
    public void appendDebugInfo(@NonNull Spannable info) {
        LOGGER.traceMethodCall("info", info);
        mHandler.post(()  -> {
            // Info arriving while the dialog is not showing is lost.
            if (mDialog != null && mDialog.isShowing()) {
                if (mDebugInfoTv != null) {
                    // Appending keeps the spans of the given text and adds to what is already
                    // there.
                    mDebugInfoTv.append(info);
                    if (mDebugInfoSv.getVisibility() == View.GONE) {
                        mDebugInfoSv.setVisibility(View.VISIBLE);
                    }
                    // Scrolls to the bottom so the newest info stays in view.
                    mDebugInfoSv.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * Builder class to create {@link SystemDialog} instances
     */
    public static class Builder {
        /**
         * Unset fields stay zero, null or false: a zero duration means no countdown and null
         * button text hides the button.
         */
        private Context mContext;
        private DialogType mDialogType;
        private DialogLayoutType mDialogLayoutType;
        private int mIconResId;
        private String mTitle;
        private String mSubtitle;
        private String mMessage;
        private String mInfo;
        private boolean mShowProgressBar;
        private boolean mShowTimer;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private View.OnClickListener mOnPositiveButtonClickListener;
        private View.OnClickListener mOnNegativeButtonClickListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private INotifyDialogCallback mNotifyDialogCallback;
        private boolean mIsCancelable;
        private long mDialogDurationMillis;

        /**
         * Context, type and layout type are the only required values; the rest are optional
         * setters.
         */
        public Builder(Context context, DialogType dialogType, DialogLayoutType dialogLayoutType) {
            mContext = context;
            mDialogLayoutType = dialogLayoutType;
            mDialogType = dialogType;
        }

        public Builder setIcon(int iconResId) {
            mIconResId = iconResId;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setInfo(String info) {
            mInfo = info;
            return this;
        }

        public Builder showProgressBar(boolean showProgressBar) {
            mShowProgressBar = showProgressBar;
            return this;
        }

        /**
         * Has effect only together with a positive duration.
         */
        public Builder showTimer(boolean showTimer) {
            mShowTimer = showTimer;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText) {
            mPositiveButtonText = positiveButtonText;
            return this;
        }

        public Builder setPositiveButtonListener(View.OnClickListener listener) {
            mOnPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText) {
            mNegativeButtonText = negativeButtonText;
            return this;
        }

        public Builder setNegativeButtonListener(View.OnClickListener listener) {
            mOnNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setNotifyDialogCallback(INotifyDialogCallback callback) {
            mNotifyDialogCallback = callback;
            return this;
        }

        /**
         * True also shows the close button, which the layout must provide.
         */
        public Builder setCancelable(boolean cancelable) {
            mIsCancelable = cancelable;
            return this;
        }

        /**
         * Any positive value enables the countdown, even below one second, where the strip has no
         * items.
         */
        public Builder setDialogDurationMillis(long dialogDurationMillis) {
            mDialogDurationMillis = dialogDurationMillis;
            return this;
        }
        /**
         * Creates an {@link SystemDialog} from {@link Builder} configuration
         *
         * @return a newly created {@code SystemDialog}
         */
        public SystemDialog build() {
            // Each call creates a new dialog with its own views and analytics; nothing is shown
            // until show is called.
            return new SystemDialog(mContext, mDialogType, mDialogLayoutType, mIconResId, mTitle, mSubtitle,
                    mMessage, mInfo, mShowProgressBar, mShowTimer,
                    mPositiveButtonText, mNegativeButtonText,
                    mOnPositiveButtonClickListener, mOnNegativeButtonClickListener, mOnDismissListener,
                    mNotifyDialogCallback, mIsCancelable, mDialogDurationMillis);
        }
    }
}
