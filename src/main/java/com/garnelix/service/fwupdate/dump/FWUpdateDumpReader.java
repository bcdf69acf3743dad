/*
 * Restores a firmware update that was recorded before the service stopped. The static readDumpInfo
 * parses the stored "version:forced" property into a FWUpdateDumpInfo. A reader built from that
 * info schedules the update on a single-thread executor after a ten-second delay. The property is
 * cleared once the delegate accepts the update. postponeDumpedUpdate and cancelPostponedUpdate
 * share one pending future, so a new schedule replaces the previous one.
 */
package com.garnelix.service.fwupdate.dump;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceDelegate;
import com.garnelix.service.fwupdate.manifest.FWVersion;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FWUpdateDumpReader {

    private static final String TAG = "Logi_FWUPDS_" + FWUpdateDumpReader.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Used both as the start delay and as the idle time after which the executor's only thread
     * ends.
     */
    private static final long DUMPED_UPDATE_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    @NonNull
    private final ServiceConfiguration mServiceConfiguration;

    @NonNull
    private final FWUpdateServiceDelegate mServiceDelegate;

    @NonNull
    private final FWUpdateDumpInfo mUpdateDumpInfo;

    @NonNull
    private final ScheduledExecutorService mPostponedStartExecutor;

    @Nullable
    private ScheduledFuture<?> mPostponedUpdateFuture;

    public FWUpdateDumpReader(@NonNull final FWUpdateServiceDelegate serviceDelegate,
            @NonNull final ServiceConfiguration serviceConfiguration, @NonNull FWUpdateDumpInfo updateDumpInfo) {
        LOGGER.traceMethodCall("updateDumpInfo", updateDumpInfo);
        this.mServiceDelegate = serviceDelegate;
        this.mServiceConfiguration = serviceConfiguration;
        this.mUpdateDumpInfo = updateDumpInfo;
        // One core thread that may time out, so the thread ends ten seconds after the queue
        // empties instead of staying alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(DUMPED_UPDATE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        executor.allowCoreThreadTimeOut(true);
        this.mPostponedStartExecutor = executor;
    }

    public void postponeDumpedUpdate() {
        LOGGER.traceMethodCall();
        cancelPostponedUpdate();
        // Restarts the ten-second countdown; calling this twice within the delay runs the update
        // only once.
        mPostponedUpdateFuture = mPostponedStartExecutor.schedule(
            this::startPostponedUpdate,
            DUMPED_UPDATE_WAIT_MILLIS,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Runs on the executor thread. The stored dump is cleared only when updateTo returns OK, so
     * any other return code leaves it in place for the next readDumpInfo.
     */
    private void startPostponedUpdate() {
        LOGGER.traceMethodCall();
        FWUpdateReturnCode returnCode = mServiceDelegate
            .updateTo(mUpdateDumpInfo.getVersion(), mUpdateDumpInfo.isForced(), false, false);
            Log.d(TAG, "updateTo: " + returnCode);
        if (returnCode == FWUpdateReturnCode.OK) {
            mServiceConfiguration.setPropertyString("update-dump-info", "");
        }
    }

    public void cancelPostponedUpdate() {
        LOGGER.traceMethodCall();
        if (mPostponedUpdateFuture != null) {
            // Passing true interrupts the executor thread if the update call has already started.
            mPostponedUpdateFuture.cancel(true);
            mPostponedUpdateFuture = null;
        }
    }

//region static
    @Nullable
    public static FWUpdateDumpInfo readDumpInfo(ServiceConfiguration serviceConfiguration) {
        // Returns null when the property is missing, empty or malformed. For example "1.2.3:true"
        // yields version "1.2.3" with forced true, while "1.2.3:" splits to a single token because
        // split drops trailing empty strings, and is rejected.
        String updateDumpInfoStr = serviceConfiguration
            .getPropertyString("update-dump-info", null);
        if (ServiceUtils.isStringEmpty(updateDumpInfoStr)) {
            Log.d(TAG, "readDumpInfo: empty");
            return null;
        }
        String[] infoTokens = updateDumpInfoStr.split(":");
        if (infoTokens.length == FWUpdateDumpInfo.FW_UPDATE_DUMP_INFO_TOKENS
                && !ServiceUtils.isStringEmpty(infoTokens[0]) && !ServiceUtils.isStringEmpty(infoTokens[1])
                && FWVersion.parseVersionOrFail(infoTokens[0]) != null
                && ServiceUtils.isStringBoolean(infoTokens[1])) {
            return new FWUpdateDumpInfo(infoTokens[0], Boolean.parseBoolean(infoTokens[1]));
        }
        Log.w(TAG, "readDumpInfo: not correct dump info");
        return null;
    }

//endregion
}
