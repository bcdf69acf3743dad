// Stand-in for the USB authorization behind the vendor usb_authorization@1.0 HAL: one in-process
// device that keeps whether the white list is on, the extended white list (devices by vid/pid,
// classes as entries with vid and pid 0) and the devices plugged in. While the list is on, a
// plugged device is authorized only if a static or extended entry matches it; listeners hear of
// every plug, every authorization change and every removal. The static list holds the device's
// own USB parts the code names: the Tap PIR sensor (046D:0872) and the audio DSP (046D:0899).
// Tests plug and pull devices with plugDevice and unplugDevice.
package vendor.logitech.hardware.usb_authorization.V1_0;

import android.os.IHwBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UsbAuthorizationDevice implements IUsbAuthorization {

    private static final UsbAuthorizationDevice INSTANCE = new UsbAuthorizationDevice();

    private final ArrayList<UsbDevice> mStaticWhiteList = new ArrayList<>();
    private final ArrayList<UsbDevice> mExtendedWhiteList = new ArrayList<>();
    private final ArrayList<UsbDevice> mPlugged = new ArrayList<>();
    private final Map<String, IUsbAuthorizationListener> mListeners = new LinkedHashMap<>();
    private boolean mWhiteListEnabled;
    private int mNextCookie = 1;

    private UsbAuthorizationDevice() {
        mStaticWhiteList.add(entry(0x046D, 0x0872, UsbClass.HID));
        mStaticWhiteList.add(entry(0x046D, 0x0899, UsbClass.VENDOR_SPEC));
    }

    public static UsbAuthorizationDevice get() {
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
    public void enableWhiteList(boolean enable) {
        synchronized (this) {
            mWhiteListEnabled = enable;
        }
        reauthorize();
    }

    @Override
    public synchronized boolean isWhiteListEnabled() {
        return mWhiteListEnabled;
    }

    @Override
    public synchronized ArrayList<UsbDevice> getStaticWhiteList() {
        return copies(mStaticWhiteList);
    }

    @Override
    public synchronized ArrayList<UsbDevice> getExtendedWhiteList() {
        return copies(mExtendedWhiteList);
    }

    @Override
    public boolean addDeviceToExtendedWhiteList(UsbDevice device) {
        if (device == null || isClassEntry(device)) {
            return false;
        }
        UsbDevice added = entry(device.vid, device.pid, device.usbClass);
        added.manufacturer = device.manufacturer;
        added.product = device.product;
        return addEntry(added);
    }

    @Override
    public boolean removeDeviceFromExtendedWhiteList(UsbDevice device) {
        return device != null && !isClassEntry(device) && removeEntry(device.vid, device.pid, 0);
    }

    @Override
    public boolean addUsbClassToExtendedWhiteList(int usbClass) {
        return addEntry(entry(0, 0, usbClass));
    }

    @Override
    public boolean removeUsbClassFromExtendedWhiteList(int usbClass) {
        return removeEntry(0, 0, usbClass);
    }

    @Override
    public synchronized String registerListener(IUsbAuthorizationListener listener) {
        if (listener == null) {
            return "";
        }
        String cookie = "usbauth-" + mNextCookie++;
        mListeners.put(cookie, listener);
        return cookie;
    }

    @Override
    public synchronized void unregisterListener(String cookie) {
        mListeners.remove(cookie);
    }

    // ---- hardware side, for tests ----

    /** A device is plugged in; it gets authorized or not by the white lists. */
    public void plugDevice(UsbDevice device) {
        UsbDevice plugged = entry(device.vid, device.pid, device.usbClass);
        plugged.manufacturer = device.manufacturer;
        plugged.product = device.product;
        List<IUsbAuthorizationListener> listeners;
        synchronized (this) {
            plugged.authorized = isAllowed(plugged);
            mPlugged.add(plugged);
            listeners = new ArrayList<>(mListeners.values());
        }
        for (IUsbAuthorizationListener listener : listeners) {
            listener.onAuthorizationChanged(copy(plugged));
        }
    }

    /** The device with this vid/pid is pulled out. */
    public void unplugDevice(int vid, int pid) {
        List<UsbDevice> removed = new ArrayList<>();
        List<IUsbAuthorizationListener> listeners;
        synchronized (this) {
            for (UsbDevice device : mPlugged) {
                if (device.vid == vid && device.pid == pid) {
                    removed.add(device);
                }
            }
            mPlugged.removeAll(removed);
            listeners = new ArrayList<>(mListeners.values());
        }
        for (UsbDevice device : removed) {
            for (IUsbAuthorizationListener listener : listeners) {
                listener.onDeviceRemoved(copy(device));
            }
        }
    }

    // ---- internals ----

    private boolean addEntry(UsbDevice added) {
        synchronized (this) {
            for (UsbDevice entry : mExtendedWhiteList) {
                if (entry.vid == added.vid && entry.pid == added.pid
                        && (!isClassEntry(added) || entry.usbClass == added.usbClass)) {
                    return false;
                }
            }
            mExtendedWhiteList.add(added);
        }
        reauthorize();
        return true;
    }

    private boolean removeEntry(int vid, int pid, int usbClass) {
        synchronized (this) {
            boolean removed = mExtendedWhiteList.removeIf(entry -> entry.vid == vid
                    && entry.pid == pid && (!isClassEntry(entry) || entry.usbClass == usbClass));
            if (!removed) {
                return false;
            }
        }
        reauthorize();
        return true;
    }

    /** Applies the white lists to the plugged devices and tells listeners of each change. */
    private void reauthorize() {
        List<UsbDevice> changed = new ArrayList<>();
        List<IUsbAuthorizationListener> listeners;
        synchronized (this) {
            for (UsbDevice device : mPlugged) {
                boolean allowed = isAllowed(device);
                if (device.authorized != allowed) {
                    device.authorized = allowed;
                    changed.add(copy(device));
                }
            }
            listeners = new ArrayList<>(mListeners.values());
        }
        for (UsbDevice device : changed) {
            for (IUsbAuthorizationListener listener : listeners) {
                listener.onAuthorizationChanged(copy(device));
            }
        }
    }

    private boolean isAllowed(UsbDevice device) {
        if (!mWhiteListEnabled) {
            return true;
        }
        for (List<UsbDevice> list : List.of(mStaticWhiteList, mExtendedWhiteList)) {
            for (UsbDevice entry : list) {
                if (isClassEntry(entry) ? entry.usbClass == device.usbClass
                        : entry.vid == device.vid && entry.pid == device.pid) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isClassEntry(UsbDevice device) {
        return device.vid == 0 && device.pid == 0;
    }

    private static UsbDevice entry(int vid, int pid, int usbClass) {
        UsbDevice device = new UsbDevice();
        device.authorized = true;
        device.vid = vid;
        device.pid = pid;
        device.usbClass = usbClass;
        return device;
    }

    private static UsbDevice copy(UsbDevice device) {
        UsbDevice copy = entry(device.vid, device.pid, device.usbClass);
        copy.authorized = device.authorized;
        copy.manufacturer = device.manufacturer;
        copy.product = device.product;
        return copy;
    }

    private static ArrayList<UsbDevice> copies(List<UsbDevice> devices) {
        ArrayList<UsbDevice> copies = new ArrayList<>();
        for (UsbDevice device : devices) {
            copies.add(copy(device));
        }
        return copies;
    }
}
