/*
 * Decides whether firmware recovery may run on this device, and whether the disaster check and the
 * routine check may run. The nested static helpers do the work, and DEFAULT_IMPL forwards each
 * interface call to them, so callers can pass another FWRecoveryUtil instead. The helpers read
 * device-type flags, developer mode and service configuration properties and counters. They only
 * read the attempt counters here and never change them.
 */
package com.garnelix.service.fwupdate.utils;

import android.content.Context;
import android.util.Log;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;

public interface FWRecoveryUtil {

    boolean isRecoveryPossibleOnDevice(Context context);

    boolean isDisasterCheckPossible();

    boolean isRoutineCheckPossible();

    final class DefaultImpl {

        private static final String TAG = "Logi_FWUPDS_" + FWRecoveryUtil.class.getSimpleName();
        /**
         * Shared by both checks: a counter of 0, 1 or 2 passes, and 3 or more blocks the check.
         */
        private static final int RECOVER_ATTEMPTS_LIMIT = 3;

        private DefaultImpl() {
            //empty on purpose
        }

        public static boolean isRecoveryPossibleOnDevice(Context context) {
            // Recovery is allowed only when none of these development, evaluation or engineering
            // conditions holds; any single one disables it.
            boolean isRecoveryPossible = !ServiceConfiguration.isQcEVB() &&
                                         !ServiceConfiguration.isNxpDevKit() &&
                                         !ServiceConfiguration.isQcEVT() &&
                                         !ServiceConfiguration.isDeveloperMode(context) &&
                                         !ServiceConfiguration.isEngVersion();
            Log.d(TAG, "isRecoveryPossibleOnDevice: " + isRecoveryPossible);
            return isRecoveryPossible;
        }

        public static boolean isDisasterCheckPossible() {
            // The disable property is checked before the counter, so a disabled check returns
            // false whatever the attempt count is.
            boolean isDisasterRecoveryDisabled = FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyBoolean("disaster-recovery-disabled");
            if (isDisasterRecoveryDisabled) {
                Log.d(TAG, "Disaster Check disabled");
                return false;
            }

            // This counter has its own key, separate from the routine-check counter, so the two
            // checks use up separate budgets of attempts against the same limit.
            int attempts = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("disaster-recovery-attempts");
            if (attempts >= RECOVER_ATTEMPTS_LIMIT) {
                Log.d(TAG, "Disaster Check Recover attempts limit has been exceeded");
                return false;
            }
            Log.d(TAG, "Disaster Check possible");
            return true;
        }

        public static boolean isRoutineCheckPossible() {
            boolean isRoutineCheckRecoverDisabled = FWUpdateServiceManager.FW_SERVICE_CONFIG.getPropertyBoolean("routine-check-recover-disabled");
            if (isRoutineCheckRecoverDisabled) {
                Log.d(TAG, "Routine Check Recover disabled");
                return false;
            }

            int attempts = FWUpdateServiceManager.FW_SERVICE_CONFIG.getCounter("routine-check-recover-attempts");
            if (attempts >= RECOVER_ATTEMPTS_LIMIT) {
                Log.d(TAG, "Routine Check Recover attempts limit has been exceeded");
                return false;
            }
            Log.d(TAG, "Routine Check possible");
            return true;
        }

    }

    /**
     * Stateless instance with no logic of its own; it forwards each call to the matching
     * DefaultImpl helper.
     */
    FWRecoveryUtil DEFAULT_IMPL = new FWRecoveryUtil() {
        @Override
        public boolean isRecoveryPossibleOnDevice(Context context) {
            return DefaultImpl.isRecoveryPossibleOnDevice(context);
        }

        @Override
        public boolean isDisasterCheckPossible() {
            return DefaultImpl.isDisasterCheckPossible();
        }

        @Override
        public boolean isRoutineCheckPossible() {
            return DefaultImpl.isRoutineCheckPossible();
        }
    };
}
