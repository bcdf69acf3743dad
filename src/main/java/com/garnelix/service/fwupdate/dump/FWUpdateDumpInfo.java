/*
 * Value pair of a firmware version string and a forced-update flag, written as "version:forced" to
 * a configuration property and parsed back by the dump reader.
 */
package com.garnelix.service.fwupdate.dump;

import androidx.annotation.NonNull;

public class FWUpdateDumpInfo {

    /**
     * The reader accepts exactly two ':'-separated tokens, so a version containing ':' is
     * rejected.
     */
    public static final int FW_UPDATE_DUMP_INFO_TOKENS = 2;

    @NonNull
    private final String mVersion;

    private final boolean mForced;

    public FWUpdateDumpInfo(@NonNull final String version, final boolean forced) {
        this.mVersion = version;
        this.mForced = forced;
    }

    @NonNull
    public String getVersion() {
        return mVersion;
    }

    public boolean isForced() {
        return mForced;
    }

    public String prepareValueForSystemProperty() {
        return mVersion + ":" + mForced;
    }

    @Override
    public String toString() {
        return "FWUpdateDumpInfo{" +
                "mVersion='" + mVersion + '\'' +
                ", mForced=" + mForced +
                '}';
    }
}
