/*
 * Turns PTZF service happenings into analytics events sent through the given AnalyticsManager.
 * Range results, out-of-range positions, diagnostic changes and failures, and HAL manager
 * reconnects each become one event built from a PtzfEventType and PtzfEventParam keys. Motions
 * work differently: each one increments a per-input counter in the service configuration, and
 * every twentieth motion sends a single event carrying all the per-input counters. Diagnostic info
 * is deduplicated by error code, using static last-seen values shared by every instance of the
 * class.
 */
package com.garnelix.service.ptzfservice.analytics;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.ptzfservice.PtzfServiceProperties;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PtzfAnalyticsManager {
    private static final String TAG = "Logi_PTZFS_" + PtzfAnalyticsManager.class.getSimpleName();

    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    @NonNull
    private final ServiceConfiguration mServiceConfiguration;

    /**
     * Motions since the last batch report, between 0 and 19 between calls. It only paces
     * reporting; the counts that get reported live in the service configuration.
     */
    private int mTotalMotionCnt = 0;

    /**
     * Last error code reported for PT and ZF diagnostics. These fields are static, so they are
     * shared across all instances. Because they start at 0, a first report whose error code is 0
     * sends nothing.
     */
    private static final AtomicInteger mHalManagerPtDiagnosticInfo = new AtomicInteger(0);
    private static final AtomicInteger mHalManagerZfDiagnosticInfo = new AtomicInteger(0);

    /**
     * Fixed, read-only mapping. Any input missing from it is rejected by onMotionHappened and
     * skipped by sendMotionHappenedEvent.
     */
    private static final Map<PtzfInput, String> mPtzfInputToMotionCounterNameMap =
            createPtzfInputToMotionCounterNameMap();

    private static Map<PtzfInput, String> createPtzfInputToMotionCounterNameMap() {
        Map<PtzfInput, String> result = new HashMap<>();

        result.put(PtzfInput.AICV, PtzfServiceProperties.PROP_AICV_MOTION_COUNTER);
        result.put(PtzfInput.Remote, PtzfServiceProperties.PROP_REMOTE_MOTION_COUNTER);
        result.put(PtzfInput.UVC, PtzfServiceProperties.PROP_UVC_MOTION_COUNTER);
        result.put(PtzfInput.BLueshell, PtzfServiceProperties.PROP_BLUESHELL_MOTION_COUNTER);
        result.put(PtzfInput.UI, PtzfServiceProperties.PROP_UI_MOTION_COUNTER);
        result.put(PtzfInput.Internal, PtzfServiceProperties.PROP_INTERNAL_MOTION_COUNTER);

        return Collections.unmodifiableMap(result);
    }

    /**
     * The configuration is taken once here from PtzfServiceManager's static getter and is used for
     * every later counter read and write.
     */
    public PtzfAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
        mServiceConfiguration = PtzfServiceManager.getServiceConfiguration();
    }

    public void onRangeObtained(
            @NonNull PtzfType ptzfType,
            PtzfRange range) {
        // The range goes out as its toString() text, next to the type's enum name.
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.PTZF_RANGE_OBTAINED)
                .addParam(PtzfEventParam.PTZF_TYPE, ptzfType.name())
                .addParam(PtzfEventParam.RANGE, range.toString())
                .build()
        );
    }

    public void onRangeObtainFailed(@NonNull PtzfType ptzfType) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.PTZF_RANGE_OBTAIN_FAILED)
                .addParam(PtzfEventParam.PTZF_TYPE, ptzfType.name())
                .build()
        );
    }

    public void onMotionHappened(@NonNull PtzfInput ptzfInput) {
        // Unmapped inputs are logged and dropped before anything changes, so they neither count
        // toward the batch of 20 nor bump a stored counter.
        String propMotionCounter = mPtzfInputToMotionCounterNameMap.get(ptzfInput);
        if (propMotionCounter == null) {
            Log.e(TAG, "Incorrect ptzfInput value: " + ptzfInput.name());
            return;
        }

        mTotalMotionCnt++;

        mServiceConfiguration.incrementCounter(propMotionCounter);

        // Report the accumulated counters every 20 motions
        if (mTotalMotionCnt % 20 == 0) {
            // The increment above runs first, so the report includes this motion. After 19 motions
            // the count is 19 and nothing is sent. The 20th makes it 20, and 20 % 20 == 0 triggers
            // the event.
            sendMotionHappenedEvent();
            // Only the batch count resets here; the per-input counters in the configuration are
            // left alone, so each report carries running totals.
            mTotalMotionCnt = 0; //Reset total motion count
        }
    }

    public void onIncorrectValueObtained(
            @NonNull PtzfType ptzfType,
            int position,
            int minPosition,
            int maxPosition) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.PTZF_INCORRECT_VALUE_OBTAINED)
                .addParam(PtzfEventParam.PTZF_TYPE, ptzfType.name())
                .addParam(PtzfEventParam.POSITION, position)
                .addParam(PtzfEventParam.MIN_POSITION, minPosition)
                .addParam(PtzfEventParam.MAX_POSITION, maxPosition)
                .build()
        );
    }

    public void onPtDiagnosticInfoChanged(
            int errorCode,
            int autoRecoveryCount,
            int crushFlag,
            int i2cErrorCount) {
        // Only a change of error code sends an event; new recovery, crush or I2C values with the
        // same code are dropped. Example: codes 0, 5, 5, 7 send events for 5 and 7 only.
        if (errorCode == mHalManagerPtDiagnosticInfo.get()) {
            return;
        }
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.PT_DIAGNOSTIC_INFO_CHANGED)
                .addParam(PtzfEventParam.ERROR_CODE, errorCode)
                .addParam(PtzfEventParam.AUTO_RECOVERY_COUNT, autoRecoveryCount)
                .addParam(PtzfEventParam.CRUSH_FLAG, crushFlag)
                .addParam(PtzfEventParam.I2C_ERROR_COUNT, i2cErrorCount)
                .build()
        );

        // Stored after sending, so it becomes the value the next call compares against.
        mHalManagerPtDiagnosticInfo.set(errorCode);
    }

    public void onPtDiagnosticFailed() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.PT_DIAGNOSTIC_FAILED).build());
    }

    public void onZfDiagnosticInfoChanged(
            int errorCode,
            int autoRecoveryCount,
            int crushFlag,
            int i2cErrorCount) {
        // Same deduplication using ZF's own stored code, so PT and ZF changes never suppress each
        // other.
        if (errorCode == mHalManagerZfDiagnosticInfo.get()) {
            return;
        }
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.ZF_DIAGNOSTIC_INFO_CHANGED)
                .addParam(PtzfEventParam.ERROR_CODE, errorCode)
                .addParam(PtzfEventParam.AUTO_RECOVERY_COUNT, autoRecoveryCount)
                .addParam(PtzfEventParam.CRUSH_FLAG, crushFlag)
                .addParam(PtzfEventParam.I2C_ERROR_COUNT, i2cErrorCount)
                .build()
        );

        mHalManagerZfDiagnosticInfo.set(errorCode);
    }

    public void onZfDiagnosticFailed() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.ZF_DIAGNOSTIC_FAILED).build());
    }

    public void onHalManagerReconnected() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.PTZF_HAL_MANAGER_RECONNECTED).build());
    }

    /**
     * Called from onMotionHappened but also public. It maps each mapped input's enum name to its
     * current stored counter, logging and skipping inputs without a key. A direct call leaves the
     * batch count untouched.
     */
    public void sendMotionHappenedEvent() {
        Map<String, Integer> motionCountersMap = new HashMap<>();
        for (PtzfInput ptzfInput : PtzfInput.values()) {
            String propMotionCounter = mPtzfInputToMotionCounterNameMap.get(ptzfInput);
            if (propMotionCounter == null) {
                Log.e(TAG, "Incorrect ptzfInput value: " + ptzfInput.name());
                continue;
            }
            motionCountersMap.put(ptzfInput.name(), mServiceConfiguration.getCounter(propMotionCounter));
        }
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(PtzfEventType.PTZF_MOTION_HAPPENED)
                .addParam(PtzfEventParam.MOTION_COUNTERS, motionCountersMap)
                .build()
        );
    }

}
