/*
 * Stores the execution and person-counter modes as strings in ServiceConfiguration, under the
 * device or host key chosen by the current DeviceMode. The paused and mainstream flags live only
 * in memory. A device-mode change copies no values; the next read or write simply uses the other
 * key. When a stored mode cannot be resolved, the getters fall back to ROOM_WATCH and
 * ALWAYS_ENABLED.
 */
package com.garnelix.service.aicvservice;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.service.models.mode.DeviceMode;

import java.util.concurrent.atomic.AtomicBoolean;

public class AicvServiceConfigurationImpl implements AicvServiceConfiguration {
    @NonNull
    private final ServiceConfiguration mConfiguration;

    /**
     * Volatile so that a mode change made on one thread selects the right key for readers on other
     * threads.
     */
    @NonNull
    private volatile DeviceMode mCurrentMode;

    private static final String TAG = "Logi_AICV_" + AicvServiceConfigurationImpl.class.getSimpleName();

    private static final AICVExecutionMode DEFAULT_EXECUTION_MODE = AICVExecutionMode.ROOM_WATCH;
    private static final AICVPersonCounterMode DEFAULT_PERSON_COUNTER_MODE = AICVPersonCounterMode.ALWAYS_ENABLED;

    /**
     * These flags are not persisted and start false for each new instance.
     */
    private final AtomicBoolean mIsMainstreamStarted = new AtomicBoolean(false);
    private final AtomicBoolean mIsPaused = new AtomicBoolean(false);

    /**
     * Package-private, so instances are created from within this package.
     */
    AicvServiceConfigurationImpl(@NonNull ServiceConfiguration configuration,
                                 @NonNull DeviceMode currentMode) {
        mConfiguration = configuration;
        mCurrentMode = currentMode;
    }

    @Override
    public void onDeviceModeChanged(@NonNull final DeviceMode newMode) {
        mCurrentMode = newMode;
    }

    @Nullable
    private AICVExecutionMode getCurrentExecutionMode() {
        // The null default passes a null string to from when the property is missing.
        String executionModeStr = mConfiguration.getPropertyString(getExecutionModePropertyName(), null);
        return AICVExecutionMode.from(executionModeStr);
    }

    @Nullable
    private AICVPersonCounterMode getCurrentPersonCounterMode() {
        String newPersonCounterModeString = mConfiguration.getPropertyString(getPersonCounterModePropertyName(), null);
        return AICVPersonCounterMode.from(newPersonCounterModeString);
    }

    @Override
    public void setExecutionMode(@NonNull final AICVExecutionMode mode) {
        // The enum constant's name is written, for example "ROOM_WATCH" under
        // "device.execution-mode" in DEVICE mode.
        mConfiguration.setPropertyString(getExecutionModePropertyName(), mode.name());
    }

    @Override
    public void setPersonCounterMode(@NonNull final AICVPersonCounterMode mode) {
        mConfiguration.setPropertyString(getPersonCounterModePropertyName(), mode.name());
    }

    @NonNull
    @Override
    public AICVExecutionMode getCurrentExecutionModeOrDefault() {
        AICVExecutionMode result = getCurrentExecutionMode();
        // A null result means there is no usable stored value for the current mode's key.
        if (result != null) {
            return result;
        }
        // The mode is logged because the fallback applies separately to the device and host keys.
        Log.i(TAG, "using default execution mode for " + mCurrentMode + " mode");
        return DEFAULT_EXECUTION_MODE;
    }

    @NonNull
    @Override
    public AICVPersonCounterMode getCurrentPersonCounterModeOrDefault() {
        AICVPersonCounterMode result = getCurrentPersonCounterMode();
        if (result != null) {
            return result;
        }
        Log.i(TAG, "using default person counter mode for " + mCurrentMode + " mode");
        return DEFAULT_PERSON_COUNTER_MODE;
    }

    private String getExecutionModePropertyName() {
        // Any mode other than DEVICE uses the host keys, so DEVICE maps to "device.execution-mode"
        // and every other mode maps to "host.execution-mode".
        return mCurrentMode.equals(DeviceMode.DEVICE)
                ? AICVServiceProperties.PROP_DEVICE_EXECUTION_MODE
                : AICVServiceProperties.PROP_HOST_EXECUTION_MODE;
    }

    private String getPersonCounterModePropertyName() {
        return mCurrentMode.equals(DeviceMode.DEVICE)
                ? AICVServiceProperties.PROP_DEVICE_PERSON_COUNTER_MODE
                : AICVServiceProperties.PROP_HOST_PERSON_COUNTER_MODE;
    }

    @Override
    public boolean isMainstreamStarted() {
        return mIsMainstreamStarted.get();
    }

    @Override
    public void setMainstreamStarted(boolean started) {
        // This is only a stored flag; it does not notify the pause controller.
        mIsMainstreamStarted.set(started);
    }

    @Override
    public boolean isPaused() {
        return mIsPaused.get();
    }

    @Override
    public void setPaused(boolean paused) {
        mIsPaused.set(paused);
    }
}
