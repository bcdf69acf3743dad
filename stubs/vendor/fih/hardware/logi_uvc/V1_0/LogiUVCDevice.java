// Stand-in for the device behind vendor.fih.hardware.logi_uvc@1.0::ILogiUVC (the UVC gadget HAL and the
// USB host on its far side, not on this machine): one in-process device that keeps the stream state,
// format, size and frame rate the host chose and the PU/CT values the camera side reported, tells the
// registered callbacks when the host changes something (the public host* hooks), and on handleFrame
// takes the frame from the shared frame mapping that stubs/native/uvcjni.c writes.
package vendor.fih.hardware.logi_uvc.V1_0;

import android.os.DeadObjectException;
import android.os.IHwBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class LogiUVCDevice implements ILogiUVC {

    /** State codes as the callers read them. */
    public static final int STATE_STREAM_STARTED = 2;
    public static final int STATE_STREAM_STOPPED = 3;
    public static final int STATE_CONNECTED = 11;
    public static final int STATE_DISCONNECTED = 12;

    /** Header of the shared frame mapping, native byte order: length, kind, row stride, sequence. */
    private static final int HEADER_SIZE = 16;

    private static LogiUVCDevice sInstance;

    private final Map<IHwBinder.DeathRecipient, Long> mDeathRecipients = new HashMap<>();
    private IUVCHalStateCallback mStateCallback;
    private IUVCHalPUControlCallback mPUCallback;
    private IUVCHalCameraControlCallback mCameraControlCallback;
    private final Camera_PU mCameraPU = new Camera_PU();
    private final Camera_control mCameraControl = new Camera_control();
    private int mState = STATE_DISCONNECTED;
    private int mFormat;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private long mFramesSent;
    private int mLastFrameSize;
    private long mLastSequence;
    private boolean mDead;

    /** The device every getService call hands out until {@link #die()}. */
    public static synchronized LogiUVCDevice getInstance() {
        if (sInstance == null) {
            sInstance = new LogiUVCDevice();
        }
        return sInstance;
    }

    /** Path of the shared frame mapping of this process (shm_open name "/uvcjni-<pid>"). */
    public static Path frameMappingPath() {
        return Paths.get("/dev/shm/uvcjni-" + ProcessHandle.current().pid());
    }

    /**
     * Test hook: the HAL process dies. Linked death recipients are told, later calls on this instance
     * throw DeadObjectException and the next getService hands out a restarted HAL.
     */
    public static void die() {
        LogiUVCDevice dead;
        synchronized (LogiUVCDevice.class) {
            dead = sInstance;
            sInstance = null;
        }
        if (dead == null) return;
        Map<IHwBinder.DeathRecipient, Long> recipients;
        synchronized (dead) {
            dead.mDead = true;
            recipients = new HashMap<>(dead.mDeathRecipients);
        }
        recipients.forEach((recipient, cookie) -> recipient.serviceDied(cookie));
    }

    /** Test hook: a USB host enumerates the camera. */
    public void hostConnect() {
        updateState(STATE_CONNECTED);
    }

    /** Test hook: the USB host goes away. */
    public void hostDisconnect() {
        updateState(STATE_DISCONNECTED);
    }

    /** Test hook: the host opens the video stream (format 0 YUY2, 1 YUV420, 2 MJPEG). */
    public void hostStartStream(int format, int width, int height, int fps) {
        IUVCHalStateCallback callback;
        synchronized (this) {
            mFormat = format;
            mWidth = width;
            mHeight = height;
            mFps = fps;
            mState = STATE_STREAM_STARTED;
            callback = mStateCallback;
        }
        if (callback == null) return;
        try {
            callback.onFormatChanged(format);
            callback.onResolutionChanged(width, height);
            callback.onFPSChanged(fps);
            callback.onUVCStateUpdate(STATE_STREAM_STARTED);
        } catch (RemoteException e) {
            // The camera side is gone; the host sees no stream.
        }
    }

    /** Test hook: the host closes the video stream. */
    public void hostStopStream() {
        updateState(STATE_STREAM_STOPPED);
    }

    /** Test hook: the host sets a processing-unit control. */
    public void hostSetPUControl(int key, int value) {
        IUVCHalPUControlCallback callback;
        synchronized (this) {
            callback = mPUCallback;
        }
        if (callback == null) return;
        try {
            callback.onPUControlChanged(key, value);
        } catch (RemoteException e) {
            // Nobody applies it.
        }
    }

    /** Test hook: the host sets a camera-terminal or extension-unit control. */
    public void hostSetCameraControl(int key, int value) {
        IUVCHalCameraControlCallback callback;
        synchronized (this) {
            callback = mCameraControlCallback;
        }
        if (callback == null) return;
        try {
            callback.onCameraControlChanged(key, value);
        } catch (RemoteException e) {
            // Nobody applies it.
        }
    }

    /** Test hook: the PU values the host would read back (a copy). */
    public synchronized Camera_PU getCameraPU() {
        return copy(mCameraPU, new Camera_PU());
    }

    /** Test hook: the CT values the host would read back (a copy). */
    public synchronized Camera_control getCameraControl() {
        return copy(mCameraControl, new Camera_control());
    }

    /** Test hook: frames taken from the mapping and sent to the host, and the size of the last one. */
    public synchronized long getFramesSent() {
        return mFramesSent;
    }

    public synchronized int getLastFrameSize() {
        return mLastFrameSize;
    }

    public synchronized int getState() {
        return mState;
    }

    @Override
    public synchronized boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie)
            throws RemoteException {
        checkAlive();
        mDeathRecipients.put(recipient, cookie);
        return true;
    }

    @Override
    public synchronized boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException {
        checkAlive();
        return mDeathRecipients.remove(recipient) != null;
    }

    @Override
    public synchronized void setStateCallback(IUVCHalStateCallback callback) throws RemoteException {
        checkAlive();
        mStateCallback = callback;
    }

    @Override
    public synchronized void setPUControlCallback(IUVCHalPUControlCallback callback) throws RemoteException {
        checkAlive();
        mPUCallback = callback;
    }

    @Override
    public synchronized void setCameraControlCallback(IUVCHalCameraControlCallback callback)
            throws RemoteException {
        checkAlive();
        mCameraControlCallback = callback;
    }

    @Override
    public synchronized void notifyCameraPU(Camera_PU pu) throws RemoteException {
        checkAlive();
        if (pu != null) copy(pu, mCameraPU);
    }

    @Override
    public synchronized void notifyCameraControl(Camera_control ct) throws RemoteException {
        checkAlive();
        if (ct != null) copy(ct, mCameraControl);
    }

    /** Takes the frame the mapping header announces; a frame already sent or no mapping sends nothing. */
    @Override
    public synchronized void handleFrame() throws RemoteException {
        checkAlive();
        if (mState != STATE_STREAM_STARTED) return;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.nativeOrder());
        try (FileChannel channel = FileChannel.open(frameMappingPath(), StandardOpenOption.READ)) {
            while (header.hasRemaining() && channel.read(header) >= 0) {
                // read the whole header
            }
        } catch (IOException e) {
            return;
        }
        if (header.hasRemaining()) return;
        int length = header.getInt(0);
        long sequence = header.getInt(12) & 0xFFFFFFFFL;
        if (length <= 0 || sequence == mLastSequence) return;
        mLastSequence = sequence;
        mLastFrameSize = length;
        mFramesSent++;
    }

    private void updateState(int state) {
        IUVCHalStateCallback callback;
        synchronized (this) {
            mState = state;
            callback = mStateCallback;
        }
        if (callback == null) return;
        try {
            callback.onUVCStateUpdate(state);
        } catch (RemoteException e) {
            // The camera side is gone.
        }
    }

    private void checkAlive() throws RemoteException {
        if (mDead) {
            throw new DeadObjectException("vendor.fih.hardware.logi_uvc@1.0::ILogiUVC died");
        }
    }

    private static Camera_PU copy(Camera_PU from, Camera_PU to) {
        to.UVC_PU_BACKLIGHT_COMPENSATION = from.UVC_PU_BACKLIGHT_COMPENSATION;
        to.UVC_PU_BRIGHTNESS = from.UVC_PU_BRIGHTNESS;
        to.UVC_PU_CONTRAST = from.UVC_PU_CONTRAST;
        to.UVC_PU_GAIN = from.UVC_PU_GAIN;
        to.UVC_PU_PWF = from.UVC_PU_PWF;
        to.UVC_PU_SATURATION = from.UVC_PU_SATURATION;
        to.UVC_PU_SHARPNESS = from.UVC_PU_SHARPNESS;
        to.UVC_PU_WBT = from.UVC_PU_WBT;
        to.UVC_PU_WBT_AUTO = from.UVC_PU_WBT_AUTO;
        return to;
    }

    private static Camera_control copy(Camera_control from, Camera_control to) {
        to.UVC_CT_AE_MODE = from.UVC_CT_AE_MODE;
        to.UVC_CT_AE_PRIORITY = from.UVC_CT_AE_PRIORITY;
        to.UVC_CT_EXP_TIME_ABS = from.UVC_CT_EXP_TIME_ABS;
        to.UVC_CT_FOCUS_ABS = from.UVC_CT_FOCUS_ABS;
        to.UVC_CT_FOCUS_AUTO = from.UVC_CT_FOCUS_AUTO;
        to.UVC_CT_ZOOM_ABS = from.UVC_CT_ZOOM_ABS;
        to.UVC_CT_PANTILT_RELATIVE = from.UVC_CT_PANTILT_RELATIVE;
        return to;
    }
}
