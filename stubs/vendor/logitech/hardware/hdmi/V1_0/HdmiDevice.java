// Stand-in for the HDMI hardware behind the vendor hdmi@1.0 HAL: one in-process device with an
// HDMI1 input and HDMI1/HDMI2 outputs. It keeps whether the HDMI-in feed is on, which ports have a
// cable, and the last CEC command each output's display got (CEC works on a connected output).
// A test plugs a cable with connect(), which also sends the kernel's hotplug uevent for that port
// (as the HDMI bridges do), and reads what a display was told with getLastCec().
package vendor.logitech.hardware.hdmi.V1_0;

import android.os.IHwBinder;
import android.os.UEventObserver;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HdmiDevice implements IHDMI {

    private static final HdmiDevice INSTANCE = new HdmiDevice();

    private static final int CEC_ON = 0;
    private static final int CEC_OFF = 1;

    private final Set<String> mPorts = new HashSet<>();
    private final Set<String> mConnected = new HashSet<>();
    private final Map<Integer, Integer> mLastCec = new HashMap<>();
    private boolean mHdmiInEnabled;

    private HdmiDevice() {
        mPorts.add(key(HDMI_PORT.HDMI1, HDMI_TYPE.IN));
        mPorts.add(key(HDMI_PORT.HDMI1, HDMI_TYPE.OUT));
        mPorts.add(key(HDMI_PORT.HDMI2, HDMI_TYPE.OUT));
    }

    public static HdmiDevice get() {
        return INSTANCE;
    }

    /** The in-process device never dies, so the link is taken and never fires. */
    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        return true;
    }

    @Override
    public boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        return true;
    }

    @Override
    public synchronized boolean isHdmiInEnabled() {
        return mHdmiInEnabled;
    }

    @Override
    public synchronized boolean setHdmiIn(boolean enable) {
        mHdmiInEnabled = enable;
        return true;
    }

    @Override
    public synchronized boolean isPortAvailable(int port, int type) {
        return mPorts.contains(key(port, type));
    }

    @Override
    public synchronized boolean isCecAvailable(int port, int cec) {
        return (cec == CEC_ON || cec == CEC_OFF) && isPortAvailable(port, HDMI_TYPE.OUT);
    }

    @Override
    public synchronized boolean isConnected(int port, int type) {
        return mConnected.contains(key(port, type));
    }

    @Override
    public synchronized boolean sendCEC(int port, int cec) {
        if (!isCecAvailable(port, cec) || !isConnected(port, HDMI_TYPE.OUT)) {
            return false;
        }
        mLastCec.put(port, cec);
        return true;
    }

    // ---- hardware side, for tests ----

    /** A cable is plugged into (or pulled from) an existing port. */
    public void connect(int port, int type, boolean connected) {
        synchronized (this) {
            if (!isPortAvailable(port, type)
                    || (connected ? !mConnected.add(key(port, type)) : !mConnected.remove(key(port, type)))) {
                return;
            }
        }
        if (type == HDMI_TYPE.IN) {
            uevent("/devices/platform/soc/88c000.i2c/i2c-1/1-0056", "SIGNAL=" + (connected ? "on" : "off"));
        } else if (port == HDMI_PORT.HDMI1) {
            uevent("/devices/platform/soc/a98000.i2c/i2c-3/3-0039", "DSI0=" + (connected ? "plugged" : "unplugged"));
        } else {
            uevent("/devices/platform/soc/a8c000.i2c/i2c-2/2-003b", "DSI1=" + (connected ? "plugged" : "unplugged"));
        }
    }

    /** The last CEC command (0 on, 1 off) the display on this output got, -1 if none. */
    public synchronized int getLastCec(int port) {
        return mLastCec.getOrDefault(port, -1);
    }

    /** Hands the uevent to the process's UEventObserver thread, as the kernel socket would. */
    private static void uevent(String devPath, String change) {
        try {
            Method peek = UEventObserver.class.getDeclaredMethod("peekThread");
            peek.setAccessible(true);
            Object thread = peek.invoke(null);
            if (thread == null) {
                return;
            }
            Method send = thread.getClass().getDeclaredMethod("sendEvent", String.class);
            send.setAccessible(true);
            send.invoke(thread, "DEVPATH=" + devPath + "\0" + change + "\0");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no uevent delivery", e);
        }
    }

    private static String key(int port, int type) {
        return port + "/" + type;
    }
}
