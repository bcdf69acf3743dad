/*
 * Turns system-service lifecycle and fault notifications into analytics events. Each public method
 * builds one AnalyticsEvent from a SystemServiceEventType, attaches SystemServiceEventParam values
 * taken from its arguments, and hands the event to the injected AnalyticsManager. The class keeps
 * no state beyond that manager, so calls can come in any order. Each call results in exactly one
 * sendMessage.
 */
package com.garnelix.service.systemservice.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

public class SystemServiceAnalyticsManager {

    /**
     * Receives every event built here; it is set once by the constructor and never replaced.
     */
    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    public SystemServiceAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    public void onSystemServiceCreated() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.SYSTEM_SERVICE_CREATED).build());
    }

    public void onSystemServiceDestroyed() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.SYSTEM_SERVICE_DESTROYED).build());
    }
    /**
     * Both names are nullable and are passed to addParam unchanged; waitTime is recorded under the
     * timeout key without unit conversion.
     */
    public void onSystemServiceFreeze(@Nullable String freezeMethod, @Nullable String freezeServiceName, int waitTime) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.SYSTEM_FREEZE)
                .addParam(SystemServiceEventParam.FREEZE_METHOD_NAME, freezeMethod)
                .addParam(SystemServiceEventParam.FREEZE_SERVICE_NAME, freezeServiceName)
                .addParam(SystemServiceEventParam.FREEZE_TIMEOUT, waitTime)
                .build());
    }

    /**
     * All three phase events use TIME_PARAM, so a consumer can tell them apart only by event type;
     * timeMsec is sent as given.
     */
    public void onServicesInitialized(long timeMsec) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.INIT_ALL_SERVICES)
                .addParam(SystemServiceEventParam.TIME_PARAM, timeMsec).build());
    }

    public void onServicesStarted(long timeMsec) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.START_ALL_SERVICES)
                .addParam(SystemServiceEventParam.TIME_PARAM, timeMsec).build());
    }

    public void onServicesReady(long timeMsec) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.ALL_SERVICES_READY)
                .addParam(SystemServiceEventParam.TIME_PARAM, timeMsec).build());
    }

    /**
     * The reason is sent as its enum constant name, so renaming a RebootReason constant changes
     * the reported value.
     */
    public void onRebootRequired(@NonNull RebootReason rebootReason, boolean isFullReboot, long postponeMills) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.REBOOT_REQUIRED)
                .addParam(SystemServiceEventParam.REBOOT_REASON, rebootReason.name())
                .addParam(SystemServiceEventParam.IS_FULL_REBOOT, isFullReboot)
                .addParam(SystemServiceEventParam.POSTPONE_MILLS, postponeMills).build());
    }

    /**
     * numOfTries is stored under the CRASH_COUNT key, the same key onServiceDisconnected uses.
     */
    public void onSystemServiceCrashed(int numOfTries) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.SYSTEM_SERVICE_CRASHED)
                .addParam(SystemServiceEventParam.CRASH_COUNT, numOfTries).build());
    }

    public void onServiceConnected(@NonNull SystemServiceType serviceType) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.SERVICE_CONNECTED)
                .addParam(SystemServiceEventParam.SERVICE_TYPE, serviceType.name())
                .build());
    }

    /**
     * The service type is reported by its enum name, as in onServiceConnected, and the retry count
     * goes under CRASH_COUNT.
     */
    public void onServiceDisconnected(@NonNull SystemServiceType serviceType,  int numOfTries) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SystemServiceEventType.SERVICE_DISCONNECTED)
                .addParam(SystemServiceEventParam.SERVICE_TYPE, serviceType.name())
                .addParam(SystemServiceEventParam.CRASH_COUNT, numOfTries).build());
    }
}
