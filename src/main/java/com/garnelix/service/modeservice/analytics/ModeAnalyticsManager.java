/*
 * Turns mode lifecycle callbacks into analytics events sent through the injected AnalyticsManager.
 * It keeps two pieces of state: the last reported mode and the elapsed-realtime stamp of the last
 * switch. With these, each MODE_CHANGED event can report the mode being left and how long it
 * lasted. onModeStarted resets that state and is expected before the first onModeChanged; without
 * it, the first duration is measured from construction and the previous mode reads AUTO. The other
 * callbacks send one-parameter events and leave the state alone.
 */
package com.garnelix.service.modeservice.analytics;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.concurrent.TimeUnit;

public class ModeAnalyticsManager {

    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    /**
     * Fetched once, at construction, from ModeServiceManager's static accessor; the switch counter
     * and the "forced" property are both read through it.
     */
    @NonNull
    private final ServiceConfiguration mServiceConfiguration = ModeServiceManager.getServiceConfiguration();

    /**
     * Defaults to AUTO, so a change reported before onModeStarted still names a previous mode.
     */
    private DeviceMode mPrevMode = DeviceMode.AUTO;

    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes cannot
     * skew durations.
     */
    private long mModeSwitchTimeStamp = SystemClock.elapsedRealtime();

    public ModeAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    public void onModeChanged(@NonNull DeviceMode mode) {
        final long currentModeTimestamp = SystemClock.elapsedRealtime();
        // Example: last switch at 10,000 ms and now 75,500 ms gives 65,500 ms, which toSeconds
        // later truncates to 65.
        final long previousModeDuration = currentModeTimestamp - mModeSwitchTimeStamp;

        // Stored before sending, so the next change is measured from this switch.
        mModeSwitchTimeStamp = currentModeTimestamp;

        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(ModeEventType.MODE_CHANGED)
                .addParam(ModeEventParam.CURRENT_MODE, mode.name())
                .addParam(ModeEventParam.CURRENT_SWITCH_COUNTER, mServiceConfiguration.getCounter("switch"))
                .addParam(ModeEventParam.PREVIOUS_MODE, mPrevMode.name())
                .addParam(ModeEventParam.PREVIOUS_MODE_DURATION_SEC, TimeUnit.MILLISECONDS.toSeconds(previousModeDuration))
                .build());

        // Updated only after the event is built, so PREVIOUS_MODE above still names the mode being
        // left.
        mPrevMode = mode;
    }

    public void onModeSwitchBlocked(@NonNull String reason) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(ModeEventType.MODE_SWITCH_BLOCKED)
                .addParam(ModeEventParam.REASON, reason)
                .build());
    }

    public void onForcedMode(@NonNull DeviceMode mode) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(ModeEventType.FORCED_MODE_CHANGED)
                .addParam(ModeEventParam.FORCED_MODE, mode.name())
                .build());
    }

    public void onUsbCConnected(boolean connected) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(ModeEventType.USB_TYPE_C_CONNECTED)
                .addParam(ModeEventParam.CONNECTED, connected)
                .build());
    }

    /**
     * Resets the duration clock and previous mode without sending MODE_CHANGED; FORCED_MODE
     * carries the "forced" property, or an empty string when it is unset.
     */
    public void onModeStarted(DeviceMode mode) {
        mModeSwitchTimeStamp = SystemClock.elapsedRealtime();
        mPrevMode = mode;
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(ModeEventType.MODE_STARTED)
                .addParam(ModeEventParam.CURRENT_MODE, mode.name())
                .addParam(ModeEventParam.FORCED_MODE, mServiceConfiguration.getPropertyString("forced", ""))
                .build());
    }
}
