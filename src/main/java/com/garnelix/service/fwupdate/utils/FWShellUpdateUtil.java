/*
 * Runs a firmware or application update from a local image file path and reports each step through
 * the dialog controller. updateWithFile shows the in-progress dialog and fails unless the build is
 * userdebug and the subsystem, path, engine and file are all present. It then sends the request by
 * subsystem to one of three private paths. Each path checks that the engine is available, stops
 * any update the manager is running, and hands the payload to the engine with a listener. That
 * listener turns result codes into progress reports and a completed or failed dialog. STM images
 * are first copied into the images storage, and the copy is deleted once the engine reports
 * success or failure.
 */
package com.garnelix.service.fwupdate.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.FileUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.garnelix.service.fwupdate.FWUpdateDlgController;
import com.garnelix.service.fwupdate.engine.ILogiUpdateEngineListener;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineDecorator;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineResult;
import com.garnelix.service.fwupdate.manager.FWUpdateManager;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.utils.ServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FWShellUpdateUtil {

    private static final String TAG = "Logi_FWUPDS_" + FWShellUpdateUtil.class.getSimpleName();

    private FWShellUpdateUtil() {
        //empty on purpose
    }

    /**
     * Checks run in a fixed order: build type, then inputs, then engine, then file existence. Each
     * failure replaces the dialog with the failed dialog and returns Failed. OK only means the
     * chosen path got the engine to accept the payload, because the final outcome arrives later
     * through the listener.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static FWUpdateReturnCode updateWithFile(@NonNull Context context,
                                                    @NonNull FWUpdateManager updateManager,
                                                    @Nullable LogiUpdateEngineDecorator engine,
                                                    @Nullable FWUpdateSubsystem subsystem,
                                                    @Nullable String imagePath,
                                                    @NonNull FWUpdateDlgController fwUpdateDlgController) {

        // This dialog is shown before any check, so every early return must switch it to the
        // failed dialog, as each branch below does.
        fwUpdateDlgController.showDialog(DialogType.UPDATE_IN_PROGRESS, FWUpdateGlobalState.UpdateStarted);

        // allow shell update only for userdebug build
        if (!Build.IS_USERDEBUG) {
            Log.d(TAG, "updateWithFile: disabled for non userdebug build");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);

            return FWUpdateReturnCode.Failed;
        }

        // Inputs are checked before the engine, so a missing subsystem or path is reported as
        // missing input even when there is also no engine.
        if (subsystem == null || ServiceUtils.isStringEmpty(imagePath)) {
            Log.e(TAG, "updateWithFile: missing input data");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        if (engine == null) {
            Log.e(TAG, "updateWithFile: update engine not found");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);

            return FWUpdateReturnCode.Failed;
        }

        // Only existence is checked here; a path that cannot be read or parsed fails later, inside
        // the chosen update path.
        File requestedImageFile = new File(imagePath);
        if (!requestedImageFile.exists()) {
            Log.e(TAG, "updateWithFile: update image not found");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);

            return FWUpdateReturnCode.Failed;
        }

        // Every subsystem reports this start, including one that the default branch below then
        // rejects as unsupported.
        fwUpdateDlgController.onUpdateWithFileStarted(
                subsystem,
                engine.getVersion(),
                engine.getHwVersion(),
                imagePath);

        // Application archives are parsed to find their package, Android and Audio payloads are
        // applied from the given path, STM images are copied first, and any other subsystem fails.
        switch (subsystem) {
            case Application:
                return updateApplication(context, updateManager, engine, imagePath, fwUpdateDlgController);
            case Android:
            case Audio:
                return update(updateManager, engine, imagePath, fwUpdateDlgController);
            case STM_PT:
            case STM_ZF:
            case STM_HK:
                return updateSTM(updateManager, engine, requestedImageFile, fwUpdateDlgController);
            default:
                Log.e(TAG, "updateWithFile: update for " + subsystem + " is not supported yet");
                fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);

                return FWUpdateReturnCode.Failed;
        }
    }

    /**
     * Applies the payload in place. It returns OK as soon as the engine accepts it, and the
     * listener shows the final dialog afterwards.
     */
    private static FWUpdateReturnCode update(@NonNull FWUpdateManager updateManager,
                                             @NonNull LogiUpdateEngineDecorator engine,
                                             @NonNull String payloadFilePath,
                                             @NonNull FWUpdateDlgController fwUpdateDlgController) {

        // Availability is checked before the running update is stopped, so an unavailable engine
        // leaves the current update untouched.
        if (!engine.isAvailable()) {
            Log.e(TAG, "updateWithFile: update engine not available");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        // stop ongoing update if any
        updateManager.stop();

        // The engine may call this many times. Codes other than Successful, Failed or Canceled
        // only report progress and leave the dialog as it is.
        ILogiUpdateEngineListener listener = result -> {
            // The cast truncates, so a fraction of 0.457 is reported as 45 percent.
            final int result2percents = (int) (100 * result.getValue());

            Log.v(TAG, "updateWithFile: result=" + result + ", progress=" + result2percents + "%");
            fwUpdateDlgController.onUpdateWithFileProgress(engine.getSubsystem(), result, result2percents);
            if (result.getCode() == LogiUpdateEngineResult.ResultCode.Successful) {
                fwUpdateDlgController.showDialog(DialogType.UPDATE_COMPLETED, FWUpdateGlobalState.Completed);
            } else if (result.getCode() == LogiUpdateEngineResult.ResultCode.Failed || result.getCode() == LogiUpdateEngineResult.ResultCode.Canceled) {
                fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            }
        };

        // The listener was created before this call, so a refused payload is reported here and not
        // through the listener.
        if (!engine.applyPayload(payloadFilePath, listener)) {
            Log.e(TAG, "updateWithFile: update does not start");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);

            return FWUpdateReturnCode.Failed;
        }

        return FWUpdateReturnCode.OK;
    }

    /**
     * Installs an application archive through an engine retargeted at the archive's own package
     * name, with no copy made.
     */
    private static FWUpdateReturnCode updateApplication(@NonNull Context context,
                                                        @NonNull FWUpdateManager updateManager,
                                                        @NonNull LogiUpdateEngineDecorator engine,
                                                        @NonNull String payloadFilePath,
                                                        @NonNull FWUpdateDlgController fwUpdateDlgController) {
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which
        // ends the update before any engine is touched.
        PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageArchiveInfo(payloadFilePath, 0);
        if (packageInfo == null) {
            Log.e(TAG, "updateWithFile: cannot find application on device");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        // The availability check below applies to this retargeted clone and not to the engine that
        // was passed in.
        LogiUpdateEngineDecorator updateEngine = LogiUpdateEngineDecorator.cloneForNewDestination(engine, packageInfo.packageName);

        if (!updateEngine.isAvailable()) {
            Log.e(TAG, "updateWithFile: update engine not available");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        // stop ongoing update if any
        updateManager.stop();

        ILogiUpdateEngineListener listener = result -> {
            final int result2percents = (int) (100 * result.getValue());

            Log.v(TAG, "updateWithFile: result=" + result + ", progress=" + result2percents + "%");
            fwUpdateDlgController.onUpdateWithFileProgress(engine.getSubsystem(), result, result2percents);
            if (result.getCode() == LogiUpdateEngineResult.ResultCode.Successful) {
                fwUpdateDlgController.showDialog(DialogType.UPDATE_COMPLETED, FWUpdateGlobalState.Completed);
            } else if (result.getCode() == LogiUpdateEngineResult.ResultCode.Failed || result.getCode() == LogiUpdateEngineResult.ResultCode.Canceled) {
                fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            }
        };

        if (!updateEngine.applyPayload(payloadFilePath, listener)) {
            Log.e(TAG, "updateWithFile: update does not start");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        return FWUpdateReturnCode.OK;
    }

    /**
     * Needs API level Q because it copies through copyFileToImagesStorage. The engine is given the
     * copy, while the original path is used only for the finish report.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static FWUpdateReturnCode updateSTM(@NonNull FWUpdateManager updateManager,
                                                @NonNull LogiUpdateEngineDecorator engine,
                                                @NonNull File payloadFile,
                                                @NonNull FWUpdateDlgController fwUpdateDlgController) {

        // Checked before copying, so an unavailable engine leaves no copy behind in the images
        // storage.
        if (!engine.isAvailable()) {
            Log.e(TAG, "updateWithFile: update engine not available");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        // Copy the given image into the images storage and update from that copy
        File[] copiedImageFile = {copyFileToImagesStorage(payloadFile)};
        // The one-element array lets the listener lambda clear the reference, since a captured
        // local variable must stay effectively final.
        if (copiedImageFile[0] == null) {
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        // stop ongoing update if any
        updateManager.stop();

        ILogiUpdateEngineListener listener = result -> {
            final int result2percents = (int) (100 * result.getValue());

            Log.v(TAG, "updateWithFile: result=" + result + ", progress=" + result2percents + "%");
            fwUpdateDlgController.onUpdateWithFileProgress(engine.getSubsystem(), result, result2percents);
            // After the first final result clears the copy, later callbacks still report progress
            // but return here. This keeps the finish report and the dialog from repeating.
            if (copiedImageFile[0] == null || !copiedImageFile[0].exists()) {
                return;
            }
            // Canceled is not handled in this branch, so only Failed or Successful delete the copy
            // and send the finish report.
            if (result.getCode() == LogiUpdateEngineResult.ResultCode.Failed || result.getCode() == LogiUpdateEngineResult.ResultCode.Successful) {
                // file is not needed anymore
                copiedImageFile[0].delete();
                // Setting the reference to null marks the update as finished for any callback that
                // comes later.
                copiedImageFile[0] = null;
                // The original path is reported because the copy has just been deleted and its
                // name carries the shell_update_ prefix.
                fwUpdateDlgController.onUpdateWithFileFinished(
                        engine.getSubsystem(),
                        engine.getVersion(),
                        engine.getHwVersion(),
                        payloadFile.getAbsolutePath(), // we are interested in the original path passed to the command
                        result.getCode());

                if (result.getCode() == LogiUpdateEngineResult.ResultCode.Successful) {
                    fwUpdateDlgController.showDialog(DialogType.UPDATE_COMPLETED, FWUpdateGlobalState.Completed);
                } else {
                    fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
                }
            }
        };

        // The copy was checked to be non-null above, and the argument is evaluated before the
        // engine can call the listener.
        if (!engine.applyPayload(copiedImageFile[0].getPath(), listener)) {
            Log.e(TAG, "updateWithFile: update does not start");
            fwUpdateDlgController.showDialog(DialogType.UPDATE_FAILED, FWUpdateGlobalState.UpdateFailed);
            return FWUpdateReturnCode.Failed;
        }

        return FWUpdateReturnCode.OK;
    }

    /**
     * Copies the source to shell_update_ followed by its file name in the images storage. A file
     * of the same name is overwritten, and any IOException, including a missing source, returns
     * null. android.os.FileUtils.copy needs API level Q.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Nullable
    private static File copyFileToImagesStorage(File sourceFile) {
        // Copy the given file into the images storage with a "shell_update_" prefix
        final File imageFile = new File(FWImagesStorage.IMAGES_PATH + "/shell_update_" + sourceFile.getName());
        // Both streams are opened with try-with-resources, so each one is closed even when the
        // copy throws.
        try (InputStream in = new FileInputStream(sourceFile.getPath())) {
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                FileUtils.copy(in, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "updateWithFile: cannot copy update file to images store");
            return null;
        }
        return imageFile;
    }
}
