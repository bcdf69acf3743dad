/*
 * Streams frames from a camera2 device to a UVC HAL service, and turns the host's UVC control
 * requests into camera2 request settings or into pan, tilt, zoom, focus and AI-mode calls on two
 * injected communicators. A dedicated looper thread, HalServiceThread, receives every HAL event
 * and every internal timer message, so opening, closing, session rebuilds and control throttling
 * all happen in its message order. Camera2 device callbacks run on a separate background thread,
 * and frame callbacks run on the main looper. Each stream start opens the camera, or rebuilds the
 * session, from the current format, size and stored PU/CT values. Frames that arrive while
 * streaming are copied through Native into a shared buffer and signalled to the HAL with
 * handleFrame. PU and CT values live in mPuData and mCtData, are kept in a private settings file
 * between runs, and are reported back to the HAL after each applied change.
 */
package com.ralbeto.uvc.uvccameradelegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import androidx.annotation.NonNull;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.ralbeto.uvc.ptzfcommunicator.IAICVCommunicator;
import com.ralbeto.uvc.ptzfcommunicator.IPTZFCommunicator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import vendor.fih.hardware.logi_uvc.V1_0.Camera_PU;
import vendor.fih.hardware.logi_uvc.V1_0.Camera_control;
import vendor.fih.hardware.logi_uvc.V1_0.ILogiUVC;

public class UVCCameraDelegate {
    private static final String TAG = "UVCCamera";
    /**
     * UVC Processing Unit selector codes. handlePuControl matches them against msg.arg1 of a PU
     * change message.
     */
    private static final int UVC_PU_BACKLIGHT_COMPENSATION_CONTROL = 0x01;
    private static final int UVC_PU_BRIGHTNESS_CONTROL = 0x02;
    private static final int UVC_PU_CONTRAST_CONTROL = 0x03;
    private static final int UVC_PU_GAIN_CONTROL = 0x04;
    private static final int UVC_PU_POWER_LINE_FREQUENCY_CONTROL = 0x05;
    private static final int UVC_PU_SATURATION_CONTROL = 0x07;
    private static final int UVC_PU_SHARPNESS_CONTROL = 0x08;
    private static final int UVC_PU_WHITE_BALANCE_TEMPERATURE_CONTROL = 0x0A;
    private static final int UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO_CONTROL = 0x0B;

    /**
     * Camera Terminal selector codes matched by handleCTControl. They share that switch with the
     * offset extension-unit codes below.
     */
    private static final int UVC_CT_AE_MODE_CONTROL = 0x02;
    private static final int UVC_CT_AE_PRIORITY_CONTROL = 0x03;
    private static final int UVC_CT_EXPOSURE_TIME_ABSOLUTE_CONTROL = 0x04;
    private static final int UVC_CT_FOCUS_ABSOLUTE_CONTROL = 0x06;
    private static final int UVC_CT_FOCUS_AUTO_CONTROL = 0x08;
    private static final int UVC_CT_ZOOM_ABSOLUTE_CONTROL = 0x0B;
    private static final int UVC_CT_ZOOM_RELATIVE_CONTROL = 0x0C;
    private static final int UVC_CT_PANTILT_RELATIVE_CONTROL = 0x0E;

    /**
     * Extension-unit selectors are shifted by XU_OFFSET so they can never equal a CT code in
     * handleCTControl's switch. Mode control 2 becomes 102, which stays distinct from
     * UVC_CT_AE_MODE_CONTROL, also 2.
     */
    private static final int XU_OFFSET = 100;
    private static final int UVC_XU_MODE_CONTROL = 2 + XU_OFFSET;
    private static final int UVC_XU_PANTILT_CONTROL_PAN = 12 + XU_OFFSET;
    private static final int UVC_XU_PANTILT_CONTROL_TIL = 112 + XU_OFFSET;
    private static final int UVC_XU_CROP_ASSIST_CONTROL = 24 + XU_OFFSET;

    /**
     * A second offset range for the auto-frame selectors: 2 + 500 gives 502 for
     * XU_ZR_AUTO_FRAME_CONTROL.
     */
    private static final int XU_ZR_OFFSET = 500;
    private static final int XU_ZR_AUTO_FRAME_AVAILABLE = 1 + XU_ZR_OFFSET;
    private static final int XU_ZR_AUTO_FRAME_CONTROL = 2 + XU_ZR_OFFSET;

    /**
     * Camera open progress. The field is static, so all instances share it. It becomes OPENING
     * after openCamera, OPENED in onOpened, CLOSING in closeCamera and CLOSED in onClosed, and it
     * is only read for logging.
     */
    private static final int CAMERA_STATE_INITIAL = 0;
    private static final int CAMERA_STATE_OPENING = 1;
    private static final int CAMERA_STATE_OPENED = 2;
    private static final int CAMERA_STATE_CLOSING = 3;
    private static final int CAMERA_STATE_CLOSED = 4;
    private static int mCameraState = CAMERA_STATE_INITIAL;
    private static Object mCameraStateObj = new Object();

    private static final boolean DISABLE_CAPTURE_CALLBACK = true;
    private static final boolean ENABLE_SINGLE_CAPTURE = false;
    private final String FORMAT_YUV = "yuv";
    private final String FORMAT_MJPG = "mjpg";

    /**
     * Property names. Those that are read go through the reflected SystemProperties.get with a
     * default of "0", which every reader treats the same as an empty value.
     */
    private final String UVC_CONTROL_PROP = "vendor.uvc.control";
    private final String UVC_CONTROL_JPG_PROP = "vendor.uvc.jpg_quality";
    private final String UVC_CONTROL_DEBUG = "log.tag.uvc";
    private final String UVC_CONTROL_CAMERA_ID = "vendor.uvc.camera.id";
    private final String UVC_CONTROL_DEBUGJPG_PROP = "vendor.uvc.debugjpg";
    private final String UVC_ZOOM_BY_BRIGHTNESS = "vendor.uvc.zoom.by.brightness";
    private final String UVC_WBT_OFF = "vendor.uvc.WBT_OFF";
    private Context mContext;
    /**
     * These fields are volatile because the HAL thread writes them while the main-looper image
     * listener and outside callers read them.
     */
    private volatile UVCCameraState mState = UVCCameraState.Stopped;
    private volatile String mFormat = FORMAT_MJPG;
    /**
     * JPEG quality applied to MJPEG requests. checkDebugProperty resets it from a property on
     * every session build.
     */
    private byte mJpegQuality = 90;
    private volatile int mMaxWidth = 3840;
    private volatile int mMaxHeight = 2160;
    private volatile int mFPS = 30;
    /**
     * Last post-RAW boost reported by a capture result; setIsoValue sends it back in manual
     * exposure. It starts at 100, which the result arithmetic treats as no boost (x100/100).
     */
    private Integer mPostRawSensitivity = 100;


    private boolean mDebug = false;
    private boolean mDebugJPEG = false;
    private boolean mDebugDigitalZoom = false;
    private boolean mWBTOff = false;
    /**
     * Manual white-balance temperature used while the WBT_OFF property is set. createCameraSession
     * replaces it with that property's numeric value.
     */
    private Integer mWBT = 6400;

    // Test properties
    private static final boolean mDebugAutoTest = false;
    private static final boolean mDebugSaveImage = false;
    /**
     * Counts MJPEG frames written while mDebugJPEG is on; only the first 10 frames are sent.
     */
    private int mJPEGcounter = 0;


    private String mCameraId = "0";

    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mCaptureSession;
    /**
     * Wraps the capture-request builder so that set and addTarget calls made before the first
     * session log an error and do nothing, instead of throwing.
     */
    private CaptureRequestBuilderDelegate mPreviewRequestBuilder = new CaptureRequestBuilderDelegate();
    /**
     * Last request built from the builder. changeSession, repeatCapture and the repeating request
     * all use it.
     */
    private CaptureRequest mPreviewRequest;

    /**
     * Reader whose surface is the session's only output. It is recreated on every session build
     * with the current format and size.
     */
    private ImageReader mImageReader;
    private static final boolean DEBUG_MJPEG_CRASH = false;
    private ImageReader mImageReader2;
    /**
     * Looper thread that receives camera2 device callbacks; its handler is passed to
     * CameraManager.openCamera.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * Looper thread that serialises HAL events, control updates and the delayed open and close
     * timers.
     */
    private HalServiceThread mHalServiceThread;
    /**
     * Internal message codes for HalServiceThread. HAL events use what values 1 to 6, so these
     * codes start at 98 and at 1000 to keep the two sets apart.
     */
    private static final int HAL_SERVICE_SUB = 99;
    private static final int HAL_SERVICE_SUB_PTZ = 98;
    private static final int UPDATE_PU_CONTROL = 1000;
    private static final int UPDATE_CT_CONTROL = 2000;
    private static final int UPDATE_ZOOM = 2001;
    private static final int UPDATE_PT_MODE = 2002;
    private static final int UPDATE_PT = 2003;
    private static final int CLOSE_CAMERA_LATER = 2004;
    /**
     * Delay before an idle camera is closed. A stream start inside this window cancels the close,
     * so a quick stop and restart keeps the device open.
     */
    private static final long CLOSE_CAMERA_LATER_TIME_MS = 2000;
    private static final int REPEATING_CAPTURE = 2005;
    private static final int GOTO_HOME_LATER = 2006;
    /**
     * Delay before the pan/tilt returns to its centre after streaming stops.
     */
    private static final long GOTO_HOME_LATER_TIME_MS = 5000;

    /**
     * Cookies passed to linkToDeath. serviceDied compares against them to tell which service died.
     */
    private static final long mDeathBinderCookie = 9999;
    private static final long mDeathBinderCookiePTZ = 9998;
    private UVCHalStateCallback mHalStateCallback;
    private UVCPUControlCallback mUVCPUControlCallback;
    private UVCCameraControlCallback mUVCCameraControlCallback;
    /**
     * Holds one permit. It is taken from openCamera until onOpened and from closeCamera until
     * onClosed, so an open and a close cannot overlap.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * True between a successful init and uninit. It turns a second init or uninit into a no-op
     * that returns false.
     */
    private boolean mRunning = false;
    /**
     * Static so that the boot receiver, which has no instance, can set it.
     */
    private static boolean mBootComplete = false;
    /**
     * Reflected SystemProperties class and its get(String, String) method, filled in by init.
     */
    private Class<?> getPropClass;
    private Method getPropMethod;
    private PowerManager.WakeLock mWakeLock;
    private int testCount = 0;


    /**
     * Minimum spacing, in milliseconds, between applied control updates and between zoom commands.
     */
    private static final long CAMERA_CTRL_REFRESH_RATE = 200;
    /**
     * Times of the last immediately applied PU/CT update and of the last zoom command. The
     * throttles in the HAL thread measure elapsed time from these.
     */
    private Instant mPrevPUcmd = Instant.now();
    private Instant mPrevZoomcmd = Instant.now();

    /**
     * Vendor-tag keys written to the request builder for saturation, contrast, sharpness and
     * manual white-balance temperature.
     */
    private static final CaptureRequest.Key<Integer> KEY_SATURATION = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.saturation.use_saturation", Integer.class);
    private static final CaptureRequest.Key<Integer> KEY_CONTRAST = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.contrast.level", Integer.class);
    private static final CaptureRequest.Key<Integer> KEY_SHARNESS = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.sharpness.strength", Integer.class);
    private static final CaptureRequest.Key<Integer> KEY_AWB = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.manualWB.color_temperature", Integer.class);

    private static CaptureRequest.Key<float[]> MANUAL_WB_GAINS = new CaptureRequest.Key<float[]>(
            "org.codeaurora.qcamera3.manualWB.gains", float[].class);

    private static CaptureRequest.Key<Byte> DISABLE_FPS_LIMIT =
            new CaptureRequest.Key<>("org.quic.camera.manualExposure.disableFPSLimits",
                    Byte.class);

    /**
     * Vendor-tag key that setFPSx writes with mFPS.
     */
    private static CaptureRequest.Key<Integer> TARGET_FPS =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.sensor_meta_data.targetFPS",
                    Integer.class);

    /**
     * True from openCamera until closeCamera finishes. The HAL thread checks it before opening,
     * resetting or scheduling a close.
     */
    private boolean mCameraOpened = false;
    /**
     * True while the host is streaming. Frames and PU updates are dropped while it is false.
     */
    private boolean mStartStreaming = false;

    private ILogiUVC mLogitchUVCHal;
    private IPTZFCommunicator mPTZFCommunicator;
    /**
     * The same communicator as the constructor argument. It is final so that resubscription after
     * a service death can re-init it while mPTZFCommunicator is null.
     */
    private final IPTZFCommunicator mPTZFService;

    private IAICVCommunicator mAICVCommunicator;

    @SuppressWarnings("SpellCheckingInspection")
    private Camera_PU mPuData;
    private Camera_PU mPuDataDefine;
    @SuppressWarnings("SpellCheckingInspection")
    private Camera_control mCtData;
    private Camera_control mCtDataDefine;
    /**
     * Absolute pan/tilt target, with pan in the upper 32 bits and tilt in the lower 32 bits.
     */
    private long mPanTiltSeconds = 0;

    private XUControl mXUControl;

    // UVC camera listener
    private ListenerDelegate<IUVCCameraListener> mListenerDelegate = new ListenerDelegate<>();

    /**
     * Fans camera events out to registered listeners. The methods are synchronized so add and
     * remove cannot change the list during a dispatch. Each listener's exception is logged and
     * skipped, so the remaining listeners still get the event.
     */
    private class ListenerDelegate<I extends IUVCCameraListener> {
        private List<I> mListeners = new ArrayList<>();

        public synchronized void add(I listener) {
            if (listener == null) {
                return;
            }
            mListeners.add(listener);
        }

        public synchronized void remove(I listener) {
            if (listener == null) {
                return;
            }
            mListeners.remove(listener);
        }

        /**
         * Runs on the caller's thread: the init or uninit caller, the main looper for
         * StreamStarted, or the HAL thread for StreamStopped.
         */
        public synchronized void onUVCCameraStateUpdate(UVCCameraState state) {
            for (I listener : mListeners) {
                try {
                    listener.onUVCCameraStateUpdate(state);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to invoke UVC listener", e);
                }
            }
        }

        /**
         * Dispatched from the HAL thread when the host picks a new format.
         */
        public synchronized void onUVCCameraFormatChanged(UVCCameraFormat format) {
            for (I listener : mListeners) {
                try {
                    listener.onUVCCameraFormatChanged(format);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to invoke UVC listener", e);
                }
            }
        }

        public synchronized void onUVCCameraResolutionChanged(int w, int h) {
            for (I listener : mListeners) {
                try {
                    listener.onUVCCameraResolutionChanged(w, h);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to invoke UVC listener", e);
                }
            }
        }

        public synchronized void onUVCCameraFPSChanged(int fps) {
            for (I listener : mListeners) {
                try {
                    listener.onUVCCameraFPSChanged(fps);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to invoke UVC listener", e);
                }
            }
        }
    }

    /**
     * Holds the current CaptureRequest.Builder. Every accessor logs and returns early until
     * createCaptureRequest has run. Each createCaptureRequest call replaces the builder, which
     * drops every earlier setting and target.
     */
    private class CaptureRequestBuilderDelegate {
        private CaptureRequest.Builder mRequestBuilder;

        public void createCaptureRequest(CameraDevice camDev, int templateType) throws Exception {
            mRequestBuilder = camDev.createCaptureRequest(templateType);
        }

        public void addTarget(@NonNull Surface outputTarget) {
            if (mRequestBuilder == null) {
                Log.e(TAG, "CaptureRequest.Builder hasn't created");
                return;
            }
            mRequestBuilder.addTarget(outputTarget);
        }

        public void removeTarget(@NonNull Surface outputTarget) {
            if (mRequestBuilder == null) {
                Log.e(TAG, "CaptureRequest.Builder hasn't created");
                return;
            }
            mRequestBuilder.removeTarget(outputTarget);
        }

        public <T> void set(@NonNull CaptureRequest.Key<T> key, T value) {
            if (mRequestBuilder == null) {
                Log.e(TAG, "CaptureRequest.Builder hasn't created");
                return;
            }
            mRequestBuilder.set(key, value);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(@NonNull CaptureRequest.Key<T> key) {
            if (mRequestBuilder == null) {
                Log.e(TAG, "CaptureRequest.Builder hasn't created");
                return null;
            }
            return (T) mRequestBuilder.get(key);
        }

        /**
         * Returns null until a builder exists.
         */
        public CaptureRequest build() {
            if (mRequestBuilder == null) {
                Log.e(TAG, "CaptureRequest.Builder hasn't created");
                return null;
            }

            return mRequestBuilder.build();
        }

        /**
         * Gives the raw builder to VendorTagUtil, which sets tags on it directly. It is null
         * before the first session.
         */
        public CaptureRequest.Builder getBuilder() {
            return mRequestBuilder;
        }
    }

    /**
     * Stores the communicator twice (see mPTZFService) and builds the XUControl. Nothing starts
     * until init runs.
     */
    public UVCCameraDelegate(Context context, IPTZFCommunicator communicator, IAICVCommunicator ai) {
        Log.d(TAG, "UVCCameraDelegate created");
        mContext = context;
        mPTZFCommunicator = communicator;
        mPTZFService = communicator;
        mAICVCommunicator = ai;
        mXUControl = new XUControl(context, communicator);
    }

    public void registerListener(IUVCCameraListener listener) {
        mListenerDelegate.add(listener);
    }

    public void unregisterListener(IUVCCameraListener listener) {
        mListenerDelegate.remove(listener);
    }

    public UVCCameraState getState() {
        return mState;
    }

    /**
     * Maps the internal format string to the public enum. Any unknown string is reported as MJPEG.
     */
    public UVCCameraFormat getFormat() {
        switch (mFormat) {
            case FORMAT_YUV:
                return UVCCameraFormat.YUY2;
            case FORMAT_MJPG:
                return UVCCameraFormat.MJPEG;
            default:
                Log.e(TAG, "Unhandled format=" + mFormat);
                return UVCCameraFormat.MJPEG;
        }
    }

    /**
     * Returns a new object holding the last size the host asked for, which is the size the next
     * session's reader uses.
     */
    public UVCCameraResolution getResolution() {
        return new UVCCameraResolution(mMaxWidth, mMaxHeight);
    }

    /**
     * Last frame rate accepted from the HAL; it starts at 30.
     */
    public int getFPS() {
        return mFPS;
    }

    /**
     * Sets the static boot flag. Until the flag is set, the first stream-start or connected event
     * from the HAL is postponed by 5 seconds.
     */
    public static class BootCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // Boot Completed !
                Log.e(TAG, "mBootCompleteReceiver.onReceive ACTION_BOOT_COMPLETED");
                mBootComplete = true;
            } else {
                Log.e(TAG, "mBootCompleteReceiver.onReceive could not handle: " + intent);
            }
        }
    }

    /**
     * Stores the state before dispatching, so a listener that calls getState during the callback
     * sees the new value.
     */
    private void updateUvcCameraState(UVCCameraState state) {
        mState = state;

        mListenerDelegate.onUVCCameraStateUpdate(mState);
    }

    /**
     * Bits of the feature byte in a crop-assist value, tested by setExecutionMode.
     */
    private static final int XU_MODE_AICV_ENABLE = 1;
    private static final int XU_MODE_PTZ_ENABLE = 2;

    /**
     * Prepares the default and the live PU/CT structs. Live values come from the settings file.
     * When readSettingData returns true (no usable file), the same defaults are written into the
     * live structs, overwriting any partly read values. In hex terms, 0x14d is 333 exposure units,
     * 0x64 is a gain of 100 and 0x0af0 is 2800.
     */
    private void initdata() {
        mCtData = new Camera_control();
        mCtDataDefine = new Camera_control();

        mCtDataDefine.UVC_CT_AE_MODE = 0x02;
        mCtDataDefine.UVC_CT_AE_PRIORITY = 0x01;
        mCtDataDefine.UVC_CT_EXP_TIME_ABS = 0x14d;
        mCtDataDefine.UVC_CT_FOCUS_ABS = 10;
        mCtDataDefine.UVC_CT_FOCUS_AUTO = 1;
        mCtDataDefine.UVC_CT_ZOOM_ABS = 100;
        mCtDataDefine.UVC_CT_PANTILT_RELATIVE = 0;

        mPuDataDefine = new Camera_PU();
        mPuData = new Camera_PU();

        mPuDataDefine.UVC_PU_BACKLIGHT_COMPENSATION = 0;
        mPuDataDefine.UVC_PU_BRIGHTNESS = 0;
        mPuDataDefine.UVC_PU_CONTRAST = 0x06;
        mPuDataDefine.UVC_PU_GAIN = 0x64;
        mPuDataDefine.UVC_PU_PWF = 2;
        mPuDataDefine.UVC_PU_SATURATION = 0x05;
        mPuDataDefine.UVC_PU_SHARPNESS = 0x02;
        mPuDataDefine.UVC_PU_WBT = 0x0af0;
        mPuDataDefine.UVC_PU_WBT_AUTO = 1;
        if (readSettingData()) {
            mCtData.UVC_CT_AE_MODE = 0x02;
            mCtData.UVC_CT_AE_PRIORITY = 0x01;
            mCtData.UVC_CT_EXP_TIME_ABS = 0x14d;
            mCtData.UVC_CT_FOCUS_ABS = 10;
            mCtData.UVC_CT_FOCUS_AUTO = 1;
            mCtData.UVC_CT_ZOOM_ABS = 100;
            mCtData.UVC_CT_PANTILT_RELATIVE = 0;

            mPuData.UVC_PU_BACKLIGHT_COMPENSATION = 0;
            mPuData.UVC_PU_BRIGHTNESS = 0;
            mPuData.UVC_PU_CONTRAST = 0x06;
            mPuData.UVC_PU_GAIN = 0x64;
            mPuData.UVC_PU_PWF = 2;
            mPuData.UVC_PU_SATURATION = 0x05;
            mPuData.UVC_PU_SHARPNESS = 0x02;
            mPuData.UVC_PU_WBT = 0x0af0;
            mPuData.UVC_PU_WBT_AUTO = 1;
        }
    }

    private final static String strSettingFileName = "/Setting";

    /**
     * Writes 16 ints, seven CT values then nine PU values, as 64 big-endian bytes and replaces the
     * file each time. readSettingData reads the same order, so the two methods must change
     * together. Nothing is written if the app data directory is absent.
     */
    private void storeSettingData() {

        try {
            File dataDir = mContext.getDataDir();
            if (!dataDir.exists()) {
                return;
            }
            String SettingFilePath = dataDir.getAbsolutePath() + strSettingFileName;

            FileOutputStream fos = new FileOutputStream(SettingFilePath);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeInt(mCtData.UVC_CT_AE_MODE);
            dos.writeInt(mCtData.UVC_CT_AE_PRIORITY);
            dos.writeInt(mCtData.UVC_CT_EXP_TIME_ABS);
            dos.writeInt(mCtData.UVC_CT_FOCUS_ABS);
            dos.writeInt(mCtData.UVC_CT_FOCUS_AUTO);
            dos.writeInt(mCtData.UVC_CT_ZOOM_ABS);
            dos.writeInt(mCtData.UVC_CT_PANTILT_RELATIVE);

            dos.writeInt(mPuData.UVC_PU_BACKLIGHT_COMPENSATION);
            dos.writeInt(mPuData.UVC_PU_BRIGHTNESS);
            dos.writeInt(mPuData.UVC_PU_CONTRAST);
            dos.writeInt(mPuData.UVC_PU_GAIN);
            dos.writeInt(mPuData.UVC_PU_PWF);
            dos.writeInt(mPuData.UVC_PU_SATURATION);
            dos.writeInt(mPuData.UVC_PU_SHARPNESS);
            dos.writeInt(mPuData.UVC_PU_WBT);
            dos.writeInt(mPuData.UVC_PU_WBT_AUTO);

            dos.close();
        } catch (IOException e) {
            System.out.println("IOException : " + e);
        }
    }

    /**
     * Returns true when defaults should be applied: the directory is missing, the file is missing
     * or empty, or any read fails. A file shorter than 64 bytes makes readInt throw EOFException,
     * which is an IOException, so this case also returns true and initdata overwrites the partial
     * values. Returns false only after all 16 ints are read.
     */
    private boolean readSettingData() {
        DataInputStream dos = null;


        try {
            File dataDir = mContext.getDataDir();
            if (!dataDir.exists()) {
                return true;
            }
            String SettingFilePath = dataDir.getAbsolutePath() + strSettingFileName;

            FileInputStream fos = new FileInputStream(SettingFilePath);
            dos = new DataInputStream(fos);
            if (dos.available() <= 0) {
                return true;
            }
            mCtData.UVC_CT_AE_MODE = dos.readInt();
            mCtData.UVC_CT_AE_PRIORITY = dos.readInt();
            mCtData.UVC_CT_EXP_TIME_ABS = dos.readInt();
            mCtData.UVC_CT_FOCUS_ABS = dos.readInt();
            mCtData.UVC_CT_FOCUS_AUTO = dos.readInt();
            mCtData.UVC_CT_ZOOM_ABS = dos.readInt();
            mCtData.UVC_CT_PANTILT_RELATIVE = dos.readInt();

            mPuData.UVC_PU_BACKLIGHT_COMPENSATION = dos.readInt();
            mPuData.UVC_PU_BRIGHTNESS = dos.readInt();
            mPuData.UVC_PU_CONTRAST = dos.readInt();
            mPuData.UVC_PU_GAIN = dos.readInt();
            mPuData.UVC_PU_PWF = dos.readInt();
            mPuData.UVC_PU_SATURATION = dos.readInt();
            mPuData.UVC_PU_SHARPNESS = dos.readInt();
            mPuData.UVC_PU_WBT = dos.readInt();
            mPuData.UVC_PU_WBT_AUTO = dos.readInt();

            dos.close();
        } catch (IOException e) {
            System.out.println("IOException : " + e);
            return true;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    System.out.println("IOException : " + e);
                }
            }
        }
        return false;
    }


    /**
     * Returns false without side effects when already running. The order matters: initdata loads
     * settings before XUControl.init, and both threads exist before any state is announced.
     * Listeners then see Initialized followed by Started.
     */
    public boolean init() {

        Log.d(TAG, "init()");

        if (mRunning == true) {
            Log.d(TAG, "Already initialized.");
            return false;
        }

        try {
            // Reflection reaches the hidden SystemProperties.get(key, default). If the lookup
            // fails, only the error is logged and init continues.
            getPropClass = Class.forName("android.os.SystemProperties");
            getPropMethod = getPropClass.getMethod("get", String.class, String.class);
        } catch (Exception e) {
            Log.e(TAG, "create class or method exception", e);
        }

        initdata();
        mXUControl.init();
        startThreads();
        startBackgroundThread();
        mRunning = true;
        updateUvcCameraState(UVCCameraState.Initialized);
        updateUvcCameraState(UVCCameraState.Started);
        return true;
    }

    /**
     * Closes the camera while the background thread that delivers its callbacks is still running,
     * then stops both threads. Settings are stored here as well, because closeCamera returns
     * before storing when no camera was open.
     */
    public boolean uninit() {
        Log.d(TAG, "uninit()");

        if (mRunning == false)
            return false;

        mRunning = false;
        closeCamera();
        stopBackgroundThread();
        stopThreads();
        updateUvcCameraState(UVCCameraState.Stopped);
        storeSettingData();
        mXUControl.store();
        return true;
    }

    /**
     * The open/close semaphore is taken in openCamera and closeCamera and given back here by the
     * device callbacks. onDisconnected and onError release it, when the device had not opened yet,
     * before calling closeCamera, which takes it again.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        // Builds the session right away on the background thread. The state is marked OPENED only
        // after createCameraSession returns.
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            createCameraSession();
            Log.d(TAG, "CameraDevice.StateCallback onOpened");
            mCameraState = CAMERA_STATE_OPENED;
        }

        // Second half of closeCamera's handshake: releases the permit that closeCamera took.
        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            Log.d(TAG, "CameraDevice.StateCallback onClosed");
            mCameraOpenCloseLock.release();
            mCameraState = CAMERA_STATE_CLOSED;
        }

        // Stores the reported device even when onOpened never ran, so closeCamera's close()
        // reaches it and a later onClosed returns the permit.
        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            if (mCameraDevice == null) {
                mCameraOpenCloseLock.release();
            }
            mCameraDevice = cameraDevice;
            closeCamera();
            Log.e(TAG, "CameraDevice.StateCallback onDisconnected");
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            if (mCameraDevice == null) {
                mCameraOpenCloseLock.release();
            }
            mCameraDevice = cameraDevice;
            closeCamera();
            Log.e(TAG, "CameraDevice.StateCallback onError code = " + error);
        }

    };


    /**
     * Seventeen sizes, indexed 0 to 16, used only by the auto-test helpers.
     */
    private Size[] resolutions = {new Size(176, 144), new Size(320, 180), new Size(320, 240),
            new Size(352, 288), new Size(480, 270), new Size(640, 360), new Size(640, 480),
            new Size(800, 448), new Size(848, 480), new Size(800, 600), new Size(960, 540),
            new Size(1024, 576), new Size(1280, 720), new Size(1600, 896), new Size(1920, 1080),
            new Size(2560, 1440), new Size(3840, 2160)};

    /**
     * Copies one table entry into the size that the next session uses.
     */
    private void setResolution(int index) {
        mMaxWidth = resolutions[index].getWidth();
        mMaxHeight = resolutions[index].getHeight();
    }

    int resolution_index = 0;
    int cycle_count = 0;

    /**
     * Fixed test setting: YUV at 3840x2160.
     */
    private void setResolutionForAutoTest_SAVEIMAGE() {
        mFormat = FORMAT_YUV;
        mMaxWidth = 3840;
        mMaxHeight = 2160;
    }

    /**
     * Applies the current index, then advances it. The post-increment compares the old value, so
     * after index 16 (3840x2160) is applied the index returns to 0 and the format flips between
     * MJPEG and YUV. Each format therefore runs through all 17 sizes in turn.
     */
    private void setResolutionForAutoTest() {

        setResolution(resolution_index);

        if (resolution_index++ >= 16) {
            resolution_index = 0;
            if (!FORMAT_MJPG.equals(mFormat)) {
                mFormat = FORMAT_MJPG;
            } else {
                mFormat = FORMAT_YUV;
            }
        }
    }

    /**
     * Writes the latest YUV_420_888 frame to a file as a packed 2-bytes-per-pixel image. Each pass
     * of the inner loop handles a 2x2 block: two Y samples from row j and two from row j+1 share
     * one chroma pair, and both output rows are written as Y, v0, Y, u0. For a 4x2 image the
     * output row stride is 8 bytes and the file is 16 bytes.
     */
    private void saveImage(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image != null) {
            // get Y
            String strFilePath = "/data/uvc/Frame_" + testCount + ".YUV";
            try {
                FileOutputStream fos = new FileOutputStream(strFilePath);
                DataOutputStream dos = new DataOutputStream(fos);

                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bufY = new byte[buffer.capacity()];
                buffer.get(bufY);

                buffer = image.getPlanes()[1].getBuffer();
                byte[] bufU = new byte[buffer.capacity()];
                buffer.get(bufU);

                buffer = image.getPlanes()[2].getBuffer();
                byte[] bufV = new byte[buffer.capacity()];
                buffer.get(bufV);

                int yByteStride = image.getPlanes()[0].getRowStride();
                int uByteStride = image.getPlanes()[1].getRowStride();

                int yPixelStride = image.getPlanes()[0].getPixelStride();

                int width = image.getWidth();
                int height = image.getHeight();

                int outputPixelStride = width * 2;
                int len = width * height * 2;
                int inscribedXMax = width;
                int inscribedYMax = height;

                int i, j;
                int offsetY;
                int offsetU;
                int offsetColor;
                byte[] colors = new byte[len];

                for (j = 0; j < inscribedYMax; j += 2) {
                    offsetColor = j * outputPixelStride;
                    offsetY = j * yByteStride;
                    // There are half as many chroma rows as luma rows, so luma row j reads chroma
                    // row j/2.
                    offsetU = j * uByteStride / 2;
                    for (i = 0; i < inscribedXMax; i += 2) {
                        byte v0 = bufU[offsetU];
                        byte u0 = bufV[offsetU];
                        colors[offsetColor] = bufY[offsetY];
                        colors[offsetColor + 1] = v0;
                        colors[offsetColor + 2] = bufY[offsetY + yPixelStride];
                        colors[offsetColor + 3] = u0;

                        // Same pixels of the next output row
                        int nextRowOffsetColor = offsetColor + outputPixelStride;
                        colors[nextRowOffsetColor] = bufY[offsetY + yByteStride];
                        colors[nextRowOffsetColor + 1] = v0;
                        colors[nextRowOffsetColor + 2] = bufY[offsetY + yByteStride + yPixelStride];
                        colors[nextRowOffsetColor + 3] = u0;

                        // Per 2x2 block, the luma offset steps two bytes, the output offset four
                        // bytes and the chroma offset two bytes.
                        offsetY += 2;
                        offsetColor += 4;
                        offsetU += 2;
                    }
                }
                dos.write(colors, 0, len);
                dos.close();
            } catch (IOException e) {
                System.out.println("IOException : " + e);
            }

            // Closing returns the buffer to the reader. A write failure still reaches this close,
            // because the catch sits inside the null check.
            image.close();
        }
    }

    private long firstTime = 0;
    private long lastTime = 0;

    /**
     * Runs on the main looper for each reader callback. The counters time the first 100 frames
     * after each session build, since createCameraSession resets testCount. After that the else
     * branch fires at 10100, 20100 and so on, each time logging the time since the previous log,
     * which covers 10000 frames.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener =
        new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image;

                if (testCount == 0) {
                    Log.d(TAG, "onImageAvailable " + mFormat + " Res:" + mMaxWidth + "x"
                            + mMaxHeight);
                    firstTime = System.nanoTime();
                    cycle_count++;
                }
                testCount++;

                if (testCount == 100) {
                    lastTime = System.nanoTime();

                    Log.d(TAG, cycle_count + ":" + mFormat + " Res:" + mMaxWidth + "x" + mMaxHeight
                            + " 100 frames time=" + (lastTime - firstTime));
                } else if (testCount % 10000 == 100) {
                    firstTime = lastTime;

                    lastTime = System.nanoTime();

                    Log.d(TAG, cycle_count + ":" + mFormat + " Res:" + mMaxWidth + "x" + mMaxHeight
                            + " 10000 frames time=" + (lastTime - firstTime));
                }

                long currentTime = 0;
                // acquireLatestImage drops older queued frames, so a slow handler skips frames
                // instead of falling behind. Every acquired image is closed on each path.
                image = reader.acquireLatestImage();
                if (image != null) {
                    // Frames that arrive while the host is not streaming are discarded.
                    if (mStartStreaming == false) {
                        image.close();
                        return;
                    }
                    if (mDebug) {
                        currentTime = System.nanoTime();
                    }
                    if (handleImageData(image)) {
                        image.close();
                        if (mDebug) {
                            long endTime = System.nanoTime();
                            Log.d(TAG, mFormat + " Res:" + mMaxWidth + "x" + mMaxHeight
                                    + " Tatol time:" + (endTime - currentTime));
                        }
                    } else {
                        image.close();
                    }
                }
            }
        };

    /**
     * Drains a second reader by closing each image it delivers.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener2 =
        new ImageReader.OnImageAvailableListener() {
            private int count = 0;

            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
        };

    /**
     * Re-read on every session build, so property changes take effect at the next stream start.
     * For quality, an empty value or 0 means 90; otherwise the parsed value is narrowed to a byte,
     * so 85 stays 85. For debug, bit 0 of the mask turns timing logs on: 3 turns them on and 2
     * turns them off. A failed read or parse keeps the previous value.
     */
    private void checkDebugProperty() {
        String r;
        int debugMask;
        int debugLog = 0x1;

        try {
            r = (String) getPropMethod.invoke(getPropClass, UVC_CONTROL_JPG_PROP, "0");
            if (r.isEmpty() || "0".equals(r)) {
                mJpegQuality = 90;
            } else {
                mJpegQuality = (byte) Integer.parseInt(r.trim());
            }
        } catch (Exception e) {
            Log.i(TAG, "resetSession", e);
        }

        try {
            r = (String) getPropMethod.invoke(getPropClass, UVC_CONTROL_DEBUG, "0");
            debugMask = Integer.parseInt(r);
            Log.i(TAG, "checkDebugProperty " + UVC_CONTROL_DEBUG + "=" + debugMask);
            if (debugMask == 0) {
                mDebug = false;
            } else {
                if ((debugMask & debugLog) == debugLog) {
                    mDebug = true;

                } else {
                    mDebug = false;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "resetSession", e);
        }

    }

    /**
     * Rebuilds the session on the open device so that new format, size or FPS values take effect.
     * The old session is stopped and closed before its reader is closed, and then a fresh builder,
     * reader and session are made.
     */
    private synchronized void resetSession() {
        Log.d(TAG, "resetSession");

        checkDebugProperty();

        // Stop image reader
        closeSession();
        closeImageReader();

        createCameraSession();
    }

    /**
     * Writes mFPS into the target-FPS vendor tag.
     */
    private void setFPSx() {
        mPreviewRequestBuilder.set(TARGET_FPS, mFPS);
    }

    /**
     * Chooses the AE frame-rate range. AE priority 0 fixes the rate; any other priority lets auto
     * exposure drop to 15. Only 60 is treated specially, so an mFPS of 24 gives 30-30 or 15-30.
     */
    private void setFPS() {
        try {
            if (mCtData.UVC_CT_AE_PRIORITY == 0) {
                if (mFPS == 60) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                            new Range<Integer>(60, 60));
                } else {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                            new Range<Integer>(30, 30));
                }
            } else {
                if (mFPS == 60) {
                    // Keep auto and set fps range to 15 - 60
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                            new Range<Integer>(15, 60));
                } else {
                    // Keep auto and set fps range to 15 - 30
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                            new Range<Integer>(15, 30));
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "setFPS", e);
        }
    }

    /**
     * Issues one capture of the last built request, with no callback, on the main looper.
     */
    private synchronized void repeatCapture() {

        try {
            mCaptureSession.capture(mPreviewRequest, null,
                    new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            Log.i(TAG, "repeatCapture", e);
        }

    }

    /**
     * Applies the builder changes gathered by handlePuControl and handleCTControl. It reasserts
     * auto control mode, focus, JPEG settings and FPS, builds a new request and swaps the
     * repeating request. The HAL is then told the current PU/CT values.
     */
    private synchronized void changeSession() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        setFocusValue();

        // JPEG fields are set only for MJPEG; a YUV session keeps the template values.
        if (FORMAT_MJPG.equals(mFormat)) {
            mPreviewRequestBuilder.set(CaptureRequest.JPEG_QUALITY, mJpegQuality);
            mPreviewRequestBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new android.util.Size(
                    0, 0));
        }

        setFPS();

        // build snapshots the builder, so later set calls do not affect the running request until
        // the next build.
        mPreviewRequest = mPreviewRequestBuilder.build();

        // Restart the repeating request with the updated settings.
        try {
            mCaptureSession.stopRepeating();
            mCaptureSession.setRepeatingRequest(mPreviewRequest, null,
                    new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            Log.i(TAG, "setRepeatingRequest ", e);
        }

        notifyCameraSetting();
    }

    /**
     * Pushes both live structs to the HAL. Any failure, including a null HAL reference, is only
     * printed.
     */
    private void notifyCameraSetting() {

        try {
            mLogitchUVCHal.notifyCameraPU(mPuData);
            mLogitchUVCHal.notifyCameraControl(mCtData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }catch ( Exception e)
        {
            e.printStackTrace();
        }
        finally {

        }
    }

    /**
     * Stops the repeat, drops in-flight captures and then closes, so no capture is still queued
     * against a reader that is about to close.
     */
    private void closeSession() {
        try {
            if (mCaptureSession != null) {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
                mCaptureSession.close();
                mCaptureSession = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees unused buffers before closing. Callers run closeSession first, so the session no
     * longer targets this surface.
     */
    private void closeImageReader() {
        if (null != mImageReader) {
            mImageReader.discardFreeBuffers();
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Sets up member variables related to camera.
     */
    private void setUpCameraOutputs() {
        // MJPEG selects a JPEG reader and any other format a YUV_420_888 reader, both at the
        // host-requested size. Up to 8 images may be held at once.
        if (FORMAT_MJPG.equals(mFormat)) {
            Log.d(TAG, "mImageReader " + FORMAT_MJPG + " " + mMaxWidth + "x" + mMaxHeight);
            mImageReader = ImageReader.newInstance(mMaxWidth, mMaxHeight, ImageFormat.JPEG, 8);
        } else {
            Log.d(TAG, "mImageReader " + FORMAT_YUV + " " + mMaxWidth + "x" + mMaxHeight);
            mImageReader = ImageReader.newInstance(mMaxWidth, mMaxHeight,
                    ImageFormat.YUV_420_888, 8);
        }

        // Image callbacks run on the main looper, not on the camera background thread.
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, new Handler(
                Looper.getMainLooper()));
    }

    /**
     * Opens the device asynchronously; onOpened then builds the session. The camera id is the
     * vendor.uvc.camera.id property if it matches a listed id, otherwise "0". The scan stops at
     * the first blank id or at a match, so a property that names an absent camera falls back to
     * "0".
     */
    private void openCamera() {

        Log.d(TAG, "openCamera() mCameraOpened=" + mCameraOpened + " mCameraState=" + mCameraState);

        if (mCameraOpened) {
            return;
        }

        CameraManager mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        // The wake lock is taken before the open and released only by closeCamera.
        doWakeLockAquire();

        String cameraID = "0"; // default

        String id_prop = "0";
        try {
            id_prop = (String) getPropMethod.invoke(getPropClass, UVC_CONTROL_CAMERA_ID, "0");
            Log.d(TAG, "openCamera() id_prop = " + id_prop);
            if (id_prop.isEmpty() || "0".equals(id_prop)) {
                cameraID = "0";
            } else {
                for (String id : mCameraManager.getCameraIdList()) {
                    if (id == null || id.trim().isEmpty()) {
                        Log.d(TAG, "openCamera() id is NULL!!");
                        break;
                    }
                    if (id.equals(id_prop)) {
                        cameraID = id;
                        Log.d(TAG, "openCamera() id is match!!" + id);
                        break;
                    }
                    Log.d(TAG, "openCamera() id=" + id + " id_prop=" + id_prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mCameraId = cameraID;

            Log.d(TAG, "openCamera() cameraID = " + cameraID);

            // Waits up to 2.5 s for a pending close to finish. A timeout throws and is caught
            // below, so no open is issued.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            try {
                mCameraManager.openCamera(cameraID, mStateCallback, mBackgroundHandler);
            } catch (Exception e) {
                // Gives back the permit when openCamera itself throws, because no device callback
                // will release it.
                mCameraOpenCloseLock.release();
                throw e;
            }
            mCameraState = CAMERA_STATE_OPENING;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the open attempt so that repeated stream-start events do not open again until
        // closeCamera clears the flag.
        mCameraOpened = true;
    }

    /**
     * Returns at once unless a camera was opened. Closes the session and reader before the device,
     * then stores settings and releases the wake lock.
     */
    private void closeCamera() {
        Log.d(TAG, "closeCamera()");
        if (!mCameraOpened) {
            Log.w(TAG, "camera already closed");
            return;
        }

        try {
            // This waits for a pending open to report back, so the device is never closed while
            // onOpened is still to come. The release comes from onClosed, or below when there is
            // no device to close.
            mCameraOpenCloseLock.acquire();

            // The session and reader go first, so nothing targets the reader when the device
            // closes.
            closeSession();
            closeImageReader();

            if (null != mCameraDevice) {
                // onClosed will release the permit taken above.
                mCameraDevice.close();
                mCameraDevice = null;
            } else {
                // With no device, no close is issued and no onClosed will come, so the permit is
                // returned here.
                mCameraOpenCloseLock.release();
            }
            // Marked CLOSING here; onClosed later marks it CLOSED.
            mCameraState = CAMERA_STATE_CLOSING;

            // Settings are saved on every close, so the values chosen while streaming are on disk
            // before the next open.
            storeSettingData();
            mXUControl.store();

            doWakeLockRelease();

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            // Cleared even when interrupted, so the next stream start tries to open again.
            mCameraOpened = false;
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Lets queued device callbacks finish, then waits for the thread to end before dropping the
     * handler.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();

        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startThreads() {
        mHalServiceThread = new HalServiceThread();
        mHalServiceThread.start();
    }

    /**
     * close empties and quits the looper; interrupt wakes the thread if it is blocked elsewhere.
     */
    private void stopThreads() {
        if (mHalServiceThread != null) {
            mHalServiceThread.close();
            mHalServiceThread.interrupt();
            mHalServiceThread = null;
        }
    }

    /**
     * Samples every 30th completed capture. Exposure nanoseconds are narrowed to int and divided
     * by 100000, so 33,300,000 ns becomes 333, the same unit setIsoValue uses. Gain and the
     * rounded focus distance are stored too, so notifyCameraSetting reports what auto mode chose.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {

        }

        private int mCount = 0;

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            if (++mCount % 30 == 0) {
                mCtData.UVC_CT_EXP_TIME_ABS = (int) (long) result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 100000;
                mPuData.UVC_PU_GAIN = (int) getSensorSensitivity(result);
                Float focus = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                if (!mDebug) {
                    Log.d(TAG, "frame:" + result.getFrameNumber() + " f=" + focus + " g="
                            + mPuData.UVC_PU_GAIN + " et=" + mCtData.UVC_CT_EXP_TIME_ABS);
                }
                mCtData.UVC_CT_FOCUS_ABS = Math.round(focus);
            }
        }

        // Returns ISO including the post-RAW boost, which is a percentage: ISO 400 with a boost of
        // 200 gives 800. A missing or zero boost returns the raw ISO, and a missing ISO returns
        // null. The boost is also stored for setIsoValue.
        public Integer getSensorSensitivity(@NonNull TotalCaptureResult totalCaptureResult) {
            Integer sensitivity = totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);

            mPostRawSensitivity =
                    totalCaptureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);

            if (sensitivity != null) {
                if (mPostRawSensitivity != null && mPostRawSensitivity != 0) {
                    return sensitivity * mPostRawSensitivity / 100;
                }
                return sensitivity;
            }
            return null;
        }

    };

    /**
     * Called from onOpened on the background thread and from resetSession. Reads properties,
     * creates a fresh preview builder and a new reader, moves the pan/tilt to its start position
     * and asks for a session whose only output is the reader. The request is built and repeated in
     * onConfigured on the main looper. That callback first reapplies every stored PU/CT value,
     * because the new builder starts from the template.
     */
    private void createCameraSession() {
        Log.d(TAG, "createCameraSession()");

        checkDebugProperty();
        String r;
        try {
            r = (String) getPropMethod.invoke(getPropClass, UVC_ZOOM_BY_BRIGHTNESS, "0");
            if (r.isEmpty() || "0".equals(r)) {
                mDebugDigitalZoom = false;
            } else {
                mDebugDigitalZoom = true;
            }

            // A non-zero WBT_OFF value both turns manual white balance on and supplies its
            // temperature, for example 5000. A non-numeric value throws and ends this method in
            // the outer catch before any session is made.
            r = (String) getPropMethod.invoke(getPropClass, UVC_WBT_OFF, "0");
            if (r.isEmpty() || "0".equals(r)) {
                mWBTOff = false;
            } else {
                mWBTOff = true;
                mWBT = Integer.valueOf(r);
            }

            // Restarts the frame-timing counters for this session.
            testCount = 0;

            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder.createCaptureRequest(mCameraDevice,
                    CameraDevice.TEMPLATE_PREVIEW);

            // The reader must exist before its surface is added as a target below.
            setUpCameraOutputs();

            // Moves the pan/tilt before frames start; gotoPTStreamStartedPosition decides whether
            // anything moves.
            gotoPTStreamStartedPosition();

            // Here, we create a CameraCaptureSession for camera preview.
            Surface videotsurface = mImageReader.getSurface();
            mPreviewRequestBuilder.addTarget(videotsurface);

            // The session's only output is the reader surface, which matches the builder's single
            // target.
            List<Surface> surfaces = Arrays.asList(videotsurface);

            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {

                    // The camera is already closed
                    if (null == mCameraDevice) {
                        Log.e(TAG, "onConfigured camera is null!!!");
                        return;
                    }
                    // When the session is ready, we start displaying the preview.
                    mCaptureSession = cameraCaptureSession;

                    try {
                        Log.d(TAG, "createCaptureSession mFPS = " + mFPS);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                                CameraMetadata.CONTROL_MODE_AUTO);


                        if (FORMAT_MJPG.equals(mFormat)) {
                            mPreviewRequestBuilder.set(CaptureRequest.JPEG_QUALITY, mJpegQuality);
                            mPreviewRequestBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size(
                                    0, 0));
                        }

                        // Reapplies stored PU/CT values, focus and FPS to the fresh builder before
                        // the first request is built.
                        setCameraPUCTData();

                        mPreviewRequest = mPreviewRequestBuilder.build();

                        mCaptureSession.setRepeatingRequest(mPreviewRequest, null,
                                new Handler(Looper.getMainLooper()));

                        // Listeners learn of StreamStarted only once the repeating request is in
                        // place.
                        updateUvcCameraState(UVCCameraState.StreamStarted);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Log.e(TAG, "onConfigureFailed!!!");
                }
            }, new Handler(Looper.getMainLooper()));


        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base for looper threads. mHandler is created inside run, so close does nothing if it is
     * called before the looper is ready.
     */
    private class CommonHandlerThread extends Thread {
        public Handler mHandler;

        public void close() {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
            }
        };
    }

    /**
     * Gets the HAL service and registers state, PU and camera-control callbacks, each given the
     * HAL thread's handler. Returns true once they are registered, even if linkToDeath fails. A
     * false result or an exception makes the caller retry one second later.
     */
    private boolean subscribeHalService() {
        try {
            mLogitchUVCHal = ILogiUVC.getService();
            if (mLogitchUVCHal != null) {
                Log.d(TAG, "mLogitchUVCHal != null");
                mHalStateCallback = new UVCHalStateCallback();
                mUVCPUControlCallback = new UVCPUControlCallback();
                mUVCCameraControlCallback = new UVCCameraControlCallback();
                mLogitchUVCHal.setStateCallback(mHalStateCallback);
                mLogitchUVCHal.setPUControlCallback(mUVCPUControlCallback);
                mLogitchUVCHal.setCameraControlCallback(mUVCCameraControlCallback);
                mHalStateCallback.setHandler(mHalServiceThread.mHandler);
                mUVCPUControlCallback.setHandler(mHalServiceThread.mHandler);
                mUVCCameraControlCallback.setHandler(mHalServiceThread.mHandler);

                boolean success = mLogitchUVCHal.linkToDeath(mDeathRecipient,
                        mDeathBinderCookie);
                Log.d(TAG, "linkToDeath success = " + success);
                return true;
            } else {
                Log.d(TAG, "mLogitchUVCHal = null");
            }
        } catch (Exception ex) {
            Log.d(TAG, "exception = " + ex);
        }
        return false;
    }

    /**
     * On init failure mPTZFCommunicator is cleared, so every PTZ helper logs and returns. On
     * success it is restored from mPTZFService. A failed linkToDeath is logged but still counts as
     * success.
     */
    private boolean subscribePTZService() {

        if (mPTZFService.init() == false) {
            Log.d(TAG, "Failed to init mPTZFCommunicator");
            mPTZFCommunicator = null;
            return false;
        }

        if (mPTZFService.linkToDeath(mDeathRecipient, mDeathBinderCookiePTZ) == false) {
            Log.d(TAG, "Failed to linkToDeath with PTZFCommunicator");
        }
        mPTZFCommunicator = mPTZFService;

        return true;
    }

    /**
     * Message loop for all HAL events and internal timers. HAL events use what values 1 to 6, with
     * arg1 and arg2 as the payload; every other code is posted by this class. The first
     * subscription attempts are queued for 1 s and 9.5 s before the loop starts.
     */
    private class HalServiceThread extends CommonHandlerThread {
        @Override
        public void run() {
            Looper.prepare();

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // arg1 carries the HAL stream state.
                        case 1: { // UVC_STATE_UPDATE
                            if (msg == null) {
                                Log.d(TAG, "UVC_STATE_UPDATE msg == null return");
                                return;
                            }
                            switch (msg.arg1) {
                                case 1: // UVC_STATE_STARTED
                                    Log.d(TAG, "UVC_STATE_UPDATE UVC_STATE_STARTED");
                                    break;
                                case 4: // UVC_STATE_STOPPED
                                    // On a full stop, the camera close waits 2 s and the move home
                                    // waits 5 s, so a quick restart cancels both. Pending control
                                    // refreshes are dropped.
                                    if (mCameraOpened) {
                                        Log.d(TAG, "UVC_STATE_STOPPED wait "
                                                + CLOSE_CAMERA_LATER_TIME_MS + " milis to close");
                                        HalServiceThread.this.mHandler.sendEmptyMessageDelayed(
                                                CLOSE_CAMERA_LATER, CLOSE_CAMERA_LATER_TIME_MS);

                                        Log.d(TAG, "UVC_STATE_STREAM_STOPPED wait "
                                                + GOTO_HOME_LATER_TIME_MS + " milis goto home");
                                        HalServiceThread.this.mHandler.sendEmptyMessageDelayed(
                                                GOTO_HOME_LATER, GOTO_HOME_LATER_TIME_MS);
                                    }
                                    mStartStreaming = false;
                                    HalServiceThread.this.mHandler.removeMessages(UPDATE_PU_CONTROL);
                                    break;
                                case 2: // UVC_STATE_STREAM_STARTED
                                    // Before boot completes, the event is reposted once after 5 s.
                                    // Setting the flag here lets the repost go through even if the
                                    // boot broadcast never arrives.
                                    if (!mBootComplete) {
                                        Log.d(TAG, "mBootComplete=false resend");
                                        Message msg1 =
                                                HalServiceThread.this.mHandler.obtainMessage(1);
                                        msg1.arg1 = 2;
                                        HalServiceThread.this.mHandler.sendMessageDelayed(msg1, 5000);
                                        mBootComplete = true;
                                        break;
                                    }
                                    Log.w(TAG, "UVC_STATE_STREAM_STARTED");
                                    // Opens the camera if it is closed; otherwise rebuilds the
                                    // session so format, size and FPS changes apply. Close and
                                    // home timers left by a recent stop are cancelled below.
                                    if (!mCameraOpened) {
                                        openCamera();
                                    } else if (mCaptureSession != null) {
                                        resetSession();
                                    }
                                    mStartStreaming = true;
                                    HalServiceThread.this.mHandler.removeMessages(UPDATE_PU_CONTROL);
                                    HalServiceThread.this.mHandler.removeMessages(REPEATING_CAPTURE);
                                    HalServiceThread.this.mHandler.removeMessages(CLOSE_CAMERA_LATER);
                                    HalServiceThread.this.mHandler.removeMessages(GOTO_HOME_LATER);
                                    break;
                                case 3: // UVC_STATE_STREAM_STOPPED
                                    if (mCameraOpened) {
                                        Log.d(TAG, "UVC_STATE_STREAM_STOPPED wait "
                                                + CLOSE_CAMERA_LATER_TIME_MS + " milis to close");
                                        HalServiceThread.this.mHandler.sendEmptyMessageDelayed(
                                                CLOSE_CAMERA_LATER, CLOSE_CAMERA_LATER_TIME_MS);
                                        Log.d(TAG, "UVC_STATE_STREAM_STOPPED wait "
                                                + GOTO_HOME_LATER_TIME_MS + " milis goto home");
                                        HalServiceThread.this.mHandler.sendEmptyMessageDelayed(
                                                GOTO_HOME_LATER, GOTO_HOME_LATER_TIME_MS);
                                    }
                                    mStartStreaming = false;
                                    HalServiceThread.this.mHandler.removeMessages(UPDATE_PU_CONTROL);
                                    HalServiceThread.this.mHandler.removeMessages(REPEATING_CAPTURE);

                                    // Unlike state 4, this state also tells listeners that the
                                    // stream stopped.
                                    updateUvcCameraState(UVCCameraState.StreamStopped);
                                    break;
                                case 11: // UVC_STATE_CONNECTED
                                    Log.d(TAG, "UVCHalStateCallback.UVC_STATE_CONNECTED");
                                    if (!mBootComplete) {
                                        Log.d(TAG, "mBootComplete=false resend");
                                        Message msg1 =
                                                HalServiceThread.this.mHandler.obtainMessage(1);
                                        msg1.arg1 = 11;
                                        HalServiceThread.this.mHandler.sendMessageDelayed(msg1, 5000);
                                        mBootComplete = true;
                                        break;
                                    }

                                    if (!mCameraOpened) {
                                    }
                                    break;
                                case 12: // UVC_STATE_DISCONNECTED
                                    Log.d(TAG, "UVCHalStateCallback.UVC_STATE_DISCONNECTED");
                                    // A disconnect closes immediately instead of after the 2 s
                                    // delay, and also stores the XU settings.
                                    if (mCameraOpened) {
                                        closeCamera();
                                    }
                                    mStartStreaming = false;
                                    HalServiceThread.this.mHandler.removeMessages(UPDATE_PU_CONTROL);
                                    mXUControl.store();
                                    break;
                                default:
                                    // Any unknown state also stops frame and control handling.
                                    mStartStreaming = false;
                                    break;
                            }
                            break;
                        }
                        case 2: { // UVC_FORMAT_CHANGED
                            if (msg == null) {
                                Log.d(TAG, "UVC_FORMAT_CHANGED msg == null return");
                                return;
                            }

                            // Only 0, 1 and 2 are accepted. The new format applies at the next
                            // session build.
                            if (msg.arg1 < 0 || msg.arg1 > 2) {
                                Log.d(TAG, "UVC_FORMAT_CHANGED arg1 invalid msg.arg1 = " + msg.arg1);
                                return;
                            }
                            // 2 is MJPEG, the other formats are YUV
                            if (msg.arg1 == 2) {
                                mFormat = FORMAT_MJPG;
                            } else {
                                mFormat = FORMAT_YUV;
                            }
                            Log.d(TAG, "UVC_FORMAT_CHANGED format=" + mFormat);
                            // Listeners receive the enum form from getFormat.
                            mListenerDelegate.onUVCCameraFormatChanged(getFormat());
                            break;
                        }
                        case 3: { // UVC_RESOLUTION_CHANGED
                            if (msg == null) {
                                Log.d(TAG, "UVC_RESOLUTION_CHANGED msg == null return");
                                return;
                            }

                            Log.d(TAG, "UVC_RESOLUTION_CHANGED " + msg.arg1 + "x" + msg.arg2);

                            // Both sides must be positive. The reader picks up the new size at the
                            // next session build.
                            if (msg.arg1 <= 0 || msg.arg2 <= 0) {
                                Log.d(TAG, "UVC_RESOLUTION_CHANGED invalid msg.arg1 = " + msg.arg1);
                                Log.d(TAG, "UVC_RESOLUTION_CHANGED invalid msg.arg2 = " + msg.arg2);
                                return;
                            }
                            mMaxWidth = msg.arg1;
                            mMaxHeight = msg.arg2;
                            mListenerDelegate.onUVCCameraResolutionChanged(mMaxWidth, mMaxHeight);
                            break;
                        }
                        case 4: { // UVC_FPS_CHANGED
                            if (msg == null) {
                                Log.d(TAG, "UVC_FPS_CHANGED msg == null return");
                                return;
                            }

                            Log.d(TAG, "UVC_FPS_CHANGED fps=" + msg.arg1);

                            // Rejecting zero here also keeps the 1000/mFPS division in
                            // REPEATING_CAPTURE from dividing by zero.
                            if (msg.arg1 <= 0) {
                                Log.d(TAG, "UVC_FPS_CHANGED msg.arg1 <= 0 return");
                                return;
                            }
                            mFPS = msg.arg1;
                            mListenerDelegate.onUVCCameraFPSChanged(mFPS);
                            break;
                        }
                        case 5: { // UVC_PU_CONTROL_CHANGED
                            if (msg == null) {
                                Log.d(TAG, "UVC_PU_CONTROL_CHANGED msg == null return");
                                return;
                            }

                            Log.d(TAG, "UVC_PU_CONTROL_CHANGED " + msg.arg1 + ":" + msg.arg2);

                            if (msg.arg1 <= 0) {
                                Log.d(TAG, "UVC_FPS_CHANGED msg.arg1 <= 0 return");
                                return;
                            }

                            // PU changes are handled only while streaming; otherwise the value is
                            // not even stored.
                            if (mStartStreaming) {
                                // Throttle that folds a burst of changes into one refresh. If the
                                // last refresh ran 50 ms ago, this one is delayed 150 ms; past 200
                                // ms it runs now and resets the timestamp. Only immediate sends
                                // update mPrevPUcmd.
                                if (handlePuControl(msg.arg1, msg.arg2)) {
                                    HalServiceThread.this.mHandler.removeMessages(UPDATE_PU_CONTROL);
                                    Instant now = Instant.now();
                                    Duration delta = Duration.between(mPrevPUcmd, now);
                                    if (delta.toMillis() > CAMERA_CTRL_REFRESH_RATE) {
                                        mPrevPUcmd = now;
                                        HalServiceThread.this.mHandler.sendEmptyMessage(UPDATE_PU_CONTROL);
                                    } else {
                                        HalServiceThread.this.mHandler.sendEmptyMessageDelayed(UPDATE_PU_CONTROL,
                                            CAMERA_CTRL_REFRESH_RATE - delta.toMillis());
                                    }
                                }
                            }
                            break;
                        }
                        case 6: { // UVC_CT_CONTROL_CHANGED
                            if (msg == null) {
                                Log.d(TAG, "UVC_CT_CONTROL_CHANGED msg == null return");
                                return;
                            }


                            Log.d(TAG, "UVC_CT_CONTROL_CHANGED key=" + msg.arg1 + " value:"
                                    + msg.arg2);

                            if (msg.arg1 <= 0) {
                                Log.d(TAG, "UVC_FPS_CHANGED msg.arg1 <= 0 return");
                                return;
                            }

                            // handleCTControl stores and applies the value even when not
                            // streaming; only the refresh waits for streaming. CT uses the PU
                            // timestamp, so PU and CT refreshes are throttled together.
                            if (handleCTControl(msg.arg1, msg.arg2)) {
                                HalServiceThread.this.mHandler.removeMessages(UPDATE_PU_CONTROL);
                                Instant now = Instant.now();
                                Duration delta = Duration.between(mPrevPUcmd, now);
                                if (delta.toMillis() > CAMERA_CTRL_REFRESH_RATE) {
                                    mPrevPUcmd = now;
                                    HalServiceThread.this.mHandler.sendEmptyMessage(UPDATE_PU_CONTROL);
                                } else {
                                    HalServiceThread.this.mHandler.sendEmptyMessageDelayed(UPDATE_PU_CONTROL,
                                        CAMERA_CTRL_REFRESH_RATE - delta.toMillis());
                                }
                            } else if (UVC_CT_ZOOM_ABSOLUTE_CONTROL == msg.arg1) {

                                // Throttle zoom requests to the refresh rate
                                HalServiceThread.this.mHandler.removeMessages(UPDATE_ZOOM);
                                // Zoom keeps its own timestamp. The delayed message reads the
                                // newest stored zoom when it runs, so the last value in a burst
                                // wins.
                                Instant now = Instant.now();
                                Duration delta = Duration.between(mPrevZoomcmd, now);
                                if (delta.toMillis() > CAMERA_CTRL_REFRESH_RATE) {
                                    mPrevZoomcmd = now;
                                    HalServiceThread.this.mHandler.sendEmptyMessage(UPDATE_ZOOM);
                                } else {
                                    HalServiceThread.this.mHandler.sendEmptyMessageDelayed(UPDATE_ZOOM,
                                        CAMERA_CTRL_REFRESH_RATE - delta.toMillis());
                                }
                            }
                            break;
                        }
                        // The rebuild runs only if streaming is still on when the delayed message
                        // fires.
                        case UPDATE_PU_CONTROL:
                            if (mStartStreaming) {
                                changeSession();
                            }
                            break;
                        case UPDATE_ZOOM:
                            if (mStartStreaming) {
                                setZoom();
                            }
                            break;
                        case HAL_SERVICE_SUB:
                            Log.d(TAG, "HAL_SERVICE_SUB");
                            // Retries every second until the HAL service is found.
                            boolean success = subscribeHalService();
                            if (success == false) {
                                mHalServiceThread.mHandler.sendEmptyMessageDelayed(HAL_SERVICE_SUB,
                                        1000);
                            } else {
                                Log.d(TAG, "HAL_SERVICE_SUB success!");
                            }
                            break;
                        case HAL_SERVICE_SUB_PTZ:
                            Log.d(TAG, "HAL_SERVICE_SUB_PTZ");
                            if (subscribePTZService() == false) {
                                mHalServiceThread.mHandler
                                    .sendEmptyMessageDelayed(HAL_SERVICE_SUB_PTZ, 1500);
                            } else {
                                Log.d(TAG, "HAL_SERVICE_SUB_PTZ success!");
                                // Once the PTZ service is up, this reports the firmware version,
                                // reads the AI mode, centres the pan/tilt and sends the current
                                // PU/CT values to the HAL.
                                getPTZInfo();
                                getAICVStatus();
                                gotoCosmeticCenter();
                                notifyCameraSetting();
                            }
                            break;
                        case CLOSE_CAMERA_LATER:
                            // Rechecks streaming when the message fires, before closing.
                            if (!mStartStreaming) {
                                if (mCameraOpened) {
                                    closeCamera();
                                }
                            }
                            break;
                        case REPEATING_CAPTURE:
                            if (mStartStreaming) {
                                // Reschedules itself first, every 1000/mFPS ms (33 ms at 30 fps),
                                // for as long as streaming stays on.
                                HalServiceThread.this.mHandler.sendEmptyMessageDelayed(REPEATING_CAPTURE,
                                    1000/mFPS);
                                repeatCapture();
                            }
                            break;
                        case GOTO_HOME_LATER:
                            if (!mStartStreaming) {
                                gotoCosmeticCenter();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            mHandler.sendEmptyMessageDelayed(HAL_SERVICE_SUB, 1000);
            mHandler.sendEmptyMessageDelayed(HAL_SERVICE_SUB_PTZ, 9500);
            Looper.loop();
        }
    }

    /**
     * The cookie picks which service died. The dead reference is dropped and resubscription is
     * queued on the HAL thread: 1 s for the HAL, 1.5 s for PTZ.
     */
    private IHwBinder.DeathRecipient mDeathRecipient =
            new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long cookie) {
            // deal with the binder death here
            Log.d(TAG, "HIDL SErvice Died");

            if (cookie == mDeathBinderCookie) {
                try {
                    // unlink may throw if the link was never made; both failure cases are only
                    // logged.
                    mLogitchUVCHal.unlinkToDeath(mDeathRecipient);
                } catch (RemoteException e) {
                    Log.i(TAG, "RemoteException : unable to unlink DeathRecipient");
                } catch (NoSuchElementException e) {
                    Log.i(TAG, "NoSuchElementException : DeathRecipient has not been registered");
                }

                // Cleared before resubscribing; HAL_SERVICE_SUB sets it again on success.
                mLogitchUVCHal = null;
                mHalServiceThread.mHandler.sendEmptyMessageDelayed(HAL_SERVICE_SUB, 1000);
            } else if (cookie == mDeathBinderCookiePTZ) {
                try {
                    mPTZFCommunicator.unlinkToDeath(mDeathRecipient);
                } catch (NoSuchElementException e) {
                    Log.i(TAG, "NoSuchElementException : DeathRecipient has not been registered");
                }

                mPTZFCommunicator = null;
                mHalServiceThread.mHandler.sendEmptyMessageDelayed(HAL_SERVICE_SUB_PTZ, 1500);
            }
        }
    };

    /**
     * mappsize is static, so a buffer opened by one instance is reused by all of them. Zero means
     * not yet opened, or closed after an error.
     */
    private static int buffeSize = 16588816;
    private static int mappsize = 0;
    private IAICVCommunicator.ExecutionMode mCurrentMode;


    /**
     * Copies one frame to the native buffer and signals the HAL. The buffer is opened on first
     * use; a non-positive result drops the frame and returns false. MJPEG writes plane 0, and YUV
     * writes the Y row stride followed by all three planes. A non-Remote failure of handleFrame
     * closes the buffer so the next frame reopens it. Returns true whenever a buffer was open,
     * even if signalling failed.
     */
    private boolean handleImageData(Image image) {

        if (mappsize == 0) {
            // The first frame asks Native.MapFileOpen for buffeSize bytes and keeps the result.
            mappsize  = Native.MapFileOpen(buffeSize);
            Log.i(TAG, "handleImageData: mappsize="+buffeSize);
        }
        if (mappsize > 0) {

            ByteBuffer bufferY;
            ByteBuffer bufferU;
            ByteBuffer bufferV;
            if (FORMAT_MJPG.equals(mFormat)) {
                // With JPEG debugging on, only the first 10 frames are copied.
                if (mDebugJPEG == true) {
                    if (mJPEGcounter++ < 10) {
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        buffer.remaining();
                        Native.MapFileBufferWrite(buffer);
                    }

                } else {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    buffer.remaining();
                    Native.MapFileBufferWrite(buffer);
                }
            } else {
                bufferY = image.getPlanes()[0].getBuffer();
                bufferU = image.getPlanes()[1].getBuffer();
                bufferV = image.getPlanes()[2].getBuffer();
                Native.MapFileBufferWriteYuvRowStride(image.getPlanes()[0].getRowStride());
                Native.MapFileBufferWriteYuv(bufferY, bufferU, bufferV);

            }

            try {

                mLogitchUVCHal.handleFrame();

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Native.MapFileClose(mappsize);
                mappsize = 0;
            }

            return true;
        }
        return false;
    }

    /**
     * Stores the PU value and sets the matching builder fields. The changes reach the camera only
     * when changeSession rebuilds the request. Returns false for unknown selectors, so no refresh
     * is scheduled.
     */
    private boolean handlePuControl(int control, int value) {

        Log.d(TAG, "handlePuControl control=" + control + " value=" + value);

        switch (control) {
            case UVC_PU_BRIGHTNESS_CONTROL:
                mPuData.UVC_PU_BRIGHTNESS = value;
                // With the zoom-by-brightness property set, brightness becomes a crop zoom factor
                // instead of exposure compensation.
                if (mDebugDigitalZoom) {
                    setDigitalZoom(mPuData.UVC_PU_BRIGHTNESS);
                } else {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                            mPuData.UVC_PU_BRIGHTNESS);
                }
                break;
            case UVC_PU_BACKLIGHT_COMPENSATION_CONTROL:
                mPuData.UVC_PU_BACKLIGHT_COMPENSATION = value;
                // Backlight compensation is emulated with a fixed exposure compensation
                if (mPuData.UVC_PU_BACKLIGHT_COMPENSATION != 0) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 12);
                } else {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                            mPuData.UVC_PU_BRIGHTNESS);
                }
                break;
            case UVC_PU_WHITE_BALANCE_TEMPERATURE_CONTROL:
                mPuData.UVC_PU_WBT = value;

                // A new temperature takes effect only while auto white balance is off; otherwise
                // it is just stored for later.
                if (mPuData.UVC_PU_WBT_AUTO == 0) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_OFF);
                    VendorTagUtil.setWbColorTemperatureValue(mPreviewRequestBuilder.getBuilder(),
                            mPuData.UVC_PU_WBT);
                }
                break;
            case UVC_PU_CONTRAST_CONTROL:
                Log.d(TAG, "handlePuControl UVC_PU_CONTRAST_CONTROL value=" + value);
                mPuData.UVC_PU_CONTRAST = value;
                mPreviewRequestBuilder.set(KEY_CONTRAST, mPuData.UVC_PU_CONTRAST);
                break;
            case UVC_PU_SATURATION_CONTROL:
                mPuData.UVC_PU_SATURATION = value;
                mPreviewRequestBuilder.set(KEY_SATURATION, mPuData.UVC_PU_SATURATION);
                break;
            case UVC_PU_SHARPNESS_CONTROL:
                mPuData.UVC_PU_SHARPNESS = value;
                mPreviewRequestBuilder.set(KEY_SHARNESS, mPuData.UVC_PU_SHARPNESS);
                break;
            case UVC_PU_GAIN_CONTROL:
                mPuData.UVC_PU_GAIN = value;
                // Gain reaches the sensor only in manual exposure; setIsoValue ignores it when the
                // AE mode is 2.
                setIsoValue();
                break;
            case UVC_PU_POWER_LINE_FREQUENCY_CONTROL:
                mPuData.UVC_PU_PWF = value;
                // The value is used unchanged as the camera2 antibanding mode, so the default of 2
                // selects CONTROL_AE_ANTIBANDING_MODE_60HZ.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                        mPuData.UVC_PU_PWF);
                break;
            case UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO_CONTROL:
                mPuData.UVC_PU_WBT_AUTO = value;
                // Turning auto off applies the stored temperature at once. Turning it on clears
                // manual white balance through the vendor helper.
                if (mPuData.UVC_PU_WBT_AUTO == 0) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_OFF);
                    VendorTagUtil.setWbColorTemperatureValue(mPreviewRequestBuilder.getBuilder(),
                            mPuData.UVC_PU_WBT);
                } else {
                    VendorTagUtil.setMWBDisableMode(mPreviewRequestBuilder.getBuilder());
                }
                break;
            default:
                Log.d(TAG, "handlePuControl not supported control=" + control);
                return false;
        }

        return true;
    }

    /**
     * Returns true only when the builder changed and a session refresh is needed. Selectors that
     * act through the PTZ or AI communicators, or through XUControl, do their work here and return
     * false. Absolute zoom is only stored and left to the caller's zoom throttle.
     */
    private boolean handleCTControl(int control, int value) {

        Log.d(TAG, "handleCTControl control=" + control + " value=" + value);

        switch (control) {
            case UVC_CT_AE_MODE_CONTROL:
                Log.d(TAG, "handlePuControl UVC_CT_AE_MODE_CONTROL value=" + value);
                mCtData.UVC_CT_AE_MODE = value;
                setAEMode();
                break;
            case UVC_CT_AE_PRIORITY_CONTROL:
                mCtData.UVC_CT_AE_PRIORITY = value;
                setFPS();
                break;
            case UVC_CT_EXPOSURE_TIME_ABSOLUTE_CONTROL:
                mCtData.UVC_CT_EXP_TIME_ABS = value;
                setAEMode();
                break;
            case UVC_CT_FOCUS_ABSOLUTE_CONTROL:
                mCtData.UVC_CT_FOCUS_ABS = value;
                // In auto focus the position is only stored and true is returned. In manual focus
                // the lens moves through the communicator and false is returned.
                if (mCtData.UVC_CT_FOCUS_AUTO == 1) {
                    break;
                }
                setFocus();
                return false;
            case UVC_CT_FOCUS_AUTO_CONTROL:
                mCtData.UVC_CT_FOCUS_AUTO = value;
                // Switches the AF mode; in manual mode this also moves the lens to the stored
                // position.
                setFocusValue();
                break;
            case UVC_CT_ZOOM_ABSOLUTE_CONTROL:
                mCtData.UVC_CT_ZOOM_ABS = value;
                return false;
            case UVC_CT_ZOOM_RELATIVE_CONTROL:
                setZoomR(value);
                return false;
            case UVC_CT_PANTILT_RELATIVE_CONTROL:
                mCtData.UVC_CT_PANTILT_RELATIVE = value;
                setPT();
                return false;
            case UVC_XU_MODE_CONTROL:
                mXUControl.setMode(value);
                return false;
            case UVC_XU_CROP_ASSIST_CONTROL:
                Log.d(TAG, "UVC_XU_CROP_ASSIST_CONTROL value=" + value);
                setExecutionMode(value);
                return false;
            case UVC_XU_PANTILT_CONTROL_PAN:
                Log.d(TAG, "UVC_XU_PANTILT_CONTROL_PAN value=" + value);
                SetPanSecond(value);
                return false;
            case UVC_XU_PANTILT_CONTROL_TIL:
                Log.d(TAG, "UVC_XU_PANTILT_CONTROL_TIL value=" + value);
                SetTiltSecond(value);
                return false;
            case XU_ZR_AUTO_FRAME_CONTROL:
                Log.d(TAG, "XU_ZR_AUTO_FRAME_CONTROL value=" + value);
                setExecutionModeByZR(value);
                return false;
            default:
                Log.d(TAG, "handleCTControl not supported control=" + control + " value=" + value);
                return false;
        }
        return true;
    }

    /**
     * Reapplies every stored PU/CT value to a fresh builder, using the same mapping as
     * handlePuControl. Backlight takes priority over brightness, and the WBT_OFF property takes
     * priority over the host's white-balance setting.
     */
    private void setCameraPUCTData() {
        mPreviewRequestBuilder.set(KEY_CONTRAST, mPuData.UVC_PU_CONTRAST);
        if (mPuData.UVC_PU_BACKLIGHT_COMPENSATION != 0) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 12);
        } else {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    mPuData.UVC_PU_BRIGHTNESS);
        }

        setIsoValue();

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                mPuData.UVC_PU_PWF);

        mPreviewRequestBuilder.set(KEY_SATURATION, mPuData.UVC_PU_SATURATION);
        mPreviewRequestBuilder.set(KEY_SHARNESS, mPuData.UVC_PU_SHARPNESS);

        if (mWBTOff == true) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_OFF);
            VendorTagUtil.setWbColorTemperatureValue(mPreviewRequestBuilder.getBuilder(), mWBT);
        } else if (mPuData.UVC_PU_WBT_AUTO == 0) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_OFF);

            VendorTagUtil.setWbColorTemperatureValue(mPreviewRequestBuilder.getBuilder(),
                    mPuData.UVC_PU_WBT);
        } else {
            VendorTagUtil.setMWBDisableMode(mPreviewRequestBuilder.getBuilder());
        }
        setFocusValue();
        setFPS();
    }

    /**
     * AE mode 2 keeps auto exposure. Any other mode sets ISO from the gain, the saved post-RAW
     * boost, and an exposure in 100000 ns units: 333 gives 33,300,000 ns, computed in long
     * arithmetic through 100000L.
     */
    private void setIsoValue() {
        if (mCtData.UVC_CT_AE_MODE == 2) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
        } else {
            int isoValue = mPuData.UVC_PU_GAIN;

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF);
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, isoValue);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                    mPostRawSensitivity);
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 100000L
                    * mCtData.UVC_CT_EXP_TIME_ABS);
        }
    }

    /**
     * Auto focus 1 selects continuous-picture AF. Any other value turns AF off and moves the lens
     * to the stored position through setFocus.
     */
    private void setFocusValue() {
        if (mPreviewRequestBuilder == null) {
            Log.e(TAG, "Unexpected call to setFocusValue(). mPreviewRequestBuilder = null, ignoring the call..");
            return;
        }
        if (mCtData.UVC_CT_FOCUS_AUTO == 1) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF);
            setFocus();
        }
    }

    /**
     * Exposure uses the same 100 µs unit as setIsoValue: 0x14d = 333 gives 33,300,000 ns. Here the
     * product is formed in long arithmetic.
     */
    private void setAEMode() {
        // Any AE mode other than 2, such as 1 or 4, switches to manual exposure.
        if (mCtData.UVC_CT_AE_MODE == 2) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
        } else {

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF);
            // The product is computed as a long.
            long exporsure_time = mCtData.UVC_CT_EXP_TIME_ABS * 100000L;
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exporsure_time);
        }
    }

    /**
     * Sends the latest stored absolute zoom to XUControl and then to the PTZ communicator. Without
     * a communicator, neither one is called.
     */
    private void setZoom() {
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "setZoom failed, mPTZFCommunicator is NULL");
            return;
        }

        try {
            mXUControl.setZoom(mCtData.UVC_CT_ZOOM_ABS);
            int step = mPTZFCommunicator.setZoom(mCtData.UVC_CT_ZOOM_ABS);
            Log.d(TAG, "mPTZFCommunicator.setZoom to" + mCtData.UVC_CT_ZOOM_ABS + " return " + step);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relative zoom is only forwarded; mCtData is not updated.
     */
    private void setZoomR(int value) {
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "setZoomR failed, mPTZFCommunicator is NULL");
            return;
        }

        try {
            int step = mPTZFCommunicator.setZoomR(value);
            Log.d(TAG, "mPTZFCommunicator.setZoom to" + value + " return " + step);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Clamps the factor to 1-8 and crops a centred window with half-size 1920/value by 1080/value
     * around (1920, 1080). A factor of 2 gives Rect(960, 540, 2880, 1620), and a factor of 1 gives
     * (0, 0, 3840, 2160).
     */
    private void setDigitalZoom(int value) {
        if (value < 1) {
            value = 1;
        }
        if (value > 8)
            value = 8;

        int x_offset = 1920 / value;
        int y_offset = 1080 / value;

        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
                new Rect(1920 - x_offset, 1080 - y_offset, 1920 + x_offset, 1080 + y_offset));
    }

    /**
     * Moves focus to the stored absolute value through the communicator.
     */
    private void setFocus() {
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "setFocus failed, mPTZFCommunicator is NULL");
            return;
        }

        try {
            int step = mPTZFCommunicator.setFocus(mCtData.UVC_CT_FOCUS_ABS);
            Log.d(TAG, "mPTZFCommunicator.setFocus to" + mCtData.UVC_CT_FOCUS_ABS + " return "
                    + step);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the packed relative pan/tilt value unchanged.
     */
    private void setPT() {
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "setPT failed, mPTZFCommunicator is NULL");
            return;
        }

        try {
            int step = mPTZFCommunicator.setPanTilt_Relative(mCtData.UVC_CT_PANTILT_RELATIVE);
            Log.d(TAG, "mPtzHal.setPT to " + Integer.toHexString(mCtData.UVC_CT_PANTILT_RELATIVE)
                    + " return " + step);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the firmware version from PTZ and writes it out; the camera report is printed only if
     * that write succeeds.
     */
    private void getPTZInfo() {
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "setPT failed, mPtzHal is NULL");
            return;
        }

        try {
            int FWVersion = mPTZFCommunicator.GetPTFWVersion();
            WritePTZFWVersion(FWVersion);
            Log.d(TAG, "getPTZInfo GetPTFWVersion=" + FWVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoCosmeticCenter() {
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "gotoCosmeticCenter failed, mPtzHal is NULL");
            return;
        }

        try {
            int ret = mPTZFCommunicator.GoCosmeticCenter();
            Log.d(TAG, "gotoCosmeticCenter ret=" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Acts only while the AI mode is DISABLED; a null mode, before any AI status is read, moves
     * nothing. Uses the saved home position if XUControl has one, otherwise the centre.
     */
    private void gotoPTStreamStartedPosition() {
        Log.d(TAG, "gotoPTStreamStartedPosition");
        if (mCurrentMode == IAICVCommunicator.ExecutionMode.DISABLED) {
            if (mXUControl.isHomeSet()) {
                mXUControl.gotoHome();
            } else {
                gotoCosmeticCenter();
            }
        }
    }

    /**
     * Splits the value: the low byte is on/off and bits 16-23 are feature flags. 0 gives DISABLED,
     * 0x00010001 gives ROOM_WATCH and 0x00030001 gives MANUAL. 0x00020001 is ignored because the
     * AI bit is clear. The chosen mode is sent and written to the status file.
     */
    private void setExecutionMode(int mode) {
        if (mAICVCommunicator == null) {
            Log.d(TAG, "setExecutionMode  mAICVCommunicator is NULL");
            return;
        }
        Log.d(TAG, "setExecutionMode mode=" + Integer.toHexString(mode));

        try {
            int modeCtrl = mode & 0xFF;
            int featureCtrl = (mode >> 16)& 0xFF;
            Log.d(TAG, "setExecutionMode modeCtrl=" + modeCtrl);
            Log.d(TAG, "setExecutionMode featureCtrl=" + featureCtrl);
            if (modeCtrl == 0) {
                mCurrentMode = IAICVCommunicator.ExecutionMode.DISABLED;
            } else {
                if ((featureCtrl & XU_MODE_AICV_ENABLE) == 0) {
                    Log.d(TAG, "setExecutionMode ignore!!");
                    return;
                }
                // check which camera mode.
                mCurrentMode = ((featureCtrl & XU_MODE_PTZ_ENABLE) != 0) ?
                        IAICVCommunicator.ExecutionMode.MANUAL :
                        IAICVCommunicator.ExecutionMode.ROOM_WATCH;
            }
            mAICVCommunicator.setExecutionMode(mCurrentMode);
            WriteAICVStatus(true, mCurrentMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero disables the mode; any other value selects ROOM_WATCH.
     */
    private void setExecutionModeByZR(int mode) {
        if (mAICVCommunicator == null) {
            Log.d(TAG, "setExecutionMode  mAICVCommunicator is NULL");
            return;
        }
        Log.d(TAG, "setExecutionModeByZR mode=" + mode);

        try {
            if (mode == 0) {
                mCurrentMode = IAICVCommunicator.ExecutionMode.DISABLED;
            } else {
                mCurrentMode = IAICVCommunicator.ExecutionMode.ROOM_WATCH;
            }
            mAICVCommunicator.setExecutionMode(mCurrentMode);
            WriteAICVStatus(true, mCurrentMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads availability and mode at PTZ subscription and mirrors them to the status file.
     */
    private void getAICVStatus() {
        if (mAICVCommunicator == null) {
            Log.d(TAG, "getAICVStatus  mAICVCommunicator is NULL");
            return;
        }

        try {
            boolean featureAvailable = mAICVCommunicator.isFeatureAvailable();
            mCurrentMode = mAICVCommunicator.getExecutionMode();
            WriteAICVStatus(featureAvailable, mCurrentMode);
            Log.d(TAG, "getAICVStatus mode=" + mCurrentMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes four bytes: 1 if the mode is not DISABLED, 1 if the feature is available, 2 (the PTZ
     * feature bit) if the mode is MANUAL, then a zero pad. MANUAL with the feature available gives
     * 01 01 02 00.
     */
    private void WriteAICVStatus(boolean featureAvailable, IAICVCommunicator.ExecutionMode mode) {
        String strFilePath = "/dev/uvc/AICVStatus";

        try {
            FileOutputStream fos = new FileOutputStream(strFilePath);
            DataOutputStream dos = new DataOutputStream(fos);
            char modeCtrl = (mode == IAICVCommunicator.ExecutionMode.DISABLED) ?
                    '\0' : '\1';
            dos.writeByte(modeCtrl);
            if (featureAvailable) {
                dos.writeByte(1);
            } else {
                dos.writeByte(0);
            }
            char featureCtrl = (mode == IAICVCommunicator.ExecutionMode.MANUAL) ?
                    '\2' : '\0';
            dos.writeByte(featureCtrl);
            dos.writeByte(0);
            dos.close();
        } catch (IOException e) {
            System.out.println("IOException : " + e);
        }
    }
    /**
     * Pan sets the upper half and clears tilt: 5 gives 0x0000000500000000. A negative pan
     * sign-extends before the shift, so -1 gives 0xFFFFFFFF00000000. Nothing goes to the PTZ
     * communicator until a tilt arrives.
     */
    private void SetPanSecond(int value) {
        mPanTiltSeconds = (long)value << 32;
        mXUControl.setPan(value);
        Log.d(TAG, "SetPanSecond to " + mPanTiltSeconds
                + ", hex: " + Long.toHexString(mPanTiltSeconds));
    }
    private void SetTiltSecond(int value) {
        // Masks to 32 bits so a negative tilt does not spill into the pan half: -1 becomes
        // 0x00000000FFFFFFFF. A pan of 5 followed by a tilt of 3 sends 0x0000000500000003.
        long tilt = value & 0xffffffffL;
        mXUControl.setTilt(value);
        Log.d(TAG, "SetTiltSecond to " + tilt
                + ", hex: " + Long.toHexString(tilt));
        // Tilt replaces the lower half only, so a second tilt without a new pan keeps the pan bits.
        mPanTiltSeconds = (mPanTiltSeconds & 0xffffffff00000000L) | tilt;
        Log.d(TAG, "mPanTiltSeconds = " + Long.toHexString(mPanTiltSeconds));

        Log.d(TAG, "mPtzHal.SetPanTiltAbsCur to " + Long.toHexString(mPanTiltSeconds));
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "setPT failed, mPTZFCommunicator is NULL");
            return;
        }

        try {
            Log.d(TAG, "mPanTiltSeconds = " + Long.toHexString(mPanTiltSeconds));
            int step = mPTZFCommunicator.SetPanTiltAbsCur(mPanTiltSeconds);
            Log.d(TAG, "mPtzHal.SetPanTiltAbsCur to " + mPanTiltSeconds + " return "
                    + step);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a pan/tilt mode value to the communicator.
     */
    private void SetPTModeControl(int mode) {
        if (mPTZFCommunicator == null) {
            Log.d(TAG, "setPT failed, mPTZFCommunicator is NULL");
            return;
        }

        try {
            int step = mPTZFCommunicator.SetPTModeControl(mode);
            Log.d(TAG, "mPTZFCommunicator.SetPTModeControl to " + mode + " return " + step);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the version as four big-endian bytes.
     */
    private void WritePTZFWVersion(int FWVersion) {
        String strFilePath = "/dev/uvc/FWVersion";

        try {
            FileOutputStream fos = new FileOutputStream(strFilePath);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeInt(FWVersion);
            dos.close();

            // Dump camera related devices sensor.
            CameraDeviceReport.printReport(mContext,false);
        } catch (IOException e) {
            System.out.println("IOException : " + e);
        }
    }
    /**
     * A lock that is already held is not taken twice. The lock turns the screen on and keeps it
     * bright, with no timeout, until doWakeLockRelease.
     */
    private void doWakeLockAquire(){
        if (mWakeLock != null) {
            return;
        }

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "UVC Camera");

        mWakeLock.acquire();
    }

    private void doWakeLockRelease(){
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
