/*
 * Adapts the PTZF service manager to the PtzDevice API for a single camera id. Construction stores
 * the service, id and close callback, then registers a service listener and fills the
 * characteristics with pan, tilt and zoom ranges. Movement calls convert their float arguments
 * into integer service units and send them as absolute or relative PtzData targets, while position
 * getters query the service on each call. Speed updates from the service become timestamped events
 * that are kept as the last event and posted to each registered listener on that listener's own
 * Handler.
 */
package logitech.hardware.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Range;

import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.IPtzfServiceListener;
import com.garnelix.service.ptzfservice.PtzfServiceListenerStub;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

import java.util.concurrent.CopyOnWriteArraySet;

class PtzDeviceImpl extends PtzDevice {
    PtzDeviceCharacteristics mCharacteristics = new PtzDeviceCharacteristics();
    PtzDeviceEvent[] eventsPool = new PtzDeviceEvent[1];

    /**
     * Get ptz device capabilities.
     */
    @Override
    public PtzDeviceCharacteristics getCapabilities() {
        // Returns the shared instance filled during construction, not a copy.
        return mCharacteristics;
    }

    @Override
    public void registerListener(Listener listener, Handler handler) {
        // A null handler is replaced by a new main-looper Handler, so those callbacks run on the
        // main thread. Android Pair equality compares both members, so registering one listener
        // twice with the same handler keeps a single entry, but each null-handler registration
        // creates a distinct Handler and adds another entry.
        mListeners.add(
                Pair.create(listener, (handler == null) ? new Handler(Looper.getMainLooper()) : handler));
    }

    @Override
    public void unregisterListener(Listener listener) {
        // Removes every entry whose listener is this same instance, whatever handler it was
        // registered with.
        mListeners.removeIf(l -> l.first == listener);
    }

    /**
     * ptz service manager @see com.garnelix.service.ptzfservice
     */
    private PtzfServiceManager mDevice;

    /**
     * native device id
     */
    private final String mCameraId;

    /**
     * device specific runnable to release resources.
     */
    private Runnable mCloseCallback;

    /**
     * data describing device motion. updated in {@code mDeviceListener.onUpdate(PtzfData)}
     */
    private final PtzDeviceEvent lastEvent = new PtzDeviceEvent();

    private static final String TAG = "PtzDevice";
    /**
     * Copy-on-write, so onUpdate iterates a snapshot while other threads register or unregister
     * listeners without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<Pair<Listener, Handler>> mListeners = new CopyOnWriteArraySet<>();
    private final int SPEED_STOP = 0;

    /**
     * Perform pan movement.
     * @param movementType - kind of movement.
     *                     <ul>
     *                         <li>0 - stop (not implemented)</li>
     *                         <li>1 - absolute movement</li>
     *                         <li>2, 3 - relative movement</li>
     *                     </ul>
     * @param value - value describing position to set.
     * @param speed - movement speed.
     */
    @Override
    public void pan(int movementType, float value, float speed) {
        // Target and speed both pass through toServiceUnits, which truncates toward zero: a value
        // of 12.7 becomes pan 12 and -3.9 becomes -3.
        switch (movementType) {
            case MOVE_STOP:
                Log.w(TAG, "stop not implemented");
                break;
            case MOVE_ABSOLUTE: {
                PtzData.Builder ptzDataBuilder = new PtzData.Builder();
                ptzDataBuilder.setPan(toServiceUnits(value));
                doAbsoluteMovement(ptzDataBuilder.build(), toServiceUnits(speed));
                break;
            }
            // MOVE_RELATIVE and MOVE_UNTIL_STOP share one branch, and both send the value as a
            // relative pan offset.
            case MOVE_RELATIVE:
            case MOVE_UNTIL_STOP: {
                PtzData.Builder ptzDataBuilder = new PtzData.Builder();
                ptzDataBuilder.setPan(toServiceUnits(value));

                doRelativeMovement(ptzDataBuilder.build(), toServiceUnits(speed));
            }
            break;
            default:
                Log.e(TAG, "pan: unsupported movement, movementType=" + movementType);
        }
    }

    @Override
    public void tilt(int movementType, float value, float speed) {
        // Mirrors pan, with only the tilt field set on the builder.
        switch (movementType) {
            case MOVE_STOP:
                Log.w(TAG, "stop not implemented");
                break;
            case MOVE_ABSOLUTE: {
                PtzData.Builder ptzDataBuilder = new PtzData.Builder();
                ptzDataBuilder.setTilt(toServiceUnits(value));
                doAbsoluteMovement(ptzDataBuilder.build(), toServiceUnits(speed));
                break;
            }
            case MOVE_RELATIVE:
            case MOVE_UNTIL_STOP: {
                PtzData.Builder ptzDataBuilder = new PtzData.Builder();
                ptzDataBuilder.setTilt(toServiceUnits(value));

                doRelativeMovement(ptzDataBuilder.build(), toServiceUnits(speed));
            }
            break;
            default:
                Log.e(TAG, "tilt: unsupported movement, movementType=" + movementType);
        }
    }

    private void doAbsoluteMovement(PtzData data, int speed) {
        mDevice.setAbsolutePtz(PtzfInput.BLueshell, data);
    }

    private void doRelativeMovement(PtzData data, int speed) {
        mDevice.moveRelativePtz(PtzfInput.BLueshell, data);
    }

    /**
     * Any negative s selects the default speed; zero and positive values are truncated to an int,
     * so 0.9 gives 0.
     */
    private int getSpeedValue(float s) {
        return ((s < 0) ? getDefaultSpeedValue() : toServiceUnits(s));
    }

    private int getDefaultSpeedValue() {
        float s = 44738.56F;
        return (int) s;
    }

    PtzDeviceImpl(PtzfServiceManager service, String cameraId, Runnable closeCall) {
        super();
        mDevice = service;
        mCameraId = cameraId;
        mCloseCallback = closeCall;
            // A RemoteException from init is printed rather than rethrown, so the constructor
            // always returns, and whatever init had not reached is not retried.
            try {
                init();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    @Override public void setPosition(int movementType, float pan, float tilt, float zoom) {
        // Pan, tilt and zoom are sent together as one target, relative for MOVE_RELATIVE and
        // MOVE_UNTIL_STOP.
        PtzData d = new PtzData.Builder()
                .setPan(toServiceUnits(pan))
                .setTilt(toServiceUnits(tilt))
                .setZoom(toServiceUnits(zoom))
                .build();
        // Any other movementType, including MOVE_STOP and unknown values, falls through to an
        // absolute move of all three axes.
        if (movementType == MOVE_RELATIVE || movementType == MOVE_UNTIL_STOP) {
            // Passing -1 makes getSpeedValue return the default speed.
            doRelativeMovement(d, getSpeedValue(-1));
            return;
        }
        mDevice.setAbsolutePtz(PtzfInput.BLueshell, d);
    }

    /**
     * Unlike pan and tilt, zoom takes no speed argument and always asks for the default speed
     * through getSpeedValue(-1); unknown movement types are ignored without logging.
     */
    @Override public void zoom(int movementType, float value) {
        switch (movementType) {
            case MOVE_STOP:
                Log.w(TAG, "stop not implemented");
                break;
            case MOVE_ABSOLUTE: {
                PtzData.Builder ptzDataBuilder = new PtzData.Builder();
                ptzDataBuilder.setZoom(toServiceUnits(value));
                doAbsoluteMovement(ptzDataBuilder.build(), getSpeedValue(-1));
                break;
            }
            case MOVE_RELATIVE:
            case MOVE_UNTIL_STOP: {
                PtzData.Builder ptzDataBuilder = new PtzData.Builder();
                ptzDataBuilder.setZoom(toServiceUnits(value));
                doRelativeMovement(ptzDataBuilder.build(), getSpeedValue(-1));
            }
            break;
            default:
                break;
        }
    }

    @Override public void resetPosition() {
        // Sends an absolute target built with no axis set on the builder.
        mDevice.setAbsolutePtz(PtzfInput.BLueshell, new PtzData.Builder().build());
    }

    /**
     * Positions are read from the service on every call, while the speed getters read lastEvent,
     * which changes only when onUpdate runs.
     */
    @Override public float getPanPosition() {
        return fromServiceUnits(mDevice.getAbsolute(PtzfType.Pan));
    }

    @Override public float getPanSpeed() {
        return lastEvent.panSpeed;
    }

    @Override public float getTiltPosition() {
        return fromServiceUnits(mDevice.getAbsolute(PtzfType.Tilt));
    }

    @Override public float getTiltSpeed() {
        return lastEvent.tiltSpeed;
    }

    @Override public float getZoomPosition() {
        return fromServiceUnits(mDevice.getAbsolute(PtzfType.Zoom));
    }

    @Override public String getId() {
        return mCameraId;
    }

    @Override public void getLast(PtzDeviceEvent event)
    {
        // Copies lastEvent into the caller's event, using the same source-then-destination
        // argument order as onUpdate.
        lastEvent.copy(lastEvent, event);
    }

    /**
     * Converting an int to float is exact only up to magnitude 16777216; larger service values may
     * be rounded.
     */
    private static float fromServiceUnits(int val) {
        return val * 1.0F;
    }

    /**
     * The cast truncates toward zero, floats beyond the int range saturate at Integer.MAX_VALUE or
     * Integer.MIN_VALUE, and NaN gives 0.
     */
    private static int toServiceUnits(float val) {
        return (int)(val * 1.0F);
    }

    @Override public void stopMoving() {
        mDevice.stopMovePtz();
    }

    @Override public void close() {
        // Clearing the listeners first stops later onUpdate calls from posting to them, though
        // runnables already posted still run; the close callback then releases the device-specific
        // resources.
        mListeners.clear();
        mCloseCallback.run();
    }

    final PtzDevice.DeviceState status = new PtzDevice.DeviceState();

    /**
     * Runs when the service reports motion, and the reported PtzfData values are treated as
     * speeds.
     */
    private final IPtzfServiceListener mDeviceListener = new PtzfServiceListenerStub() {
        @Override
        public void onUpdate(PtzfData speed) {
            // A new event per update gives each posted runnable its own object, so later updates
            // cannot change what a listener receives.
            PtzDeviceEvent event = new PtzDeviceEvent();
            // Elapsed realtime keeps counting through deep sleep and is unaffected by wall-clock
            // changes.
            event.timestamp = SystemClock.elapsedRealtimeNanos();
            event.panSpeed = fromServiceUnits(speed.getPan());
            event.tiltSpeed = fromServiceUnits(speed.getTilt());
            event.zoomSpeed = fromServiceUnits(speed.getZoom());
            // Keeps a copy in lastEvent for getPanSpeed, getTiltSpeed and getLast.
            PtzDeviceEvent.copy(event, lastEvent);
            Log.d(TAG, "IPtzfServiceListener, motion=" + asString(speed));

            for (Pair<Listener, Handler> l : mListeners) {
                // Each listener receives the callback asynchronously on its handler's thread, not
                // on the thread delivering the update.
                l.second.post(() -> l.first.onMotionEvent(PtzDeviceImpl.this, event));
            }
        }
    };

    private void handleRemoteException(RemoteException e) {
        Log.e(TAG, "IPtzfService Remote Exception", e);

    }

    /**
     * Includes focus, which the posted event does not carry.
     */
    private static String asString(PtzfData speed) {
        final String s = "[P: " + speed.getPan()
                + ", T: " +  speed.getTilt()
                + ", Z: " +  speed.getZoom()
                + ", F: " + speed.getFocus() + "]";
        return s;
    }

    /**
     * The service listener is registered before the ranges are read, so a motion update can reach
     * listeners before the characteristics are filled; a RemoteException aborts the remaining
     * steps.
     */
    private void init() throws RemoteException {
        Log.d(TAG, "init() called");
        for (int i = 0; i < eventsPool.length ; i ++)
        {
           eventsPool[i] = new PtzDeviceEvent();
        }

        // Register listener
        mDevice.registerListener(mDeviceListener);

        // Get capabilities from hardware
        // Fill capabilities object w/ information
        fillCharacteristics(mCharacteristics, mDevice);
    }

    /**
     * Ranges from the service, in this class's units, and the features this class drives.
     */
    static void fillCharacteristics(PtzDeviceCharacteristics characteristics, PtzfServiceManager service) {
        // A null range from the service leaves that axis range null rather than failing.
        characteristics.panRange = toRange(service.getRange(PtzfType.Pan));
        characteristics.tiltRange = toRange(service.getRange(PtzfType.Tilt));
        characteristics.zoomRange = toRange(service.getRange(PtzfType.Zoom));
        // feature bit mask: pan, tilt and zoom
        characteristics.features = 22;
    }

    /**
     * For example, a service min of -100 and max of 100 give Range[-100.0, 100.0];
     * android.util.Range throws IllegalArgumentException if the converted min exceeds the max.
     */
    private static Range<Float> toRange(PtzfRange range) {
        if (range == null) {
            return null;
        }
        final float upper = PtzDeviceImpl.fromServiceUnits(range.getMax());
        final float lower = PtzDeviceImpl.fromServiceUnits(range.getMin());
        return new Range<>(lower, upper);
    }

    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

}
