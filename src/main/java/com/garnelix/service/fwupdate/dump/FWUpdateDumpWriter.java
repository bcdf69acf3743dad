/*
 * Records a pending firmware update in the "update-dump-info" configuration property, in the
 * "version:forced" format that FWUpdateDumpReader parses, and can erase it. The text is built once
 * in the constructor, so every writeDumpInfo call on one writer stores the same value.
 */
package com.garnelix.service.fwupdate.dump;

import androidx.annotation.NonNull;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class FWUpdateDumpWriter {

    private static final String TAG = "Logi_FWUPDS_" + FWUpdateDumpWriter.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @NonNull
    private final ServiceConfiguration mServiceConfiguration;

    @NonNull
    private final String mUpdateDumpInfoStr;

    public FWUpdateDumpWriter(@NonNull final ServiceConfiguration serviceConfiguration,
            @NonNull String version, boolean forcedUpdate) {
        LOGGER.traceMethodCall("version", version, "forcedUpdate", forcedUpdate);
        this.mServiceConfiguration = serviceConfiguration;
        FWUpdateDumpInfo dumpInfo = new FWUpdateDumpInfo(version, forcedUpdate);
        // For example, version "2.0" with forcedUpdate false gives "2.0:false".
        this.mUpdateDumpInfoStr = dumpInfo.prepareValueForSystemProperty();
    }

    public void writeDumpInfo() {
        LOGGER.traceMethodCall("dumpInfo", mUpdateDumpInfoStr);
        mServiceConfiguration.setPropertyString("update-dump-info", mUpdateDumpInfoStr);
    }

    public void eraseDumpInfo() {
        LOGGER.traceMethodCall();
        // An empty value is what readDumpInfo treats as no pending update.
        mServiceConfiguration.setPropertyString("update-dump-info", "");
    }
}
