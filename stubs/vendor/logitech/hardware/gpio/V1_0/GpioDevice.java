// Stand-in for the GPIO ports behind the vendor gpio@1.0 HAL: one in-process device that keeps
// each port's direction, edge and level (ports start as low inputs, edge both), and tells the
// listeners monitoring a port when its level changes on an edge they watch. A test raises or
// lowers an input with setLevel, as the wired hardware would.
package vendor.logitech.hardware.gpio.V1_0;

import android.os.IHwBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GpioDevice implements IGPIO {

    private static final GpioDevice INSTANCE = new GpioDevice();

    private static final int DIRECTION_IN = 0;
    private static final int DIRECTION_OUT_HIGH = 1;
    private static final int DIRECTION_OUT_LOW = 2;
    private static final int EDGE_NONE = 0;
    private static final int EDGE_RISING = 1;
    private static final int EDGE_FALLING = 2;
    private static final int EDGE_BOTH = 3;

    private static final class Registration {
        final String mPort;
        final IGPIOListener mListener;
        boolean mMonitoring;

        Registration(String port, IGPIOListener listener) {
            mPort = port;
            mListener = listener;
        }
    }

    private final Map<String, Integer> mLevels = new HashMap<>();
    private final Map<String, Integer> mDirections = new HashMap<>();
    private final Map<String, Integer> mEdges = new HashMap<>();
    private final Map<String, Registration> mRegistrations = new LinkedHashMap<>();
    private int mNextCookie = 1;

    private GpioDevice() {
    }

    public static GpioDevice get() {
        return INSTANCE;
    }

    /** The in-process device never dies, so the link is taken and never fires. */
    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        return true;
    }

    @Override
    public synchronized String registerListener(String port, IGPIOListener listener) {
        if (port == null || port.isEmpty() || listener == null) {
            return "";
        }
        String cookie = "gpio" + port + "-" + mNextCookie++;
        mRegistrations.put(cookie, new Registration(port, listener));
        return cookie;
    }

    @Override
    public synchronized void unregisterListener(String cookie) {
        mRegistrations.remove(cookie);
    }

    @Override
    public synchronized boolean startMonitoring(String cookie) {
        Registration registration = mRegistrations.get(cookie);
        if (registration == null) {
            return false;
        }
        registration.mMonitoring = true;
        return true;
    }

    @Override
    public synchronized void stopMonitoring(String cookie) {
        Registration registration = mRegistrations.get(cookie);
        if (registration != null) {
            registration.mMonitoring = false;
        }
    }

    @Override
    public boolean setValue(String port, int value) {
        synchronized (this) {
            if (port == null || (value != 0 && value != 1)
                    || mDirections.getOrDefault(port, DIRECTION_IN) == DIRECTION_IN) {
                return false;
            }
        }
        changeLevel(port, value);
        return true;
    }

    @Override
    public synchronized int getValue(String port) {
        return mLevels.getOrDefault(port, 0);
    }

    @Override
    public boolean setDirection(String port, int direction) {
        if (port == null || direction < DIRECTION_IN || direction > DIRECTION_OUT_LOW) {
            return false;
        }
        synchronized (this) {
            mDirections.put(port, direction);
        }
        if (direction != DIRECTION_IN) {
            changeLevel(port, direction == DIRECTION_OUT_HIGH ? 1 : 0);
        }
        return true;
    }

    @Override
    public synchronized boolean setEdge(String port, int edge) {
        if (port == null || edge < EDGE_NONE || edge > EDGE_BOTH) {
            return false;
        }
        mEdges.put(port, edge);
        return true;
    }

    // ---- hardware side, for tests ----

    /** The hardware drives the port to this level (0 low, 1 high). */
    public void setLevel(String port, int value) {
        changeLevel(port, value != 0 ? 1 : 0);
    }

    // ---- internals ----

    private void changeLevel(String port, int level) {
        List<IGPIOListener> listeners = new ArrayList<>();
        synchronized (this) {
            int old = mLevels.getOrDefault(port, 0);
            mLevels.put(port, level);
            int edge = mEdges.getOrDefault(port, EDGE_BOTH);
            boolean seen = old != level && (edge == EDGE_BOTH
                    || (edge == EDGE_RISING && level == 1)
                    || (edge == EDGE_FALLING && level == 0));
            if (!seen) {
                return;
            }
            for (Registration registration : mRegistrations.values()) {
                if (registration.mMonitoring && registration.mPort.equals(port)) {
                    listeners.add(registration.mListener);
                }
            }
        }
        for (IGPIOListener listener : listeners) {
            // Listeners run synchronously on whichever thread changed the level, after the lock is
            // released. A callback from a real HIDL service arrives on a hwbinder thread instead.
            listener.onValueChanged(port, level);
        }
    }
}
