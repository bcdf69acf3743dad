/*
 * Fetches firmware update manifests and images from the OTA server. For a manifest, the caller's
 * thread checks the request and the host. A single worker thread then builds the JSON body with a
 * device attestation, and the POST goes onto a Volley queue whose response or error
 * NetManifestResponse turns into a result. Image downloads go to NetImagesTransport, which shares
 * the same worker executor. init() creates the executor and queue lazily; cancel() stops the
 * listeners, the transport and queued requests, then shuts the executor down so the next request
 * starts a fresh one.
 */
package com.garnelix.service.fwupdate.comm.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalytics;
import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.comm.ProductType;
import com.garnelix.service.fwupdate.comm.net.request.NetBaseManifestRequest;
import com.garnelix.service.fwupdate.comm.net.request.NetImagesRequest;
import com.garnelix.service.fwupdate.comm.net.request.NetManifestRequest;
import com.garnelix.service.fwupdate.comm.net.request.NetNextManifestRequest;
import com.garnelix.service.fwupdate.comm.net.response.NetManifestResponse;
import com.garnelix.service.fwupdate.manager.FWDownloadTask;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.ConnectivityUtils;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.vc.deviceattestation.DeviceAttestation;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Communicator that talks to the OTA server: manifests are POSTed JSON requests sent through
 * Volley, images are downloaded by {@link NetImagesTransport}.
 */
public class NetOTACommunicator implements IOTACommunicator {

    private static final String TAG = "Logi_FWUPDS_" + NetOTACommunicator.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * %s is filled in with the server host, the same host as the manifest endpoints.
     */
    private static final String ATTESTATION_CHALLENGE_URL_FORMAT = "https://%s/api/attestation/challenge";
    /**
     * Carries the configured API key; when no key is configured it is sent as the empty string,
     * the default getConfiguredApiKey returns.
     */
    private static final String HEADER_API_KEY = "X-API-KEY";
    private static final String BODY_CONTENT_TYPE = "application/json; charset=utf-8";

    private final Context mContext;
    private final ServiceConfiguration mServiceConfiguration;
    /**
     * Null when the system has no connectivity service; then no connection is ever reported
     * available.
     */
    @Nullable
    private final ConnectivityManager mConnectivityManager;
    @NonNull
    private final FWUpdateAnalytics mAnalyticsManager;
    /**
     * Built once in the constructor and kept across cancel(); each init() that creates an executor
     * hands it the new one.
     */
    @NonNull
    private final NetImagesTransport mImagesTransport;

    /**
     * Formatted into both the manifest URL and the attestation challenge URL; while it is null or
     * empty, every manifest request fails at once.
     */
    @Nullable
    private String mOtaServerUrl;
    @Nullable
    private String mOtaChannel;

    /**
     * Null before the first init() and again after cancel(); it is single-threaded, so body builds
     * and transport work queued on it run one at a time, in order.
     */
    @Nullable
    private ExecutorService mThreadsExecutor;
    /**
     * Created once and not released by cancel(), which only cancels the requests tagged with this
     * communicator.
     */
    @Nullable
    private RequestQueue mRequestQueue;

    /**
     * Holds the wrapper of the most recent manifest request only; a newer request replaces it, so
     * cancel() reaches just the latest one.
     */
    @Nullable
    private CancelableListener<ResultListener<String>> mCancelableStringListener;
    /**
     * Holds the wrapper returned by the images transport for the last getImages call; it is null
     * when the transport did not send.
     */
    @Nullable
    private CancelableListener<ResultListener<Float>> mCancelableProgressListener;

    public NetOTACommunicator(@NonNull Context context, @NonNull ServiceConfiguration serviceConfiguration,
                              @NonNull FWUpdateAnalytics analyticsManager) {
        mContext = context;
        mServiceConfiguration = serviceConfiguration;
        mAnalyticsManager = analyticsManager;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mImagesTransport = new NetImagesTransport(context, serviceConfiguration, mConnectivityManager, analyticsManager);
    }

    /**
     * @param host host (and optional port) of the OTA server, e.g. "ota.example:8443".
     */
    public synchronized void setOtaServerUrl(@Nullable String host) {
        mOtaServerUrl = host;
    }

    /**
     * A channel given here wins over the configured "ota.channel" value.
     */
    public synchronized void setOtaChannel(@Nullable String channel) {
        mOtaChannel = channel;
    }

    /**
     * Nothing else initialises this communicator, so each request calls it; it does nothing when
     * already initialised.
     */
    @Override
    public synchronized void init() {
        LOGGER.traceMethodCall();

        // The executor and queue are checked separately because cancel() nulls only the executor;
        // after a cancel, the transport must be given the new executor.
        if (mThreadsExecutor == null) {
            mThreadsExecutor = Executors.newSingleThreadExecutor();
            mImagesTransport.setExecutor(mThreadsExecutor);
        }
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
    }

    @Override
    public synchronized boolean isConnectionAvailable() {
        boolean isAvailable = mConnectivityManager != null && ConnectivityUtils.isConnectionAvailable(mConnectivityManager);

        Log.d(TAG, "isConnectionAvailable: " + isAvailable);
        return isAvailable;
    }

    @Override
    public synchronized void getNextManifest(ProductType productType, String curVer, String hwVer, ResultListener<String> stringListener) {
        LOGGER.traceMethodCall("curVer", curVer, "hwVer", hwVer);

        sendManifestRequest(new NetNextManifestRequest(productType, curVer, hwVer), stringListener);
    }

    @Override
    public synchronized void getManifest(ProductType productType, String ver, String hwVer, ResultListener<String> stringListener) {
        LOGGER.traceMethodCall("manifestVer", ver, "hwVer", hwVer);

        sendManifestRequest(new NetManifestRequest(productType, ver, hwVer), stringListener);
    }

    @Override
    public synchronized void getImages(FWDownloadTask task, ResultListener<Float> progressListener) {
        LOGGER.traceMethodCall();

        // Ensures the transport has an executor before it sends.
        init();
        mCancelableProgressListener = mImagesTransport.sendRequest(new NetImagesRequest(task), progressListener);
    }

    @Override
    public synchronized void cancel() {
        LOGGER.traceMethodCall();

        // Wrappers are canceled before the executor stops, so a body build still running sees
        // isCanceled() and does not queue its POST.
        if (mCancelableStringListener != null) {
            mCancelableStringListener.cancel();
            mCancelableStringListener = null;
        }

        if (mCancelableProgressListener != null) {
            mCancelableProgressListener.cancel();
            mCancelableProgressListener = null;
        }

        mImagesTransport.cancelRequest();

        if (mRequestQueue != null) {
            // Manifest requests are tagged with this instance, so this drops every pending
            // manifest POST from the queue.
            mRequestQueue.cancelAll(this);
        }

        // Waits up to one second for running work; the next request's init() then creates a new
        // executor.
        shutdownThreadsExecutor();
    }

    // --------------- Private ----------------------------

    private void sendManifestRequest(@NonNull final NetBaseManifestRequest request, @NonNull ResultListener<String> stringListener) {
        init();

        final CancelableListener<ResultListener<String>> cancelableStringListener = new CancelableListener<>(stringListener);
        // Stored before validation, so cancel() can reach this request even while its body is
        // still being built.
        mCancelableStringListener = cancelableStringListener;

        // Failures found here answer the listener on the caller's thread, before anything is
        // queued.
        if (!request.isValid() || ServiceUtils.isStringEmpty(mOtaServerUrl)) {
            Log.e(TAG, "Invalid request: " + request + " server: " + mOtaServerUrl);
            sendResult(cancelableStringListener, ResultCode.Failed, null);
            return;
        }

        final String serverUrl = String.format(request.getUrlFormat(), mOtaServerUrl);
        final String challengeUrl = String.format(ATTESTATION_CHALLENGE_URL_FORMAT, mOtaServerUrl);
        // The fields are read here, under the lock, and the worker uses these copies, so a later
        // setOtaChannel call does not change a request already under way.
        final String otaChannel = mOtaChannel;
        final RequestQueue requestQueue = mRequestQueue;

        // The body is built on the worker: preparing the attestation may bind a service and ask
        // the server for a challenge.
        mThreadsExecutor.submit(() -> {
            try {
                final DeviceAttestation deviceAttestation = DeviceAttestation.getInstance(challengeUrl, mContext);
                // A failed preparation is only logged; the request still goes out.
                if (!deviceAttestation.prepare()) {
                    Log.e(TAG, "Device attestation is not prepared, the request goes without the certificate chain");
                }
                final String body = request.getBodyPayload(mServiceConfiguration,
                        ServiceConfiguration.getDeviceSerialNumber(), deviceAttestation, otaChannel);

                // Checked after the possibly slow body build, so a cancel() during it stops the
                // send.
                if (cancelableStringListener.isCanceled()) {
                    Log.d(TAG, "Manifest request not sent. Listener has been canceled");
                    return;
                }

                Log.d(TAG, "Sending " + request + " to " + serverUrl);
                // Both the success and the error path go through NetManifestResponse, which
                // answers through the same wrapper.
                final StringRequest manifestRequest = new StringRequest(Request.Method.POST, serverUrl,
                        response -> new NetManifestResponse(serverUrl, response, mAnalyticsManager).broadcast(cancelableStringListener),
                        error -> new NetManifestResponse(serverUrl, error, mAnalyticsManager).broadcast(cancelableStringListener)) {
                    @Override
                    public String getBodyContentType() {
                        return BODY_CONTENT_TYPE;
                    }

                    @Override
                    public byte[] getBody() {
                        return body.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        final Map<String, String> headers = new HashMap<>();
                        // The key is read each time Volley asks for headers, not once when the
                        // request is built.
                        headers.put(HEADER_API_KEY, NetOTAUtil.getConfiguredApiKey(mServiceConfiguration));
                        return headers;
                    }
                };
                // A manifest must always come from the server.
                manifestRequest.setShouldCache(false);
                // Inside the lambda, this is the communicator, the same tag that cancel() passes
                // to cancelAll.
                manifestRequest.setTag(this);
                requestQueue.add(manifestRequest);
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending manifest request", e);
                sendResult(cancelableStringListener, ResultCode.Failed, null);
            }
        });
    }

    private void sendResult(
            @NonNull final CancelableListener<ResultListener<String>> cancelableStringListener,
            final ResultCode code, final String result) {
        // Answers through the wrapper that cancel() cancels, not through the raw listener.
        cancelableStringListener.broadcastResult(stringListener -> stringListener.onResult(code, result));
    }

    private void shutdownThreadsExecutor() {
        LOGGER.traceMethodCall();

        if (mThreadsExecutor == null) {
            return;
        }

        mThreadsExecutor.shutdown();
        try {
            mThreadsExecutor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to await termination", e);
        }
        // Nulled even when the wait timed out, so the next init() builds a fresh executor.
        mThreadsExecutor = null;
    }
}
