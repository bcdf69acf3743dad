package com.garnelix.service.systemservice;

import android.content.Context;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.garnelix.service.fwupdate.FWUpdateListenerStub;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.fwupdate.utils.FWRecoveryUtil;
import com.garnelix.service.fwupdate.utils.FWTestsUtil;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * This class is responsible for processing firmware disaster and routine checks during system service boot.
 * Disaster check (if possible) is started first; when it finishes, routine check is started.
 * If disaster check is not possible or does not start, routine check is started directly.
 * The combined result is delivered to the check finalizer.
 */
public class SystemFirmwareCheck {
    public static final String TAG = "Logi_SS_" + SystemFirmwareCheck.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Class providing state of finished firmware disaster and routine checks.
     */
    public enum FirmwareCheckResult {
        DISABLED_FOR_BUILD, /**<Any firmware check is not possible for current build configuration.*/
        SERVICE_NOT_AVAILABLE, /**<Firmware service was not available, so it's not possible to process any firmware check.*/

        DISASTER_UNSUCCESSFUL,  /**<Routine Check finished successfully, but Disaster Check was not successful.*/
        ROUTINE_UNSUCCESSFUL,  /**<Disaster Check was successful, but Routine Check was not successful or did not start.*/
        BOTH_CHECKS_SUCCESSFUL,  /**<Both Disaster and Routine Check finished successfully.*/

        BOTH_CHECKS_UNSUCCESSFUL  /**<Neither Disaster nor Routine Check was successful.*/
    }

    /**
     * Selects which finishing states end a listener: disaster states for DISASTER_CHECK, routine
     * states for ROUTINE_CHECK.
     */
    private enum FirmwareCheckType {
        DISASTER_CHECK, ROUTINE_CHECK
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final Consumer<FirmwareCheckResult> mCheckFinalizer;


    public SystemFirmwareCheck(@NonNull Context context, @NonNull Consumer<FirmwareCheckResult> checkFinalizer) {
        this.mContext = context;
        this.mCheckFinalizer = checkFinalizer;
    }

    /**
     * Starts Disaster Check ({@link FWUpdateServiceManager#disasterCheckSystem(boolean)}) and then
     * Routine Check ({@link FWUpdateServiceManager#checkSystem(boolean, boolean)}).
     *
     * If the FWUpdate service is not available or recovery is not possible on the device,
     * the finalizer is notified right away (service unavailability only when startFw is set).
     * The finalizer receives the routine check result only when startFw is set.
     */
    @AnyThread
    public synchronized void checkFw(@NonNull ConcurrentHashMap<SystemServiceType, ServiceKeeper<?>> services,
            boolean startFw) {
        LOGGER.traceMethodCall("startFw", startFw);
        ServiceKeeper<?> service = services.get(SystemServiceType.FWUPD);
        // Checks the keeper, its content and its readiness in order, so the cast below never sees
        // a missing or unready service.
        if (service == null || service.get() == null || !service.get().isReady()) {
            Log.e(TAG, "FWUpdateService is not available, skipp disaster check");
            if (startFw) {
                mCheckFinalizer.accept(FirmwareCheckResult.SERVICE_NOT_AVAILABLE);
            }
            return;
        }

        if (!FWRecoveryUtil.DEFAULT_IMPL.isRecoveryPossibleOnDevice(mContext)) {
            Log.w(TAG, "Recovery is not called on start in current build/hardware version.");
            // Unlike service unavailability, this result reaches the finalizer whether or not
            // startFw is set.
            mCheckFinalizer.accept(FirmwareCheckResult.DISABLED_FOR_BUILD);
            return;
        }

        FWUpdateServiceManager fwUpdateService = (FWUpdateServiceManager) service.get();

        //=== Start Disaster Check
        FWUpdateReturnCode result = startDisasterCheck(fwUpdateService, startFw);

        // OK means the disaster listener now owns the flow and will start the routine check
        // itself; anything else falls back to starting it here with disasterSuccessful false.
        if (result != FWUpdateReturnCode.OK) {
            Log.d(TAG,"Disaster Check did not start, next Routine Check");
            result = startRoutineCheck(fwUpdateService, startFw, false);
            if (result != FWUpdateReturnCode.OK) {
                // With neither check started and startFw set, the finalizer gets
                // BOTH_CHECKS_UNSUCCESSFUL.
                proceedRoutineCheckNotStarted(startFw, false);
            }
        }
    }

    private FWUpdateReturnCode startDisasterCheck(FWUpdateServiceManager fwUpdateService,
                                                  boolean startFw) {
        LOGGER.traceMethodCall();

        // Returning Off without registering a listener makes checkFw go straight to the routine
        // check.
        if (!FWRecoveryUtil.DEFAULT_IMPL.isDisasterCheckPossible()) {
            return FWUpdateReturnCode.Off;
        }

        // The listener is registered before the check is requested, so a finishing state reported
        // right away is not missed.
        final AtomicReference<FWUpdateListenerStub> listener = registerUpdateListener(FirmwareCheckType.DISASTER_CHECK, fwUpdateService, state -> {
            Log.d(TAG, "Disaster Check finished, next Routine Check");
            // DisasterCheckFailed counts as unsuccessful; the routine check still runs afterwards.
            boolean disasterSuccessful = state == FWUpdateGlobalState.DisasterCheckDone;
            FWUpdateReturnCode result = startRoutineCheck(fwUpdateService, startFw, disasterSuccessful);
            if (result != FWUpdateReturnCode.OK) {
                proceedRoutineCheckNotStarted(startFw, disasterSuccessful);
            }
        });

        FWUpdateReturnCode returnCode = fwUpdateService.disasterCheckSystem(false);
        if (returnCode != FWUpdateReturnCode.OK) {
            unregisterUpdateListener(listener, fwUpdateService);
        }
        return returnCode;
    }

    private FWUpdateReturnCode startRoutineCheck(FWUpdateServiceManager fwUpdateService,
                                                 boolean startFw,
                                                 boolean disasterSuccessful) {
        LOGGER.traceMethodCall("startFw", startFw, "disasterSuccessful", disasterSuccessful);

        if (!FWRecoveryUtil.DEFAULT_IMPL.isRoutineCheckPossible()) {
            return FWUpdateReturnCode.Off;
        }

        final AtomicReference<FWUpdateListenerStub> listener = registerUpdateListener(FirmwareCheckType.ROUTINE_CHECK, fwUpdateService, state -> {
            // Without startFw the routine result is only logged and the finalizer is never called
            // from here.
            if (startFw) {
                Log.d(TAG, "Routine Check finished, continue boot");
                mCheckFinalizer.accept(prepareRoutineCheckResult(state, disasterSuccessful));
            } else {
                Log.d(TAG, "Routine Check finished");
            }
        });

        FWUpdateReturnCode returnCode = fwUpdateService.checkSystem(true, false);
        if (returnCode != FWUpdateReturnCode.OK) {
            unregisterUpdateListener(listener, fwUpdateService);
        }
        return returnCode;
    }

    private void proceedRoutineCheckNotStarted(boolean startFw, boolean disasterSuccessful) {
        LOGGER.traceMethodCall("startFw", startFw);
        if (startFw) {
            Log.d(TAG, "Routine Check did not start, continue boot");
            FirmwareCheckResult result = disasterSuccessful ? FirmwareCheckResult.ROUTINE_UNSUCCESSFUL : FirmwareCheckResult.BOTH_CHECKS_UNSUCCESSFUL;
            mCheckFinalizer.accept(result);
        } else {
            Log.d(TAG, "Routine Check did not start");
        }
    }

    /**
     * Maps the two outcomes; RoutineCheckNotPossible counts as unsuccessful. Example: disaster
     * failed and routine done gives DISASTER_UNSUCCESSFUL.
     */
    private static FirmwareCheckResult prepareRoutineCheckResult(FWUpdateGlobalState state, boolean disasterSuccessful) {
        FirmwareCheckResult result;
        if (disasterSuccessful) {
            result = (state == FWUpdateGlobalState.RoutineCheckDone) ?
                    FirmwareCheckResult.BOTH_CHECKS_SUCCESSFUL : FirmwareCheckResult.ROUTINE_UNSUCCESSFUL;
        } else {
            result = (state == FWUpdateGlobalState.RoutineCheckDone) ?
                    FirmwareCheckResult.DISASTER_UNSUCCESSFUL : FirmwareCheckResult.BOTH_CHECKS_UNSUCCESSFUL;
        }

        Log.d(TAG, "Final Result: " + result);
        return result;
    }

    private static AtomicReference<FWUpdateListenerStub> registerUpdateListener(final FirmwareCheckType checkType, final FWUpdateServiceManager fwUpdateService, final Consumer<FWUpdateGlobalState> finishStateHandler) {
        // The holder lets the anonymous listener unregister itself, and getAndSet(null) ensures
        // only one of several concurrent finishing callbacks proceeds.
        final AtomicReference<FWUpdateListenerStub> fwUpdListener = new AtomicReference<>();
        fwUpdListener.set(new FWUpdateListenerStub() {
            // Volatile because the flag is written and read in separate callbacks that may arrive
            // on different threads.
            private volatile boolean mRebootRequired;

            @Override
            public void onStateUpdate(@NonNull FWUpdateFlow flow, @NonNull FWUpdateGlobalState state) {
                Log.d(TAG, "Update state during " + checkType + ": " + flow + "::" + state);

                // RebootRequired does not end the check; it is only remembered until a finishing
                // state arrives.
                if (state == FWUpdateGlobalState.RebootRequired) {
                    mRebootRequired = true;
                    return;
                }

                if (checkType == FirmwareCheckType.DISASTER_CHECK && isDisasterCheckFinished(state) ||
                        checkType == FirmwareCheckType.ROUTINE_CHECK && isRoutineCheckFinished(state)) {

                    // Only the first finishing state is handled
                    FWUpdateListenerStub listener = fwUpdListener.getAndSet(null);
                    if (listener == null) return;

                    fwUpdateService.unregisterListener(listener);
                    // When a reboot was required and reboots are not disabled, the handler is
                    // skipped, so neither the next check nor the finalizer runs.
                    if (mRebootRequired && !FWTestsUtil.isRebootDisabled()) {
                        Log.i(TAG, "Reboot was required during " + checkType + ", do not start services");
                    } else {
                        finishStateHandler.accept(state);
                    }
                }
            }

            private boolean isDisasterCheckFinished(@NonNull final FWUpdateGlobalState state) {
                return state == FWUpdateGlobalState.DisasterCheckDone ||
                        state == FWUpdateGlobalState.DisasterCheckFailed;
            }

            private boolean isRoutineCheckFinished(@NonNull final FWUpdateGlobalState state) {
                return state == FWUpdateGlobalState.RoutineCheckDone ||
                        state == FWUpdateGlobalState.RoutineCheckNotPossible;
            }
        });

        fwUpdateService.registerListener(fwUpdListener.get());
        return fwUpdListener;
    }

    /** Takes out a listener whose check did not start, unless a finishing state already did. */
    private static void unregisterUpdateListener(final AtomicReference<FWUpdateListenerStub> fwUpdListener, final FWUpdateServiceManager fwUpdateService) {
        FWUpdateListenerStub listener = fwUpdListener.getAndSet(null);
        if (listener != null) {
            fwUpdateService.unregisterListener(listener);
        }
    }
}
