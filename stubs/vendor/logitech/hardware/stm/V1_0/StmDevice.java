// Stand-in for the STM controllers behind the vendor stm@1.0 HAL (HK, PT, ZF): one in-process
// device that keeps the hub mode and main board power state set per controller, the USB host plug
// state, and the image last flashed into each controller with its firmware version. load() reads
// the image file on its own thread and reports STARTED, IN_PROGRESS and SUCCESSFUL (FAILED for a
// file it cannot read or without the version header, NOT_AVAILABLE for an unknown controller) to
// every registered callback. The stand-in's image format: a first line "STMFW <version>", then
// the payload; a successful load sets the controller's firmware version from it.
// USB plug and factory tool events go to the callbacks registered for HK. Tests plug a USB host
// with plugUsbHost, press the factory tool trigger with triggerOqcOobTool, and read what was
// flashed with getLoadedImage.
package vendor.logitech.hardware.stm.V1_0;

import android.os.IHwBinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StmDevice implements ISTM {

    private static final StmDevice INSTANCE = new StmDevice();

    /** Hardware version of every controller, and its firmware version until an image is loaded. */
    private static final String VERSION = "1.0.0";
    private static final String IMAGE_HEADER = "STMFW ";
    private static final int CHUNK_SIZE = 4096;

    private static final class Registration {
        final int mDevice;
        final ISTMCallback mCallback;

        Registration(int device, ISTMCallback callback) {
            mDevice = device;
            mCallback = callback;
        }
    }

    private final Map<String, Registration> mRegistrations = new LinkedHashMap<>();
    private final Map<Integer, Integer> mHubModes = new HashMap<>();
    private final Map<Integer, Integer> mPowerStates = new HashMap<>();
    private final Map<Integer, String> mLoadedImages = new HashMap<>();
    private final Map<Integer, String> mVersions = new HashMap<>();
    private boolean mUsbPlugged;
    private int mNextCookie = 1;
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stm-standin-load");
        thread.setDaemon(true);
        return thread;
    });

    private StmDevice() {
    }

    public static StmDevice get() {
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
    public synchronized String registerCallback(int device, ISTMCallback callback) {
        if (callback == null) {
            return "";
        }
        String cookie = "stm" + device + "-" + mNextCookie++;
        mRegistrations.put(cookie, new Registration(device, callback));
        return cookie;
    }

    @Override
    public synchronized void unregisterCallback(String cookie) {
        mRegistrations.remove(cookie);
    }

    @Override
    public void load(int device, String imagePath, String cookie) {
        mLoader.execute(() -> flash(device, imagePath));
    }

    @Override
    public synchronized String getVersion(int device) {
        return isAvailable(device) ? mVersions.getOrDefault(device, VERSION) : "";
    }

    @Override
    public String getHwVersion(int device) {
        return isAvailable(device) ? VERSION : "";
    }

    @Override
    public boolean isAvailable(int device) {
        return device == STM_DEVICE.HK || device == STM_DEVICE.PT || device == STM_DEVICE.ZF;
    }

    @Override
    public synchronized boolean isUsbPlugged() {
        return mUsbPlugged;
    }

    @Override
    public synchronized boolean setHubMode(int device, int mode) {
        if (!isAvailable(device)) {
            return false;
        }
        mHubModes.put(device, mode);
        return true;
    }

    @Override
    public synchronized int getHubMode(int device) {
        return mHubModes.getOrDefault(device, 0);
    }

    @Override
    public synchronized boolean setMainBoardPowerState(int device, int state) {
        if (!isAvailable(device) || state < 0 || state > 2) {
            return false;
        }
        mPowerStates.put(device, state);
        return true;
    }

    @Override
    public synchronized int getMainBoardPowerState(int device) {
        return mPowerStates.getOrDefault(device, 0);
    }

    // ---- hardware side, for tests ----

    /** A USB host is plugged into (or pulled from) the device. */
    public void plugUsbHost(boolean plugged) {
        synchronized (this) {
            if (mUsbPlugged == plugged) {
                return;
            }
            mUsbPlugged = plugged;
        }
        for (ISTMCallback callback : callbacks(STM_DEVICE.HK)) {
            callback.onUsbPluggedChanged(plugged);
        }
    }

    /** The factory OQC/OOB tool trigger is pressed (full trigger) or released. */
    public void triggerOqcOobTool(boolean triggered) {
        for (ISTMCallback callback : callbacks(STM_DEVICE.HK)) {
            callback.onOqcOobToolTriggered(triggered);
        }
    }

    /** Path of the image last flashed into the controller, null if none. */
    public synchronized String getLoadedImage(int device) {
        return mLoadedImages.get(device);
    }

    // ---- internals ----

    private void flash(int device, String imagePath) {
        if (!isAvailable(device)) {
            report(device, STM_STATUS.NOT_AVAILABLE, 0f);
            return;
        }
        report(device, STM_STATUS.STARTED, 0f);
        if (imagePath == null) {
            report(device, STM_STATUS.FAILED, 0f);
            return;
        }
        String version = null;
        try (FileInputStream image = new FileInputStream(imagePath)) {
            long size = image.getChannel().size();
            long done = 0;
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = image.read(buffer)) > 0) {
                if (done == 0) {
                    String line = new String(buffer, 0, read, StandardCharsets.US_ASCII).split("\n", 2)[0];
                    version = line.startsWith(IMAGE_HEADER) ? line.substring(IMAGE_HEADER.length()) : null;
                }
                done += read;
                report(device, STM_STATUS.IN_PROGRESS, size > 0 ? (float) done / size : 1f);
            }
        } catch (IOException e) {
            version = null;
        }
        if (version == null) {
            report(device, STM_STATUS.FAILED, 0f);
            return;
        }
        synchronized (this) {
            mLoadedImages.put(device, imagePath);
            mVersions.put(device, version);
        }
        report(device, STM_STATUS.SUCCESSFUL, 1f);
    }

    private void report(int device, int status, float progress) {
        for (ISTMCallback callback : callbacks(-1)) {
            callback.onUpdate(device, status, progress);
        }
    }

    /** Callbacks registered for this controller, or all of them for -1. */
    private synchronized List<ISTMCallback> callbacks(int device) {
        List<ISTMCallback> callbacks = new ArrayList<>();
        for (Registration registration : mRegistrations.values()) {
            if (device == -1 || registration.mDevice == device) {
                callbacks.add(registration.mCallback);
            }
        }
        return callbacks;
    }
}
