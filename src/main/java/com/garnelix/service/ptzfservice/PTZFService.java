/*
 * Runs an Android service that exposes pan, tilt, zoom and focus camera control over Binder. Each
 * call on the stub is traced and forwarded to a private method of the service. That method checks
 * canInvokeFeatureApi and then hands the work to PTZFServiceDelegate. doCreate registers the
 * binders and builds the delegate, so it has to run before doInit, doStart, doStop or any
 * forwarded call reaches the delegate. When the feature check refuses, getters return
 * default-built objects, 0, false or null, and commands return without effect.
 */
package com.garnelix.service.ptzfservice;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class PTZFService extends BaseService {

    /**
     * Used both as the log tag and as the caller name passed to canInvokeFeatureApi.
     */
    private static final String TAG = "Logi_PTZFS";
    /**
     * Public prefix, TAG plus an underscore, for tags built elsewhere.
     */
    public static final String MODULE_TAG = TAG + "_";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Feature binder: every method traces its arguments and calls the same-named private method
     * below, so gating and locking happen there, not here.
     */
    private final IPTZFService.Stub mBinder = new IPTZFService.Stub() {
        /**
         * Register for notifications.
         */
        @Override
        public void registerListener(IPtzfServiceListener listener) {

            LOGGER.traceMethodCall("listener", listener);

            PTZFService.this.registerListener(listener);
        }

        /**
         * Unregister for notifications.
         */
        @Override
        public void unregisterListener(IPtzfServiceListener listener) {

            LOGGER.traceMethodCall("listener", listener);

            PTZFService.this.unregisterListener(listener);
        }

        /**
         * Get range for current ptzf type.
         */
        @Override
        public PtzfRange getRange(PtzfType ptzfType) {

            LOGGER.traceMethodCall();

            return PTZFService.this.getRange(ptzfType);
        }

        /**
         * Get absolute position for current ptzf type.
         */
        @Override
        public int getAbsolute(PtzfType ptzfType) {

            LOGGER.traceMethodCall("ptzfType", ptzfType);

            return PTZFService.this.getAbsolute(ptzfType);
        }

        /**
         * Get motion state.
         */
        @Override
        public PtzfData getMotion() {

            LOGGER.traceMethodCall();

            return PTZFService.this.getMotion();
        }

        /**
         * Absolute position for one type Pan, Tilt, Zoom, Focus.
         */
        @Override
        public void setAbsolute(PtzfInput ptzfInput, PtzfType ptzfType, int value) {

            LOGGER.traceMethodCall("ptzfInput", ptzfInput, "ptzfType", ptzfType, "value", value);

            PTZFService.this.setAbsolute(ptzfInput, ptzfType, value);
        }

        /**
         * Sets combined absolute position for pan and tilt.
         */
        @Override
        public void setAbsolutePt(PtzfInput ptzfInput, PtData position) {

            LOGGER.traceMethodCall("ptzfInput", ptzfInput, "position", position);

            PTZFService.this.setAbsolutePt(ptzfInput, position);
        }

        /**
         * Sets combined absolute position for pan, tilt, and zoom.
         */
        @Override
        public void setAbsolutePtz(PtzfInput ptzfInput, PtzData position) {

            LOGGER.traceMethodCall("ptzfInput", ptzfInput, "position", position);

            PTZFService.this.setAbsolutePtz(ptzfInput, position);
        }

        /**
         * Relative position for one type Pan, Tilt, Zoom, Focus.
         */
        @Override
        public void moveRelative(PtzfInput ptzfInput, PtzfType ptzfType, int value) {

            LOGGER.traceMethodCall("ptzfInput", ptzfInput, "value", value);

            PTZFService.this.moveRelative(ptzfInput, ptzfType, value);
        }

        /**
         * Relative position for pan, tilt and zoom.
         */
        @Override
        public void moveRelativePtz(PtzfInput ptzfInput, PtzData directions) {

            LOGGER.traceMethodCall("ptzfInput", ptzfInput, "directions", directions);

            PTZFService.this.moveRelativePtz(ptzfInput, directions);
        }

        /**
         * Stop pan, tilt, zoom or focus value.
         */
        @Override
        public void stopMoveOfType(PtzfType ptzfType) {

            LOGGER.traceMethodCall("ptzfType", ptzfType);

            PTZFService.this.stopMoveOfType(ptzfType);
        }

        /**
         * Stop pan, tilt, and zoom values.
         */
        @Override
        public void stopMovePtz() {

            LOGGER.traceMethodCall();

            PTZFService.this.stopMovePtz();
        }

        /**
         * Move camera to cosmetic center.
         */
        @Override
        public boolean goCosmeticCenter() {

            LOGGER.traceMethodCall();

            return PTZFService.this.goCosmeticCenter();
        }

        // Can return null to the remote caller when the feature check refuses.
        @Override
        public PtData getCosmeticCenter() {

            LOGGER.traceMethodCall();

            return PTZFService.this.getCosmeticCenter();
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply,
                                  int flags) throws RemoteException {

            // Every incoming transaction runs through the watchdog's runGuardedTransaction, keyed
            // by the stub class and transaction code; super.onTransact inside the lambda does the
            // real dispatch to the methods above.
            return getServiceWatchdog().runGuardedTransaction(getClass(), code, () -> super.onTransact(code, data, reply, flags));
        }
    };
    /**
     * Null until doCreate; the lifecycle and feature methods dereference it without checking.
     */
    private PTZFServiceDelegate mDelegate;

    public PTZFService() {
    }

    @Override
    protected synchronized boolean doInit() {

        LOGGER.traceMethodCall();

        // A repeated init reports success without calling the delegate's init again.
        if (isInitialized()) {
            Log.w(TAG, "already initialized");
            return true;
        }

        return mDelegate.init();
    }

    @Override
    protected synchronized boolean doStart() {

        LOGGER.traceMethodCall();

        return mDelegate.start();
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {

        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);

        mDelegate.stop(isFwUpdate);
    }

    @Override
    public void doCreate() {

        LOGGER.traceMethodCall();

        // The feature binder is registered under IPTZFService's class name, and the base binder
        // under a name derived from both interfaces; onBind chooses between the same two binders.
        ServiceManager.addService(IPTZFService.class.getName(), mBinder);
        ServiceManager
            .addService(BaseServiceManager.getBaseServiceName(IPTZFService.class, IBaseService.class), mBaseBinder);

        // The delegate shares BaseService's analytics manager.
        mDelegate = new PTZFServiceDelegate(getAnalyticsManager());
    }

    @Override
    public IBinder onBind(Intent intent) {

        LOGGER.traceMethodCall();

        // Only an action equal to IBaseService's name gets the base binder; any other action, null
        // included, gets the feature binder.
        if (IBaseService.class.getName().equals(intent.getAction())) {
            return mBaseBinder;
        }

        return mBinder;
    }

    @Override
    public void onDestroy() {

        LOGGER.traceMethodCall();

        // Only traces, then defers to BaseService.
        super.onDestroy();
    }

    private void registerListener(@NonNull IPtzfServiceListener listener) {

        // Passes true to the feature check, as do unregisterListener and goCosmeticCenter; the
        // other feature calls pass false.
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mDelegate.registerListener(listener);
    }

    private void unregisterListener(@NonNull IPtzfServiceListener listener) {

        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mDelegate.unregisterListener(listener);
    }

    private synchronized PtzfRange getRange(PtzfType ptzfType) {

        if (!canInvokeFeatureApi(false, TAG)) {
            // A refused request gets a default-built range rather than null.
            return new PtzfRange.Builder().build();
        }

        return mDelegate.getRange(ptzfType);
    }

    private synchronized int getAbsolute(PtzfType ptzfType) {

        if (!canInvokeFeatureApi(false, TAG)) {
            // A refused read returns 0, which looks the same to callers as a real position of 0.
            return 0;
        }

        return mDelegate.getAbsolute(ptzfType);
    }

    private synchronized PtzfData getMotion() {

        if (!canInvokeFeatureApi(false, TAG)) {
            return new PtzfData.Builder().build();
        }

        return mDelegate.getMotion();
    }

    private synchronized void setAbsolute(PtzfInput ptzfInput, PtzfType ptzfType, int value) {

        if (!canInvokeFeatureApi(false, TAG)) {
            // Refused commands return silently, so the remote caller gets no error.
            return;
        }

        mDelegate.setAbsolute(ptzfInput, ptzfType, value);
    }

    private synchronized void setAbsolutePt(PtzfInput ptzfInput, PtData position) {

        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.setAbsolutePt(ptzfInput, position);
    }

    private synchronized void setAbsolutePtz(PtzfInput ptzfInput, PtzData position) {

        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.setAbsolutePtz(ptzfInput, position);
    }

    private synchronized void moveRelative(PtzfInput ptzfInput, PtzfType ptzfType,
                                           int value) {

        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.moveRelative(ptzfInput, ptzfType, value);
    }

    private synchronized void moveRelativePtz(PtzfInput ptzfInput, PtzData directions) {

        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.moveRelativePtz(ptzfInput, directions);
    }

    private synchronized void stopMoveOfType(PtzfType ptzfType) {

        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.stopMoveOfType(ptzfType);
    }

    private synchronized void stopMovePtz() {

        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.stopMovePtz();
    }

    /**
     * Returns false when refused, otherwise whatever the delegate reports.
     */
    private boolean goCosmeticCenter() {

        if (!canInvokeFeatureApi(true, TAG)) {
            return false;
        }

        return mDelegate.goCosmeticCenter();
    }

    private PtData getCosmeticCenter() {

        if (!canInvokeFeatureApi(false, TAG)) {
            // Null on refusal, unlike getRange and getMotion, which return default-built objects.
            return null;
        }

        return mDelegate.getCosmeticCenter();
    }
}
