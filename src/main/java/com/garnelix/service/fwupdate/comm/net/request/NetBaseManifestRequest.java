/*
 * Builds the JSON body for firmware manifest requests from the product type, firmware version and
 * hardware version that each request holds, while subclasses supply the endpoint URL format and
 * their own validity rule. getBodyPayload gathers the fields into a map, adding the OTA channel
 * first through applyOtaChannel. It then turns the map into a JSONObject and tries to attach the
 * device certificate chain. toString reports the three request fields.
 */
package com.garnelix.service.fwupdate.comm.net.request;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.comm.ProductType;
import com.garnelix.service.fwupdate.comm.net.NetOTAUtil;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.vc.deviceattestation.DeviceAttestation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class NetBaseManifestRequest {
    private static final String TAG = "Logi_FWUPDS_" + NetBaseManifestRequest.class.getSimpleName();

    /**
     * Set once in the constructor; the constant name is lowercased for the "product" field, so a
     * constant ABC is sent as "abc".
     */
    @NonNull
    protected final ProductType mProductType;
    @Nullable
    protected final String mVer;
    @Nullable
    protected final String mHwVer;

    public NetBaseManifestRequest(@NonNull final ProductType productType,
                                  @Nullable final String ver,
                                  @Nullable final String hwVer) {
        mProductType = productType;
        mVer = ver;
        mHwVer = hwVer;
    }

    /**
     * Each subclass decides which of mVer and mHwVer must be non-empty.
     */
    abstract public boolean isValid();

    /**
     * The subclasses return an https URL with a single %s placeholder for the host.
     */
    abstract public String getUrlFormat();

    public String getBodyPayload(@NonNull final ServiceConfiguration serviceConfiguration,
                                 final String deviceSerialNumber,
                                 final DeviceAttestation deviceAttestation,
                                 @Nullable final String optionalOtaChannel) {
        final Map<String, Object> params = new HashMap<>();
        applyOtaChannel(optionalOtaChannel, serviceConfiguration, params);
        params.put("serial", deviceSerialNumber);
        params.put("product", mProductType.name().toLowerCase());
        // An empty version or hardware string is stored as null rather than "", so the body never
        // carries an empty string for them.
        params.put("version", ServiceUtils.isStringEmpty(mVer) ? null : mVer);
        params.put("buildType", NetOTAUtil.getBuildType(serviceConfiguration));
        params.put("hw", ServiceUtils.isStringEmpty(mHwVer) ? null : mHwVer);
        params.put("osVersion", Build.VERSION.INCREMENTAL);
        params.put("fused", ServiceConfiguration.isSecurityFused());
        params.put("signingKey", NetOTAUtil.getSigningKey());

        final JSONObject body = new JSONObject(params);
        // A failure to read the certificate chain is only logged; the body is still returned, just
        // without the certificateChain key.
        try {
            String[] chain = deviceAttestation.getBase64DerEncodedCertificates();
            body.put("certificateChain", new JSONArray(chain));
        } catch (Exception e) {
            Log.e(TAG, "Cannot get certificate chain", e);
        }

        return body.toString();
    }

    /**
     * Uses the OTA channel given with the request if there is one,
     * otherwise the channel read from the configuration.
     *
     * @param optionalOtaChannel OTA channel provided with the manifest request.
     * @param serviceConfiguration {@link ServiceConfiguration}
     * @param body where the channel will be set (if found)
     */
    private void applyOtaChannel(@Nullable final String optionalOtaChannel, ServiceConfiguration serviceConfiguration, final Map<String, Object> body) {
        // The request's own channel wins over the configured one: "beta" given with the request is
        // used even if the configuration holds "stable", while an empty one falls back to
        // "stable". When both are empty, no channel key is added at all.
        String otaChannel = !ServiceUtils.isStringEmpty(optionalOtaChannel) ? optionalOtaChannel : NetOTAUtil.getConfiguredOtaChannel(serviceConfiguration);
        if (!ServiceUtils.isStringEmpty(otaChannel)) {
            body.put("channel", otaChannel);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "ManifestRequest{" +
                "productType=" + mProductType +
                ", ver='" + mVer + '\'' +
                ", hwVer='" + mHwVer + '\'' +
                '}';
    }
}
