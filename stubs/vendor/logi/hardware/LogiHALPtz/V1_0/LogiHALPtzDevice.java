// Stand-in for the device behind vendor.logi.hardware.LogiHALPtz@1.0::ILogiHALPtz (the pan/tilt and
// zoom/focus motor controllers, not on this machine): one in-process device that keeps the motor
// positions the calls set, clamped to its ranges, moves continuously at the set speed on relative
// commands until stopped or at the end of travel, and reports motor start/stop to the registered
// listeners on its own event thread, as HIDL callbacks arrive on a binder thread.
// Values cross the interface the way the callers decode them: ranges and positions byte-swapped,
// absolute single-axis targets plain. Commands answer 1 when accepted. The firmware versions are
// those of the PT and ZF controllers, kept by the STM stand-in that loads their images.
package vendor.logi.hardware.LogiHALPtz.V1_0;

import android.os.DeadObjectException;
import android.os.IHwBinder;
import android.os.RemoteException;

import vendor.logitech.hardware.stm.V1_0.STM_DEVICE;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LogiHALPtzDevice implements ILogiHALPtz {

    public static final int PAN = 0;
    public static final int TILT = 1;
    public static final int ZOOM = 2;
    public static final int FOCUS = 3;

    private static final int ACCEPTED = 1;
    private static final int DEFAULT_PAN_TILT_SPEED = 54000;  // arc seconds per second
    private static final int ZOOM_TRAVEL_SECONDS = 3;
    private static final int DIGITAL_ZOOM_MIN = 100;
    private static final int DIGITAL_ZOOM_MAX = 500;

    private static final ScheduledExecutorService sEvents = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LogiHALPtz-events");
        t.setDaemon(true);
        return t;
    });

    private static LogiHALPtzDevice sInstance;

    private final Motor[] mMotors = {
            new Motor(-90000, 90000, 360, DEFAULT_PAN_TILT_SPEED),
            new Motor(-54000, 54000, 360, DEFAULT_PAN_TILT_SPEED),
            new Motor(100, 480, 1, (480 - 100) / ZOOM_TRAVEL_SECONDS),
            new Motor(0, 399, 1, 0),
    };
    private final Map<Integer, ILogiHALPtzListener> mListeners = new LinkedHashMap<>();
    private final Map<IHwBinder.DeathRecipient, Long> mDeathRecipients = new HashMap<>();
    private final Map<String, int[]> mDigitalZoom = new HashMap<>();  // cam id -> {zoom, state}
    private int mNextListenerId = 1;
    private int mCosmeticPan = 0;
    private int mCosmeticTilt = 0;
    private boolean mDead;

    /** The device every getService call hands out until {@link #die()}. */
    public static synchronized LogiHALPtzDevice getInstance() {
        if (sInstance == null) {
            sInstance = new LogiHALPtzDevice();
        }
        return sInstance;
    }

    /**
     * Test hook: the HAL process dies. Linked death recipients are told, every later call on this
     * instance throws DeadObjectException, and the next getService hands out a restarted HAL whose
     * motors stand where they stopped.
     */
    public static void die() {
        LogiHALPtzDevice dead;
        synchronized (LogiHALPtzDevice.class) {
            dead = sInstance;
            if (dead == null) return;
            sInstance = new LogiHALPtzDevice();
        }
        Map<IHwBinder.DeathRecipient, Long> recipients;
        synchronized (dead) {
            dead.mDead = true;
            long now = System.nanoTime();
            for (int type = PAN; type <= FOCUS; type++) {
                sInstance.mMotors[type].position = dead.mMotors[type].positionAt(now);
            }
            sInstance.mCosmeticPan = dead.mCosmeticPan;
            sInstance.mCosmeticTilt = dead.mCosmeticTilt;
            recipients = new HashMap<>(dead.mDeathRecipients);
        }
        recipients.forEach((recipient, cookie) -> sEvents.execute(() -> recipient.serviceDied(cookie)));
    }

    /** Test hook: the cosmetic center calibrated into the device, in arc seconds. */
    public synchronized void setCosmeticCenter(int pan, int tilt) {
        mCosmeticPan = mMotors[PAN].clamp(pan);
        mCosmeticTilt = mMotors[TILT].clamp(tilt);
    }

    /** Test hook: where a motor stands now (arc seconds for pan/tilt, steps for zoom/focus). */
    public synchronized int getPosition(int type) {
        return mMotors[type].positionAt(System.nanoTime());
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
    public synchronized int SetPanAbsCur(int pan) throws RemoteException {
        return moveAbsolute(PAN, pan);
    }

    @Override
    public synchronized long GetPanAbsCur() throws RemoteException {
        return toPanTiltPosition(readPosition(PAN));
    }

    @Override
    public synchronized PtzRange GetPanAbsRange() throws RemoteException {
        checkAlive();
        return mMotors[PAN].toPanTiltRange();
    }

    @Override
    public synchronized int SetTiltAbsCur(int tilt) throws RemoteException {
        return moveAbsolute(TILT, tilt);
    }

    @Override
    public synchronized long GetTiltAbsCur() throws RemoteException {
        return toPanTiltPosition(readPosition(TILT));
    }

    @Override
    public synchronized PtzRange GetTiltAbsRange() throws RemoteException {
        checkAlive();
        return mMotors[TILT].toPanTiltRange();
    }

    @Override
    public synchronized int SetPanRelCur(int direction) throws RemoteException {
        return moveContinuous(PAN, direction);
    }

    @Override
    public synchronized int SetTiltRelCur(int direction) throws RemoteException {
        return moveContinuous(TILT, direction);
    }

    @Override
    public synchronized int SetZoomCur(int zoom) throws RemoteException {
        return moveAbsolute(ZOOM, zoom);
    }

    @Override
    public synchronized int GetZoomCur() throws RemoteException {
        return toZoomFocusPosition(readPosition(ZOOM));
    }

    @Override
    public synchronized PtzRange GetZoomRange() throws RemoteException {
        checkAlive();
        return mMotors[ZOOM].toZoomFocusRange();
    }

    @Override
    public synchronized int SetFocusCur(int focus) throws RemoteException {
        return moveAbsolute(FOCUS, focus);
    }

    @Override
    public synchronized int GetFocusCur() throws RemoteException {
        return toZoomFocusPosition(readPosition(FOCUS));
    }

    @Override
    public synchronized PtzRange GetFocusRange() throws RemoteException {
        checkAlive();
        return mMotors[FOCUS].toZoomFocusRange();
    }

    @Override
    public synchronized int SetZoomRelCur(int step) throws RemoteException {
        return moveAbsolute(ZOOM, readPosition(ZOOM) + step);
    }

    @Override
    public synchronized int SetZoomStep(int step) throws RemoteException {
        return moveAbsolute(ZOOM, step);
    }

    @Override
    public synchronized int GetZoomStepCur() throws RemoteException {
        return readPosition(ZOOM);
    }

    @Override
    public synchronized int SetFocusStep(int step) throws RemoteException {
        return moveAbsolute(FOCUS, step);
    }

    @Override
    public synchronized int GetFocusStepCur() throws RemoteException {
        return readPosition(FOCUS);
    }

    /** No photo interrupter is blocked: the motors stand inside their travel. */
    @Override
    public synchronized int GetPIStatus() throws RemoteException {
        checkAlive();
        return 0;
    }

    /** Raw controller register writes: accepted; no register of the stand-in is read back. */
    @Override
    public synchronized int SetZFCmd(int addr_type, int data_type, int reg_addr, int data)
            throws RemoteException {
        checkAlive();
        return ACCEPTED;
    }

    @Override
    public synchronized int SetPanDeg(int degree) throws RemoteException {
        return moveAbsolute(PAN, degree * 3600);
    }

    @Override
    public synchronized int SetTiltDeg(int degree) throws RemoteException {
        return moveAbsolute(TILT, degree * 3600);
    }

    @Override
    public synchronized int SetCenter() throws RemoteException {
        moveAbsolute(PAN, 0);
        return moveAbsolute(TILT, 0);
    }

    /** The pan/tilt position sensors report no fault. */
    @Override
    public synchronized int GetPanTiltSensor() throws RemoteException {
        checkAlive();
        return 0;
    }

    @Override
    public synchronized int SetPTCmd(int addr_type, int data_type, int reg_addr, int data)
            throws RemoteException {
        checkAlive();
        return ACCEPTED;
    }

    /** Pan direction in the high byte, tilt in the low byte: 0x01 positive, 0xFF negative, 0 stop. */
    @Override
    public synchronized int SetPanTilt_Relative(int directions) throws RemoteException {
        moveContinuous(PAN, toDirection((directions >> 8) & 0xFF));
        return moveContinuous(TILT, toDirection(directions & 0xFF));
    }

    /** Pan byte-swapped in the high 32 bits, tilt byte-swapped in the low 32 bits. */
    @Override
    public synchronized int SetPanTiltAbsCur(long panTilt) throws RemoteException {
        moveAbsolute(PAN, Integer.reverseBytes((int) (panTilt >>> 32)));
        return moveAbsolute(TILT, Integer.reverseBytes((int) panTilt));
    }

    @Override
    public synchronized int SetPanSpeed(int speed) throws RemoteException {
        return setSpeed(PAN, Integer.reverseBytes(speed));
    }

    @Override
    public synchronized int SetTiltSpeed(int speed) throws RemoteException {
        return setSpeed(TILT, Integer.reverseBytes(speed));
    }

    @Override
    public synchronized int GetPTFWVersion() throws RemoteException {
        checkAlive();
        // The PT firmware version is a fixed value in this stub, the same on every call and the
        // same as GetZFFWVersion. The firmware strings come from getFwVersionPT, which asks the
        // STM device.
        return 0x010000;
    }

    @Override
    public synchronized int GetPTHwVersion() throws RemoteException {
        checkAlive();
        // The hardware versions of both controllers are fixed at 1 here.
        return 1;
    }

    @Override
    public synchronized int SetZoomRelCtrl(int direction) throws RemoteException {
        return moveContinuous(ZOOM, Integer.signum(direction));
    }

    @Override
    public synchronized int GetZFFWVersion() throws RemoteException {
        checkAlive();
        return 0x010000;
    }

    @Override
    public synchronized int GetZFHwVersion() throws RemoteException {
        checkAlive();
        return 1;
    }

    @Override
    public synchronized String getFwVersionPT() throws RemoteException {
        checkAlive();
        return StmDevice.get().getVersion(STM_DEVICE.PT);
    }

    @Override
    public synchronized String getFwVersionZF() throws RemoteException {
        checkAlive();
        return StmDevice.get().getVersion(STM_DEVICE.ZF);
    }

    @Override
    public synchronized int getMotorStatus(int type) throws RemoteException {
        checkAlive();
        if (type < PAN || type > FOCUS) return 0;
        return mMotors[type].isMoving(System.nanoTime()) ? 1 : 0;
    }

    @Override
    public synchronized int startMotorsMonitoring(ILogiHALPtzListener listener) throws RemoteException {
        checkAlive();
        if (listener == null) return -1;
        int id = mNextListenerId++;
        mListeners.put(id, listener);
        return id;
    }

    @Override
    public synchronized void stopMotorsMonitoring(int listenerId) throws RemoteException {
        checkAlive();
        mListeners.remove(listenerId);
    }

    @Override
    public synchronized int GoCosmeticCenter() throws RemoteException {
        moveAbsolute(PAN, mCosmeticPan);
        return moveAbsolute(TILT, mCosmeticTilt);
    }

    @Override
    public synchronized void GetCosmeticCenter(GetCosmeticCenterCallback cb) throws RemoteException {
        checkAlive();
        // This always reports success, even when setCosmeticCenter was never called. In that case
        // the center given is 0, 0, the field defaults.
        cb.onValues(true, mCosmeticPan, mCosmeticTilt);
    }

    @Override
    public synchronized void dumpPtDiagnosticInfo(dumpPtDiagnosticInfoCallback cb) throws RemoteException {
        checkAlive();
        // No controller is queried here: the call always succeeds, and every counter of the fresh
        // StmDiagnostic reads zero. The ZF dump below does the same.
        cb.onValues(true, new StmDiagnostic());
    }

    @Override
    public synchronized void dumpZfDiagnosticInfo(dumpZfDiagnosticInfoCallback cb) throws RemoteException {
        checkAlive();
        cb.onValues(true, new StmDiagnostic());
    }

    @Override
    public synchronized ZoomInfo getZoomInfo(String cam_id) throws RemoteException {
        checkAlive();
        // cam_id is ignored, so every camera gets the same ZoomInfo, which has no fields.
        return new ZoomInfo();
    }

    @Override
    public synchronized boolean setAppliedDigitalZoom(String cam_id, int current_zoom, int zoom_state)
            throws RemoteException {
        int[] zoom = digitalZoom(cam_id);
        zoom[0] = clampDigitalZoom(current_zoom);
        zoom[1] = zoom_state;
        return true;
    }

    @Override
    public synchronized boolean setDigitalZoomCur(String cam_id, int target_step, int smooth_step)
            throws RemoteException {
        // smooth_step is ignored: the clamped target becomes the current zoom at once, with no
        // intermediate steps and no change to the zoom state.
        digitalZoom(cam_id)[0] = clampDigitalZoom(target_step);
        return true;
    }

    @Override
    public synchronized int getDigitalZoomCur(String cam_id) throws RemoteException {
        return digitalZoom(cam_id)[0];
    }

    @Override
    public synchronized int getDigitalZoomState(String cam_id) throws RemoteException {
        return digitalZoom(cam_id)[1];
    }

    /** The stand-in applies a digital zoom at once, so there is never a zoom in progress to stop. */
    @Override
    public synchronized boolean stopDigitalZoom(String cam_id) throws RemoteException {
        digitalZoom(cam_id);
        return true;
    }

    private void checkAlive() throws RemoteException {
        if (mDead) {
            throw new DeadObjectException("vendor.logi.hardware.LogiHALPtz@1.0::ILogiHALPtz died");
        }
    }

    private int readPosition(int type) throws RemoteException {
        checkAlive();
        return mMotors[type].positionAt(System.nanoTime());
    }

    private int[] digitalZoom(String camId) throws RemoteException {
        checkAlive();
        return mDigitalZoom.computeIfAbsent(camId, id -> new int[]{DIGITAL_ZOOM_MIN, 0});
    }

    private static int clampDigitalZoom(int zoom) {
        return Math.max(DIGITAL_ZOOM_MIN, Math.min(DIGITAL_ZOOM_MAX, zoom));
    }

    /** Decoded by the caller as reverseBytes((int) (value >>> 8)). */
    private static long toPanTiltPosition(int position) {
        return (Integer.reverseBytes(position) & 0xFFFFFFFFL) << 8;
    }

    /** Decoded by the caller as reverseBytes((value >>> 8) << 16). */
    private static int toZoomFocusPosition(int position) {
        return Integer.reverseBytes(position << 16) << 8;
    }

    private static int toDirection(int directionByte) {
        if (directionByte == 0x01) return 1;
        if (directionByte == 0xFF) return -1;
        return 0;
    }

    private int setSpeed(int type, int speed) throws RemoteException {
        checkAlive();
        if (speed > 0) {
            Motor motor = mMotors[type];
            long now = System.nanoTime();
            boolean moving = motor.isMoving(now);
            int direction = motor.direction;
            motor.stop(now);
            motor.speed = speed;
            if (moving) {
                // A motion under way carries on at the new speed.
                startContinuous(type, direction, now, false);
            }
        }
        return ACCEPTED;
    }

    /** Takes the motor straight to its clamped target; listeners hear it start and stop. */
    private int moveAbsolute(int type, int target) throws RemoteException {
        checkAlive();
        Motor motor = mMotors[type];
        long now = System.nanoTime();
        boolean wasMoving = motor.isMoving(now);
        motor.stop(now);
        int clamped = motor.clamp(target);
        if (clamped != motor.position) {
            motor.position = clamped;
            if (!wasMoving) notifyMotor(type, true);
            notifyMotor(type, false);
        } else if (wasMoving) {
            notifyMotor(type, false);
        }
        return ACCEPTED;
    }

    /** Direction 1 or -1 runs the motor towards that end of travel; 0 stops it where it is. */
    private int moveContinuous(int type, int direction) throws RemoteException {
        checkAlive();
        Motor motor = mMotors[type];
        long now = System.nanoTime();
        boolean wasMoving = motor.isMoving(now);
        motor.stop(now);
        boolean moving = direction != 0 && startContinuous(type, direction, now, !wasMoving);
        if (wasMoving && !moving) {
            notifyMotor(type, false);
        }
        return ACCEPTED;
    }

    private boolean startContinuous(int type, int direction, long now, boolean notifyStart) {
        Motor motor = mMotors[type];
        int end = direction > 0 ? motor.max : motor.min;
        if (motor.speed <= 0 || motor.position == end) {
            return false;
        }
        motor.direction = direction;
        motor.startNanos = now;
        long generation = ++motor.generation;
        if (notifyStart) notifyMotor(type, true);
        long travelNanos = Math.abs((long) end - motor.position) * 1_000_000_000L / motor.speed;
        sEvents.schedule(() -> onEndOfTravel(type, generation), travelNanos, TimeUnit.NANOSECONDS);
        return true;
    }

    private synchronized void onEndOfTravel(int type, long generation) {
        Motor motor = mMotors[type];
        if (mDead || motor.generation != generation || motor.direction == 0) return;
        motor.stop(System.nanoTime());
        notifyMotor(type, false);
    }

    private void notifyMotor(int type, boolean moving) {
        for (ILogiHALPtzListener listener : mListeners.values().toArray(new ILogiHALPtzListener[0])) {
            sEvents.execute(() -> {
                try {
                    listener.OnMotorStateChange(type, moving);
                } catch (RemoteException | RuntimeException e) {
                    // A failing listener does not stop the device.
                }
            });
        }
    }

    private static final class Motor {
        final int min;
        final int max;
        final int resolution;
        int speed;          // units per second
        int position;       // where the motor stands, or where its running motion started
        int direction;      // -1, 0 or 1 while a continuous motion runs
        long startNanos;
        long generation;

        Motor(int min, int max, int resolution, int speed) {
            this.min = min;
            this.max = max;
            this.resolution = resolution;
            this.speed = speed;
            this.position = clamp(0);
        }

        int clamp(int value) {
            return Math.max(min, Math.min(max, value));
        }

        int positionAt(long now) {
            if (direction == 0) return position;
            long travelled = (now - startNanos) * speed / 1_000_000_000L;
            return (int) Math.max(min, Math.min(max, position + direction * travelled));
        }

        boolean isMoving(long now) {
            return direction != 0 && positionAt(now) != (direction > 0 ? max : min);
        }

        void stop(long now) {
            position = positionAt(now);
            direction = 0;
            generation++;
        }

        PtzRange toPanTiltRange() {
            PtzRange range = new PtzRange();
            range.min = Integer.reverseBytes(min);
            range.max = Integer.reverseBytes(max);
            range.resolution = Integer.reverseBytes(resolution);
            return range;
        }

        PtzRange toZoomFocusRange() {
            PtzRange range = new PtzRange();
            range.min = Integer.reverseBytes(min << 16);
            range.max = Integer.reverseBytes(max << 16);
            range.resolution = Integer.reverseBytes(resolution << 24);
            return range;
        }
    }
}
