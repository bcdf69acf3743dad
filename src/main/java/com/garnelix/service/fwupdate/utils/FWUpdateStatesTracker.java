/*
 * Records the sequence of global update states as colon-separated strings in the service
 * configuration: one persistent combined list, plus a temporary list for the disaster or routine
 * recovery checking flow. An appended state is skipped when it equals the list's last state. When
 * a list grows past 91 characters, its middle is replaced by "...", keeping the first state and as
 * many of the newest states as fit. All methods are static and share one configuration reference.
 */
package com.garnelix.service.fwupdate.utils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.utils.ServiceUtils;

/**
 * This class tracks the current states of Routine Recovery and Disaster Recovery.
 */
public final class FWUpdateStatesTracker {
    /**
     * Marks where older states were dropped after the first state.
     */
    private static final String SHRINKING_DOTS = "...";
    /**
     * Defaults to the service-wide configuration and is used by every static method.
     */
    private static ServiceConfiguration sServiceConfiguration = FWUpdateServiceManager.FW_SERVICE_CONFIG;

    /**
     * Constructor of FWUpdateStatesTracker.
     * @param serviceConfiguration ServiceConfiguration.
     */
    @VisibleForTesting
    public FWUpdateStatesTracker(ServiceConfiguration serviceConfiguration) {
        // Overwrites the static reference, so every later static call uses this configuration.
        sServiceConfiguration = serviceConfiguration;
    }

    /**
     * Clear all current states.
     */
    public static void clearCurrentStates() {
        // Only the persistent combined list is cleared; the temporary flow lists keep their
        // contents.
        sServiceConfiguration.setPropertyString("current-global-state", "");
    }

    /**
     * Append a current state.
     * @param updateFlow Update flow.
     * @param state Global state.
     */
    public static void appendCurrentState(@NonNull FWUpdateFlow updateFlow,
            @NonNull FWUpdateGlobalState state) {
        // Every state goes into the persistent combined list, whatever the flow; only the two
        // checking flows also get a temporary list.
        appendState("current-global-state", state, false);
        if (updateFlow == FWUpdateFlow.DisasterRecoveryChecking) {
            appendDisasterState(state);
        } else if (updateFlow == FWUpdateFlow.RoutineRecoveryChecking) {
            appendRoutineState(state);
        }
    }

    private static void appendDisasterState(@NonNull FWUpdateGlobalState state) {
        if (state == FWUpdateGlobalState.DisasterCheck) {
            // DisasterCheck starts a new disaster sequence, so the previous one is wiped before it
            // is appended.
            sServiceConfiguration.setPropertyStringTemp("disaster-update-states", "");
        }

        appendState("disaster-update-states", state, true);
    }

    private static void appendRoutineState(@NonNull FWUpdateGlobalState state) {
        if (state == FWUpdateGlobalState.RoutineCheck) {
            // RoutineCheck likewise resets the routine list before being appended.
            sServiceConfiguration.setPropertyStringTemp("routine-update-states", "");
        }

        appendState("routine-update-states", state, true);
    }

    private static void appendState(@NonNull String property, @NonNull FWUpdateGlobalState state,
            boolean isTemporaryProperty) {
        final String curStatesStr = isTemporaryProperty
                ? sServiceConfiguration.getPropertyStringTemp(property)
                : sServiceConfiguration.getPropertyString(property, "");
        if (!ServiceUtils.isStringEmpty(curStatesStr)) {
            final String[] curGlobalStates = curStatesStr.split(":");
            // Only the last element is compared, so a state that recurs after a different one is
            // still recorded.
            if (state.name().equals(curGlobalStates[curGlobalStates.length - 1])) {
                return; // avoid consecutive duplicates of the same global state
            }
        }

        StringBuilder flowStatesBuilder = new StringBuilder();
        if (!ServiceUtils.isStringEmpty(curStatesStr)) {
            flowStatesBuilder.append(curStatesStr).append(":");
        }
        flowStatesBuilder.append(state);

        String newStates = removeSecondStateIfMaximumReached(flowStatesBuilder.toString());
        if (isTemporaryProperty) {
            sServiceConfiguration.setPropertyStringTemp(property, newStates);
        } else {
            sServiceConfiguration.setPropertyString(property, newStates);
        }
    }

    /**
     * This is to prevent the generated string from exceeding the max length of a property value.
     * Max size: 91.
     * Format: DR:DisasterRecovery:ChecksumVerificationCompleted:ReadyForInstallation:InstallingAudio:InstallationSuccess
     * Example: DR:...:FailedChecksumNotMatch
     */
    private static String removeSecondStateIfMaximumReached(String value) {
        if (value.length() <= 91) {
            return value;
        }

        final String[] states = value.split(":");
        // Example: with first state "DR", the tail may use 91 - 1 - 3 - 2 = 85 characters, so the
        // result is at most 91.
        final int tailStatesAllowedLength = 91
                - ":".length() - SHRINKING_DOTS.length() - states[0].length();
        StringBuilder tailStatesBuilder = new StringBuilder();
        int tailStatesLength = 0;
        for (int i = states.length - 1; i > 0; i--) {
            // A "..." left by an earlier shortening is skipped, so repeated shortening keeps a
            // single marker.
            if (states[i].equals(SHRINKING_DOTS)) {
                continue;
            }

            int nextTailStateLength = ":".length() + states[i].length();
            if (tailStatesLength + nextTailStateLength > tailStatesAllowedLength) {
                // Stops at the first state that does not fit, even if an older one is shorter, so
                // the kept tail stays contiguous with the newest state.
                break;
            }

            tailStatesBuilder.insert(0, ":" + states[i]);
            tailStatesLength += nextTailStateLength;
        }

        return String.valueOf(states[0]) + ":"
                + SHRINKING_DOTS + tailStatesBuilder;
    }
}
