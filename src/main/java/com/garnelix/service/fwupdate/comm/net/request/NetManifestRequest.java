/*
 * Manifest request for the firmware manifest endpoint, with the host filled into the %s of
 * URL_FORMAT.
 */
package com.garnelix.service.fwupdate.comm.net.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.ProductType;

public class NetManifestRequest extends NetBaseManifestRequest {
    private static final String URL_FORMAT = "https://%s/api/firmware/manifest";

    public NetManifestRequest(@NonNull final ProductType productType,
                              @Nullable final String ver,
                              @Nullable final String hwVer) {
        super(productType, ver, hwVer);
    }

    @Override
    public boolean isValid() {
        // Both the firmware version and the hardware version must be non-empty; a request missing
        // either one is invalid.
        return !TextUtils.isEmpty(mVer) && !TextUtils.isEmpty(mHwVer);
    }

    @Override
    public String getUrlFormat() {
        return URL_FORMAT;
    }
}
