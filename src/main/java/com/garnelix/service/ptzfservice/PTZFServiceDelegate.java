/*
 * Bridges a PTZF service to a HAL manager. It connects to and configures the HAL, reads and writes
 * pan, tilt, zoom and focus positions and speeds, and forwards motor state and diagnostics to
 * registered listeners and an analytics manager. init must succeed before start and the other
 * calls, because they use the HAL manager without a null check; start then registers the callbacks
 * and fills the range cache. Positions, speeds and ranges cross the HAL boundary byte-swapped and
 * are converted here. A digital zoom flag, read from configuration in doInit, routes zoom to a
 * digital-zoom API keyed by a camera id and takes focus out of use.
 */
package com.garnelix.service.ptzfservice;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.halmanager.ptzf.PTZFHalManager;
import com.garnelix.service.halmanager.ptzf.PTZFHalManagerListener;
import com.garnelix.service.halmanager.ptzf.PTZFHalMotorListener;
import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.analytics.PtzfAnalyticsManager;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.Arrays;

import vendor.logi.hardware.LogiHALPtz.V1_0.PtzRange;

/**
 * Holds shared mutable state: the HAL manager, the digital zoom flag, a motion builder that both
 * the motor callback and getMotion write, and a per-type range cache.
 */
public class PTZFServiceDelegate {

    private static final String   TAG = "Logi_PTZFS_" + PTZFServiceDelegate.class.getSimpleName();
    /**
     * Default pan and tilt speed. setSpeed byte-swaps it before it reaches the HAL, and absolute
     * diagonal moves split it between the two axes.
     */
    private static final int   PAN_TILT_DEFAULT_SPEED = 54000;

    /**
     * Stays null until init connects; init relies on this null check to run only once.
     */
    private PTZFHalManager  mPTZFHalMgr;
    /**
     * False until doInit reads the configuration. When true, zoom uses the digital zoom calls and
     * focus has no motor.
     */
    private boolean         mIsDigitalZoom = false;
    private final PtzfAnalyticsManager mPtzfAnalyticsManager;

    /**
     * Only the analytics wrapper is created here; the HAL is not touched until init.
     */
    PTZFServiceDelegate(AnalyticsManager analyticsManager) {
        mPtzfAnalyticsManager = new PtzfAnalyticsManager(analyticsManager);
    }
    //main camera ID for digital Zoom Focus library
    private static final String DIGITAL_ZOOM_MAIN_CAMERA_ID = "Main";

    /**
     * Stores each motor state change in the shared builder as 1 for true or 0 for false, then
     * pushes a fresh snapshot to every listener. For example, motor 1 reporting true sets tilt to
     * 1, and listeners get the whole PtzfData with the other fields as last stored. With digital
     * zoom, zoom and focus events return early, so no update is sent for them. An id outside 0 to
     * 3 changes nothing but still notifies.
     */
    private PTZFHalMotorListener mMotorListener = new PTZFHalMotorListener() {
        @Override
        public void onMotorStateChange(int motor, boolean  status) {
            Log.d(TAG, "OnMotorStateChange() motor " + motor + " status " + status );

            int intStatus = status ? 1 : 0;

            // motor ids: 0 - pan, 1 - tilt, 2 - zoom, 3 - focus
            switch (motor) {
                case 0:
                    mCurrentMotionBuilder.setPan(intStatus);
                    break;

                case 1:
                    mCurrentMotionBuilder.setTilt(intStatus);
                    break;

                case 2:
                    if (mIsDigitalZoom) {
                        Log.e(TAG, "Impossible, There is no ZF motor");
                        return;
                    }
                    mCurrentMotionBuilder.setZoom(intStatus);
                    break;

                case 3:
                    if (mIsDigitalZoom) {
                        Log.e(TAG, "Impossible, There is no ZF motor");
                        return;
                    }

                    mCurrentMotionBuilder.setFocus(intStatus);
                    break;
            }
            onStateChange();
        }
    };

    /**
     * A successful reconnect runs doInit again, so the digital zoom flag and the default pan/tilt
     * speed are reapplied. Reconnect starts and diagnostics go to analytics unchanged.
     */
    private PTZFHalManagerListener mPTZFHalManagerListener = new PTZFHalManagerListener() {
        @Override
        public void onReconnectSuccessfully() {
            doInit();
        }

        @Override
        public void onReconnectStarted() {
            mPtzfAnalyticsManager.onHalManagerReconnected();
        }

        @Override
        public void onPtDiagnosticInfo(int ptErrorCode, int autoRecoveryCount, int lastCrashErrorCode, int controllerResetCount) {
            mPtzfAnalyticsManager.onPtDiagnosticInfoChanged(ptErrorCode, autoRecoveryCount, lastCrashErrorCode, controllerResetCount);
        }

        @Override
        public void onPtDiagnosticFailed() {
            mPtzfAnalyticsManager.onPtDiagnosticFailed();
        }

        @Override
        public void onZfDiagnosticInfo(int ptErrorCode, int autoRecoveryCount, int lastCrashErrorCode, int controllerResetCount) {
            mPtzfAnalyticsManager.onZfDiagnosticInfoChanged(ptErrorCode, autoRecoveryCount, lastCrashErrorCode, controllerResetCount);
        }

        @Override
        public void onZfDiagnosticFailed() {
            mPtzfAnalyticsManager.onZfDiagnosticFailed();
        }
    };

    /**
     * Uses the same motor numbering as the motor listener and getMotion, 0 for pan up to 3 for
     * focus; any other id gives UNKNOWN.
     */
    private String motionTypeToString(int motionType) {
        switch (motionType) {
            case 0: return "PAN";
            case 1: return "TILT";
            case 2: return "ZOOM";
            case 3: return "FOCUS";
            default: return "UNKNOWN";
        }
    }

    /**
     * Shared record of which motors are running. The motor callback writes it on HAL events,
     * getMotion writes it when polling, and it is read on every listener notification.
     */
    private PtzfData.Builder mCurrentMotionBuilder = new PtzfData.Builder();

    /**
     * Cache indexed by PtzfType ordinal. An entry stays null until getRange gets a valid range
     * from the HAL. Defaults are never stored here, so a failed lookup is retried on the next
     * call.
     */
    private final PtzfRange[] ranges = new PtzfRange[PtzfType.count()];

    /**
     * Fallback ranges used when digital zoom is off and the HAL gives no range. getRange indexes
     * this array by PtzfType ordinal, so the entry order must match that ordinal order.
     */
    private static final PtzfRange[] defaultKongRanges = {
            new PtzfRange(-90000, 90000, 360 ),
            new PtzfRange(-54000, 54000, 360 ),
            new PtzfRange(100, 480, 1 ),
            new PtzfRange(0, 399, 1 ),
    };

    private static final PtzfRange opticalKongRanges = new PtzfRange(100, 480, 1);


    /**
     * Fallback ranges used when digital zoom is on. getRange does not ask the HAL for zoom or
     * focus in that mode, so those two normally come from here.
     */
    private static final PtzfRange[] defaultDiddyRanges = {
            new PtzfRange(-90000, 90000, 360 ),
            new PtzfRange(-54000, 54000, 360 ),
            new PtzfRange(100, 500, 1 ),
            new PtzfRange(0, 0, 1 ),
    };

    /**
     * Fans events out to every registered IPtzfServiceListener; register and unregister pass
     * straight through to it.
     */
    private final ServiceListenersDelegate<IPtzfServiceListener> mListenersDelegate =
                        new ServiceListenersDelegate<>(TAG);


    void registerListener(IPtzfServiceListener listener) {
        mListenersDelegate.registerListener(listener);
    }

    void unregisterListener(IPtzfServiceListener listener) {
        mListenersDelegate.unregisterListener(listener);
    }

    /**
     * build() runs inside the callback, once for each listener, so each listener sees the motor
     * states as they are at that moment.
     */
    private void onStateChange() {
        mListenersDelegate.notifyListeners(listener -> listener.onUpdate(mCurrentMotionBuilder.build()));
    }

    /**
     * Reverses the byte order of min, max and resolution. Returns null for null input or when the
     * builder reports the values invalid, which makes getRange fall back to a default.
     */
    @Nullable
    private PtzfRange toPanTiltRange(@Nullable PtzRange ptzAbsRange ) {
        if (ptzAbsRange == null) {
            return null;
        }

        PtzfRange.Builder ptzRangeBuilder = new PtzfRange.Builder();

        // byte order was swapped on interface and should be swapped back here.
        ptzRangeBuilder.setMin(Integer.reverseBytes(ptzAbsRange.min)).setMax(Integer.reverseBytes(ptzAbsRange.max)).setResolution(Integer.reverseBytes(ptzAbsRange.resolution));
        if(ptzRangeBuilder.isValid()) {
            return ptzRangeBuilder.build();
        }
        return null;
    }

    /**
     * After the byte swap, min and max sit in the upper 16 bits and resolution in the top byte.
     * For example, a raw min of 0x00006400 becomes 0x00640000 after the swap and 100 after the
     * shift by 16. A raw resolution of 0x00000001 becomes 0x01000000 and then 1. Null or invalid
     * input gives null.
     */
    @Nullable
    private PtzfRange toZoomFocusRange(@Nullable PtzRange zoomFocusRange) {
        if (zoomFocusRange == null) {
            return null;
        }

        PtzfRange.Builder zoomFocusBuilder = new PtzfRange.Builder();

        // byte order was swapped on interface and should be swapped back here.
        zoomFocusBuilder.setMin(Integer.reverseBytes(zoomFocusRange.min) >>> 16)
                .setMax(Integer.reverseBytes(zoomFocusRange.max) >>> 16)
                .setResolution(Integer.reverseBytes(zoomFocusRange.resolution) >>> 24);
        if(zoomFocusBuilder.isValid()) {
            return zoomFocusBuilder.build();
        }
        return null;
    }

    /**
     * Runs once successfully; any later call returns true without connecting again.
     */
    boolean init() {
        if (mPTZFHalMgr != null) {
            Log.w(TAG,  "init exit. already was performed once.");
            return true;
        }
        Log.d(TAG,  "init" );

        mPTZFHalMgr = new PTZFHalManager();

        if (mPTZFHalMgr.connect() == false) {
            Log.e(TAG, "Failed to connect PTZF HIDL service");
            // Cleared so that a later init call tries to connect again instead of returning true.
            mPTZFHalMgr = null;
            return false;
        }

        // On success, init returns doInit's result. doInit reads the digital zoom flag and sets
        // the default pan/tilt speed.
        return doInit();
    }

    /**
     * Needs a successful init first. Registers the HAL listener, then starts motor monitoring; if
     * either step fails it returns false, and whatever already succeeded stays registered.
     */
    boolean start() {
        if (!mPTZFHalMgr.setListener(mPTZFHalManagerListener)) {
            Log.e(TAG, "PTZFHalManager.setListener() failed");
            return false;
        }
        if (!mPTZFHalMgr.startMotorsMonitoring(mMotorListener)) {
            Log.e(TAG,  "PTZFHalManager.startMotorsMonitoring() failed" );
            return false;
        }

        // The returned ranges are discarded. These calls only fill the ranges cache, or log the
        // fallback defaults, so later range checks skip the HAL.
        getRange(PtzfType.Pan);
        getRange(PtzfType.Tilt);
        getRange(PtzfType.Zoom);
        Log.d(TAG, "ranges " + Arrays.deepToString(ranges));
        mPtzfAnalyticsManager.sendMotionHappenedEvent();
        return true;
    }

    // Stops the motion unless a firmware update is running, then detaches from the HAL manager.
    void stop(boolean isFwUpdate) {
        if (!isFwUpdate) {
            stopMovePtz();
        }
        // Detaches in the reverse order of start.
        mPTZFHalMgr.stopMotorsMonitoring(mMotorListener);
        mPTZFHalMgr.removeListener(mPTZFHalManagerListener);
    }

    /**
     * Both bounds are inclusive. getRange supplies the bounds, so a type with no HAL range is
     * checked against its default; a null type counts as out of range.
     */
    private boolean isValueInRange(PtzfType ptzfType, int value) {
        if (ptzfType == null) {
            Log.e(TAG, "isValueInRange: ptzfType is incorrect");
            return false;
        }
        return getRange(ptzfType).getMin() <= value
                && getRange(ptzfType).getMax() >= value;
    }

    /**
     * Returns the cached range if there is one. Otherwise it asks the HAL, caches a valid answer
     * and reports it to analytics; failing that, it returns a default without caching it. A null
     * type gives null.
     */
    @Nullable
    PtzfRange getRange(PtzfType ptzfType) {
        if (ptzfType == null) {
            Log.e(TAG, "getRange: ptzfType is null");
            return null;
        }
        PtzfRange result = ranges[ptzfType.ordinal()];

        Log.d(TAG, "getRange " + ptzfType.name() + " range " + result);

        if (result != null) {
            return result;
        }

        PtzRange halRange = null;


        // With digital zoom, zoom and focus are not read from the HAL, so their cache entry stays
        // null and the default below is returned.
        switch(ptzfType) {
            case Pan:
                halRange = mPTZFHalMgr.getPanAbsRange();
                ranges[PtzfType.Pan.ordinal()] = toPanTiltRange(halRange);
                break;

            case Tilt:
                halRange = mPTZFHalMgr.getTiltAbsRange();
                ranges[PtzfType.Tilt.ordinal()] = toPanTiltRange(halRange);
                break;

            case Zoom:
                if (!mIsDigitalZoom) {
                    halRange = mPTZFHalMgr.getZoomRange();
                    ranges[PtzfType.Zoom.ordinal()] = toZoomFocusRange(halRange);

                }
                break;
            case Focus:
                if (!mIsDigitalZoom) {
                    halRange = mPTZFHalMgr.getFocusRange();
                    ranges[PtzfType.Focus.ordinal()] = toZoomFocusRange(halRange);
                }
                break;
        }

        // Holds the entry for whichever type was requested, not only zoom.
        PtzfRange zoomRange = ranges[ptzfType.ordinal()];
        if (zoomRange != null) {
            Log.d(TAG, "getRange: 2nd attempt - range for " + ptzfType + " is " + zoomRange);
            mPtzfAnalyticsManager.onRangeObtained(ptzfType, zoomRange);
            return zoomRange;
        }
        // Only a failed optical zoom or focus lookup is reported. Pan and tilt failures, and any
        // lookup under digital zoom, just fall back to a default.
        if ((ptzfType == PtzfType.Zoom || ptzfType == PtzfType.Focus) && !mIsDigitalZoom) {
            mPtzfAnalyticsManager.onRangeObtainFailed(ptzfType);
        }

        // For example, a Zoom lookup returns 100 to 500 with digital zoom and 100 to 480 without
        // it.
        PtzfRange defaultRange = defaultKongRanges[ptzfType.ordinal()];
        if (mIsDigitalZoom) {
            defaultRange = defaultDiddyRanges[ptzfType.ordinal()];
        }
        Log.e(TAG, "getRange: return default range for " + ptzfType + " value " + defaultRange);
        return defaultRange;
    }

    /**
     * Reads the current position and clamps it into the range, so an out-of-range HAL reading is
     * reported to analytics and limited to the nearest bound. Digital zoom reads come from the
     * digital zoom API for the main camera id; every other read goes through getAbsoluteUnsafe.
     */
    int getAbsolute(PtzfType ptzfType) {
        if(ptzfType == null) {
            Log.e(TAG, "getAbsolute: incorrect ptzfType: " + ptzfType);
            return 0;
        }
        int result = 0;

        if(mIsDigitalZoom && ptzfType == PtzfType.Zoom) {
            result = mPTZFHalMgr.getDigitalZoomCur(DIGITAL_ZOOM_MAIN_CAMERA_ID);
        } else {
            result = getAbsoluteUnsafe(ptzfType);
        }

        return fixPositionInRange(ptzfType, result);
    }

    /**
     * Converts a raw HAL reading: drops the low 8 bits, shifts zoom and focus left by 16, then
     * reverses the bytes of the low 32 bits. With digital zoom, focus returns its range minimum
     * instead of a reading.
     */
    private int getAbsoluteUnsafe(PtzfType ptzfType) {
        if (ptzfType == null) {
            Log.e(TAG, "getAbsolute : ptzfType is null");
            return 0;
        }

        Log.d(TAG, "getAbsolute " + ptzfType.name()   );

        long value = 0;

        int shift = 0;

        switch (ptzfType) {
            case Pan:
                value = mPTZFHalMgr.getPanAbsCur();
                break;

            case Tilt:
                value = mPTZFHalMgr.getTiltAbsCur();
                break;

            case Zoom:
                if (mIsDigitalZoom) {
                    Log.w(TAG, "getAbsoluteUnsafe, SW ZF not supported yet");
                    return getRange(PtzfType.Zoom).getMin();
                } else {
                    value = mPTZFHalMgr.getZoomCur();
                    shift = 16;
                }
                break;

            case Focus:
                if (mIsDigitalZoom) {
                    Log.w(TAG, "getAbsoluteUnsafe, SW ZF not supported yet");
                    return getRange(PtzfType.Focus).getMin();
                } else {
                    value = mPTZFHalMgr.getFocusCur();
                    shift = 16;
                }
                break;
        }
        // Example for pan: a raw value of 0x10000000 becomes 0x00100000 after this shift and is
        // unchanged by a shift of 0. Byte-reversed, it becomes 0x00001000, which is 4096.
        value >>>= 8;  // shift 8 bits off.
        value <<= shift;

        // byte order is swapped on interface and should be swapped here.
        int result = Integer.reverseBytes((int) value);

        return result;
    }

    /**
     * getAbsolute reads and clamps each axis separately.
     */
    private PtData getAbsolutePt() {
        int pan = getAbsolute(PtzfType.Pan);
        int tilt = getAbsolute(PtzfType.Tilt);

        return new PtData.Builder().setPan(pan).setTilt(tilt).build();
    }

    /**
     * Polls each motor's status from the HAL and overwrites the shared builder, which also changes
     * what later motor-callback notifications carry. With digital zoom, zoom and focus are forced
     * to 0.
     */
    PtzfData getMotion() {
        Log.d(TAG,  "getMotion"  );
        mCurrentMotionBuilder.setPan(mPTZFHalMgr.getMotorStatus(0));
        mCurrentMotionBuilder.setTilt(mPTZFHalMgr.getMotorStatus(1));

        if (!mIsDigitalZoom) {
            mCurrentMotionBuilder.setZoom(mPTZFHalMgr.getMotorStatus(2));
            mCurrentMotionBuilder.setFocus(mPTZFHalMgr.getMotorStatus(3));
        } else {
            mCurrentMotionBuilder.setZoom(0);
            mCurrentMotionBuilder.setFocus(0);
        }
        return mCurrentMotionBuilder.build();
    }

    /**
     * Listeners and analytics are notified with the given input even when the inner call rejects
     * the value.
     */
    void setAbsolute(PtzfInput ptzfInput, PtzfType ptzfType, int value) {
        if (ptzfInput == null) {
            Log.e(TAG, "setAbsolute: ptzfInput is null");
            return;
        }
        setAbsolute(ptzfType, value);

        onPtzValueSet(ptzfInput);
    }

    /**
     * Rejects out-of-range values instead of clamping them, unlike setAbsolutePt. Pan and tilt
     * first restore the default speed, which setAbsolutePt and goCosmeticCenter may have scaled
     * per axis. Focus does nothing with digital zoom.
     */
    void setAbsolute(PtzfType ptzfType, int value) {
        if (ptzfType == null) {
            Log.e(TAG, "setAbsolute: ptzfType is null");
            return;
        }
        if (!isValueInRange(ptzfType, value)) {
            Log.e(TAG, "setAbsolute: value is out of range");
            return;
        }

        switch (ptzfType) {
            case Pan:
                setSpeed(ptzfType, PAN_TILT_DEFAULT_SPEED);
                mPTZFHalMgr.setPanAbsCur(value);
                break;

            case Tilt:
                setSpeed(ptzfType, PAN_TILT_DEFAULT_SPEED);
                mPTZFHalMgr.setTiltAbsCur(value);
                break;

            case Zoom:
                if (mIsDigitalZoom) {
                    mPTZFHalMgr.setDigitalZoomCur(DIGITAL_ZOOM_MAIN_CAMERA_ID, value, 1);
                } else {
                    mPTZFHalMgr.setZoomCur(value);
                }
                break;

            case Focus:
                if (mIsDigitalZoom) {
                    Log.w(TAG,  "setAbsolute, SW ZF is not supported yet");
                    return;
                } else {
                    mPTZFHalMgr.setFocusCur(value);
                }
                break;
        }
    }

    /**
     * Speeds are byte-swapped before the HAL call, like positions. Zero or negative values are
     * dropped, so that axis keeps its previous speed; types other than pan and tilt are ignored.
     */
    private void setSpeed(PtzfType motion, int value ) {
        Log.d(TAG, "setSpeed " + motion + " "  + value);

        if (value <= 0) {
              Log.w(TAG,  "setSpeed value <= 0" );
            return;
        }
        int bswap = Integer.reverseBytes(value);

        switch (motion) {
            case Pan:
                mPTZFHalMgr.setPanSpeed(bswap);
                break;

            case Tilt:
                mPTZFHalMgr.setTiltSpeed(bswap);
                break;

            default:
                break;
        }
    }

    /**
     * Splits a speed between pan and tilt in proportion to each axis's distance. Both axes then
     * take the same time and the move runs in a straight line, and the vector sum of the two
     * speeds equals fullSpeed before truncation. Example: fullSpeed 54000 from (0,0) to
     * (3000,4000) gives a distance of 5000, pan 32400 and tilt 43200.
     */
    public PtData calculateSpeed(final int fullSpeed, final PtData start, final PtData finish) {
        final double panDelta = Math.abs(finish.getPan() - start.getPan());
        final double tiltDelta = Math.abs(finish.getTilt() - start.getTilt());
        PtData.Builder speedBuilder = new PtData.Builder();

        // With no distance on either axis, fullDelta would be 0 and the division below would be
        // undefined, so both axes get fullSpeed.
        if (panDelta == 0 && tiltDelta == 0) {
            speedBuilder.setPan(fullSpeed);
            speedBuilder.setTilt(fullSpeed);
            return speedBuilder.build();
        }
        final double fullDelta = Math.sqrt( panDelta * panDelta + tiltDelta * tiltDelta );
        final double panSpeed = panDelta / fullDelta * fullSpeed;
        final double tiltSpeed = tiltDelta / fullDelta * fullSpeed;

        // The cast truncates toward zero. An axis with no distance gets 0, which setSpeed then
        // skips.
        speedBuilder.setPan((int) panSpeed);
        speedBuilder.setTilt((int) tiltSpeed);

        return speedBuilder.build();
    }

    /**
     * Called before absolute pan/tilt moves so that both axes arrive together.
     */
    private void setPanTiltSpeed(int desiredSpeed, final PtData startPos, final PtData finishPos) {
        Log.d(TAG, "setPanTiltSpeed " + desiredSpeed + " startPos " + startPos + " finishPos " + finishPos);

        PtData calculatedSpeed = calculateSpeed(desiredSpeed, startPos, finishPos);

        Log.d(TAG, "calculated speed " + calculatedSpeed);

        setSpeed(PtzfType.Pan, calculatedSpeed.getPan());
        setSpeed(PtzfType.Tilt, calculatedSpeed.getTilt());
    }

    /**
     * Gives both axes the same speed; used by relative moves and by doInit.
     */
    private void setPanTiltSpeed(int pt_speed) {
        Log.d(TAG, "setPanTiltSpeed " + pt_speed);

        setSpeed(PtzfType.Pan, pt_speed);
        setSpeed(PtzfType.Tilt, pt_speed);
    }

    /**
     * Clamps into the inclusive range of the type, first reporting any out-of-range value to
     * analytics along with the bounds. Example with a pan range of -90000 to 90000: 100000 becomes
     * 90000 and -95000 becomes -90000.
     */
    public int fixPositionInRange(final PtzfType ptzfType, final int desiredPos) {
        if (!isValueInRange(ptzfType, desiredPos)) {
            mPtzfAnalyticsManager.onIncorrectValueObtained(ptzfType, desiredPos, getRange(ptzfType).getMin(), getRange(ptzfType).getMax());
        }
        PtzfRange range = getRange(ptzfType);
        int fixedPos = desiredPos;
        fixedPos = Math.max(range.getMin(), fixedPos);
        fixedPos = Math.min(range.getMax(), fixedPos);
        return fixedPos;
    }

    /**
     * Clamps pan and tilt independently.
     */
    public PtData fixPositionInRange(final PtData desiredPos) {
        PtData.Builder fixedPosBuilder = new PtData.Builder();
        fixedPosBuilder.setPan(fixPositionInRange(PtzfType.Pan, desiredPos.getPan()));
        fixedPosBuilder.setTilt(fixPositionInRange(PtzfType.Tilt, desiredPos.getTilt()));
        return fixedPosBuilder.build();
    }

    /**
     * Notifies with the given input after the move is sent.
     */
    void setAbsolutePt(final PtzfInput ptzfInput, PtData position) {
        if (ptzfInput == null) {
            Log.e(TAG, "setAbsolutePt: ptzfInput is null");
            return;
        }
        setAbsolutePt(position);
        onPtzValueSet(ptzfInput);
    }

    /**
     * Clamps the target, sets per-axis speeds from the current position so the move is straight,
     * then sends pan and tilt together as one 64-bit value.
     */
    void setAbsolutePt(PtData position) {
        if (position == null) {
            Log.e(TAG, "setAbsolutePt: position is null");
            return;
        }
        final PtData finish = fixPositionInRange(position);

        PtData.Builder currentPosBuilder = new PtData.Builder();
        currentPosBuilder.setPan(getAbsolute(PtzfType.Pan));
        currentPosBuilder.setTilt(getAbsolute(PtzfType.Tilt));
        setPanTiltSpeed(PAN_TILT_DEFAULT_SPEED,currentPosBuilder.build(), finish);

        // pan goes to the high 32 bits, tilt to the low 32 bits, both byte-swapped
        Long panLong = (long)Integer.reverseBytes(finish.getPan());
        // Shifting by 32 discards the sign extension from the cast and leaves only the swapped pan
        // bytes in the high half.
        panLong = panLong << 32;
        // Widening tilt and reversing all 8 bytes puts the swapped tilt bytes in the high half;
        // the unsigned shift moves them down and fills with zeros. Example: pan 1 and tilt 2 give
        // 0x0100000000000000 and 0x02000000, so swappedPT is 0x0100000002000000.
        Long tiltLong = Long.reverseBytes(finish.getTilt());
        tiltLong = tiltLong >>> 32;
        long swappedPT = panLong | tiltLong  ;

        mPTZFHalMgr.setPanTiltAbsCur(swappedPT);
    }

    /**
     * Sends pan/tilt, then zoom, through the overloads without an input, so listeners and
     * analytics are notified only once. Zoom goes through setAbsolute and is dropped if out of
     * range, while pan and tilt are clamped.
     */
    void setAbsolutePtz(PtzfInput ptzfInput, PtzData position) {
        if (ptzfInput == null) {
            Log.e(TAG, "setAbsolutePtz: ptzfInput is null");
            return;
        }
        if (position == null) {
            Log.e(TAG, "setAbsolutePtz: position is null");
            return;
        }
        setAbsolutePt(position);
        this.setAbsolute(PtzfType.Zoom, position.getZoom());

        onPtzValueSet(ptzfInput);

    }

    /**
     * Notifies with the given input after the move command.
     */
    void moveRelative(final PtzfInput ptzfInput, PtzfType ptzfType, int value) {
        if (ptzfInput == null) {
            Log.e(TAG, "moveRelative: ptzfInput is null");
            return;
        }

        moveRelative(ptzfType, value);
        onPtzValueSet(ptzfInput);
    }

    /**
     * Starts or stops continuous motion. Pan/tilt speed is first reset to the default, then the
     * direction is reduced to its sign (-1, 0 or 1) and sent to the HAL. Digital zoom has no
     * relative control, so a direction becomes an absolute zoom to the range minimum or maximum,
     * and 0 stops the digital zoom.
     */
    void moveRelative( PtzfType ptzfType, int direction ) {
        if (ptzfType == null) {
            Log.e(TAG, "moveRelative: position is null");
            return;
        }

        setPanTiltSpeed(PAN_TILT_DEFAULT_SPEED);

        if (direction > 0) {
            direction = 1;
        } else if (direction < 0) {
            direction = -1;
        }

        switch (ptzfType) {
            case Pan:
                mPTZFHalMgr.setPanRelCur(direction);
                break;

            case Tilt:
                mPTZFHalMgr.setTiltRelCur(direction);
                break;

            case Zoom:

                if (mIsDigitalZoom) {
                    if (direction == 0) {
                        stopMoveOfType(PtzfType.Zoom);
                        break;
                    }
                    final PtzfRange zoomRange = getRange(PtzfType.Zoom);
                    if (zoomRange == null) {
                        Log.e(TAG, "Application error. Null Zoom range is impossible here.");
                        break;
                    }
                    // Goes through the overload that takes an input, so listeners also get an
                    // Internal position update for this step.
                    setAbsolute(PtzfInput.Internal, PtzfType.Zoom, direction == -1 ? zoomRange.getMin() : zoomRange.getMax());
                } else {
                    mPTZFHalMgr.setZoomRelCtrl(direction);
                }
                break;
            }

    }

    /**
     * Sends pan and tilt as one packed relative command, then handles zoom through moveRelative,
     * and notifies once with the given input.
     */
    void moveRelativePtz(PtzfInput ptzfInput, PtzData directions) {
        Log.d(TAG, "moveRelativePtz " + ptzfInput + " " + directions);
        if (ptzfInput == null) {
            Log.e(TAG, "moveRelativePtz: ptzfInput is null");
            return;
        }
        if (directions == null) {
            Log.e(TAG, "moveRelativePtz: directions is null");
            return;
        }
        setPanTiltSpeed(PAN_TILT_DEFAULT_SPEED);

        // pan direction in the high byte, tilt direction in the low byte: 0x01 positive, 0xFF negative
        int panTilt = 0;

        // Example: pan positive and tilt negative give 0x01 << 8 | 0xFF, which is 0x01FF. If both
        // are zero, panTilt stays 0 and no pan/tilt command is sent.
        if (directions.getPan() != 0 ) {
            int value = (directions.getPan() > 0) ?  0x01 : 0xFF;
            panTilt |=  value << 8;
        }

        if (directions.getTilt() != 0 ) {
            int value = (directions.getTilt() > 0) ?  0x01 : 0xFF;
            panTilt |=  value;
        }

        // Before the new directions, this sends a 0 command, the same one stopMoveOfType uses to
        // stop pan and tilt.
        if (panTilt != 0) {
            mPTZFHalMgr.setPanTilt_Relative(0);
            Log.d(TAG, "moveMany: panTilt 0x" + String.format("%04X", panTilt));
            mPTZFHalMgr.setPanTilt_Relative(panTilt);
        }

        // A zoom direction of 0 goes to the stop branch, so a call with zero zoom halts any
        // running zoom.
        moveRelative(PtzfType.Zoom, directions.getZoom());

        onPtzValueSet(ptzfInput);
    }

    /**
     * Focus has no case here, so a Focus request does nothing.
     */
    void stopMoveOfType(PtzfType ptzType) {
        if (ptzType == null) {
            Log.e(TAG, "stopMoveOfType: ptzType is null");
            return;
        }

        Log.d(TAG, "stopMoveOfType " + ptzType );

        switch (ptzType) {
            case Pan:
                // no break: pan and tilt commands are accepted/executed together pan_tilt_relative()
            case Tilt:
                mPTZFHalMgr.setPanTilt_Relative(0);
                break;

            case Zoom:
                if (mIsDigitalZoom) {
                    mPTZFHalMgr.stopDigitalZoom(DIGITAL_ZOOM_MAIN_CAMERA_ID);
                } else {
                    mPTZFHalMgr.setZoomRelCtrl(0);
                }
                break;
        }
    }

    /**
     * Stopping Pan also stops tilt, through the shared pan/tilt command.
     */
    void stopMovePtz() {
        Log.d(TAG, "stopMovePtz");
        stopMoveOfType(PtzfType.Pan);
        stopMoveOfType(PtzfType.Zoom);
    }

    /**
     * Drives zoom to its minimum, which notifies listeners with Internal, then reads the pan/tilt
     * position and sets per-axis speeds toward the cosmetic center. Finally it asks the HAL to
     * move there and returns true when the HAL returns a positive value. If no center is
     * available, the speeds stay as they were.
     */
    boolean goCosmeticCenter() {
        final PtzfRange zoomRange = getRange(PtzfType.Zoom);
        if (zoomRange == null) {
            Log.e(TAG, "Application error. Null Zoom range is impossible here.");
        } else {
            setAbsolute(PtzfInput.Internal, PtzfType.Zoom, zoomRange.getMin());
        }

        final PtData currentPos = getAbsolutePt();
        final PtData finalPos = getCosmeticCenter();
        if (finalPos != null) {
            setPanTiltSpeed(PAN_TILT_DEFAULT_SPEED, currentPos, finalPos);
        }

        return mPTZFHalMgr.GoCosmeticCenter() > 0;
    }

    /**
     * Returns the HAL's values as they come, without byte swapping or clamping; returns null when
     * the HAL has none.
     */
    PtData getCosmeticCenter() {
        PTZFHalManager.HalPtData result = mPTZFHalMgr.GetCosmeticCenter();
        Log.d(TAG, "getCosmeticCenter() " + result);

        if (result == null) {
            return null;
        }

        PtData.Builder ptDataBuilder = new PtData.Builder();
        return ptDataBuilder.setPan(result.mPan).setTilt(result.mTilt).build();
    }

    /**
     * Analytics is told first; then each listener gets the input source of the change.
     */
    private void onPtzValueSet(@NonNull PtzfInput ptzfInput) {
        mPtzfAnalyticsManager.onMotionHappened(ptzfInput);
        mListenersDelegate.notifyListeners(listener -> listener.onPtzPositionUpdate(ptzfInput));
    }

    /**
     * Runs from init and from the reconnect callback, and synchronized keeps the two from
     * overlapping. The range cache is kept as it is.
     */
    private synchronized boolean doInit() {
        Log.d(TAG,  "do init"  );
        mIsDigitalZoom = ServiceConfiguration.isSwZoomFocus();
        setPanTiltSpeed(PAN_TILT_DEFAULT_SPEED);
        return true;
    }

}
