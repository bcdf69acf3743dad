/*
 * Stand-in for the meeting-room app's vendor service, registered in ServiceManager as
 * "zoomvendorservice" by another program on the device. It keeps what it is told (pairing code,
 * sleep state and timeout, screen states, camera presets, USB device mode) and answers from it;
 * restart and shutdown go to PowerManager, and system logs are written from logcat.
 */
package com.garnelix.platform.zoom.internal;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import us.zoom.zr.vendoros.ZRIntentDefinition;
import us.zoom.zr.vendoros.ZRSystemDeviceModeStatus;

public class ZoomVendorAppService extends IZoomVendorAppService.Stub {
    private static final String TAG = "ZoomVendorAppService";

    /** Extra of the sleep and device-mode broadcasts, named like the ultrasonic status extra. */
    private static final String EXTRA_STATUS = "status";
    private static final String SYSTEM_LOGS_FILE = "system_logs.txt";

    private final Context mContext;
    private final Map<String, Map<Integer, float[]>> mPresets = new HashMap<>();
    private final Map<Integer, Boolean> mScreenOn = new HashMap<>();
    private String mPairingCode = "";
    private String mActivationCode;
    private boolean mInSleep;
    private int mSleepTimeOut = -1;
    private boolean mAutoEnterDeviceMode;
    private int mDeviceModeStatus = ZRSystemDeviceModeStatus.USB_DEVICE_MODE_IDLE;

    public ZoomVendorAppService(Context context) {
        mContext = context;
    }

    @Override
    public String getFirmwareVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    @Override
    public synchronized void deliverPairingCode(String code) {
        Log.d(TAG, "deliverPairingCode: " + code);
        mPairingCode = code;
    }

    @Override
    public synchronized String getPairingCode() {
        return mPairingCode;
    }

    /** Issued once, the first time it is asked for, and kept for the life of the service. */
    @Override
    public synchronized String getActivationCode() {
        if (mActivationCode == null) {
            mActivationCode = String.format("%06d", new SecureRandom().nextInt(1000000));
        }
        return mActivationCode;
    }

    @Override
    public boolean restartSystem() {
        try {
            mContext.getSystemService(PowerManager.class).reboot(null);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "restartSystem failed", e);
            return false;
        }
    }

    @Override
    public boolean shutdownSystem() {
        try {
            mContext.getSystemService(PowerManager.class).shutdown(false, null, false);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "shutdownSystem failed", e);
            return false;
        }
    }

    @Override
    public boolean setSleepOn(boolean on) {
        synchronized (this) {
            if (mInSleep == on) {
                return true;
            }
            mInSleep = on;
        }
        mContext.sendBroadcast(new Intent(ZRIntentDefinition.EVENT_SYSTEM_SLEEP_STATUS_CHANGED)
                .putExtra(EXTRA_STATUS, on));
        return true;
    }

    @Override
    public synchronized boolean isInSleep() {
        return mInSleep;
    }

    @Override
    public synchronized boolean setSleepTimeOut(int timeOut) {
        mSleepTimeOut = timeOut;
        return true;
    }

    @Override
    public synchronized int getSleepTimeOut() {
        return mSleepTimeOut;
    }

    /** Fails for a display the device does not have. */
    @Override
    public synchronized boolean setScreenOn(int displayId, boolean on) {
        if (getDisplay(displayId) == null) {
            return false;
        }
        mScreenOn.put(displayId, on);
        return true;
    }

    /** A screen nobody switched reads as the display's own state. */
    @Override
    public synchronized boolean isScreenOn(int displayId) {
        final Boolean on = mScreenOn.get(displayId);
        if (on != null) {
            return on;
        }
        final Display display = getDisplay(displayId);
        return display != null && display.getState() == Display.STATE_ON;
    }

    /**
     * Writes the device log (logcat) into destPath/system_logs.txt, cut at maxSize bytes when
     * maxSize is positive.
     */
    @Override
    public void prepareSystemLogs(String destPath, long maxSize) {
        final File dir = new File(destPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "prepareSystemLogs: cannot create " + destPath);
            return;
        }
        final long limit = maxSize > 0 ? maxSize : Long.MAX_VALUE;
        final Process process;
        try {
            process = new ProcessBuilder("logcat", "-d").redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(TAG, "prepareSystemLogs: cannot read the device log", e);
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, SYSTEM_LOGS_FILE))) {
            final InputStream in = process.getInputStream();
            final byte[] buffer = new byte[8192];
            long written = 0;
            for (int n; written < limit && (n = in.read(buffer)) > 0; written += n) {
                out.write(buffer, 0, (int) Math.min(n, limit - written));
            }
        } catch (IOException e) {
            Log.e(TAG, "prepareSystemLogs: cannot write the system logs", e);
        } finally {
            process.destroy();
        }
    }

    @Override
    public synchronized int getNumberOfPresets(String cameraId) {
        final Map<Integer, float[]> presets = mPresets.get(cameraId);
        return presets != null ? presets.size() : 0;
    }

    @Override
    public synchronized void setPreset(String cameraId, int index, float[] ptz) {
        Map<Integer, float[]> presets = mPresets.get(cameraId);
        if (presets == null) {
            presets = new HashMap<>();
            mPresets.put(cameraId, presets);
        }
        presets.put(index, ptz.clone());
    }

    /** null when nothing was stored under that camera and index. */
    @Override
    public synchronized float[] getPreset(String cameraId, int index) {
        final Map<Integer, float[]> presets = mPresets.get(cameraId);
        final float[] ptz = presets != null ? presets.get(index) : null;
        return ptz != null ? ptz.clone() : null;
    }

    @Override
    public synchronized boolean isAutoEnterDeviceModeEnabled() {
        return mAutoEnterDeviceMode;
    }

    @Override
    public synchronized void setAutoEnterDeviceModeEnabled(boolean enabled) {
        mAutoEnterDeviceMode = enabled;
    }

    @Override
    public boolean startDeviceMode() {
        setDeviceModeStatus(ZRSystemDeviceModeStatus.USB_DEVICE_MODE_ACTIVE);
        return true;
    }

    @Override
    public boolean endDeviceMode() {
        setDeviceModeStatus(ZRSystemDeviceModeStatus.USB_DEVICE_MODE_IDLE);
        return true;
    }

    @Override
    public synchronized int getDeviceModeStatus() {
        return mDeviceModeStatus;
    }

    private void setDeviceModeStatus(int status) {
        synchronized (this) {
            if (mDeviceModeStatus == status) {
                return;
            }
            mDeviceModeStatus = status;
        }
        mContext.sendBroadcast(new Intent(ZRIntentDefinition.EVENT_SYSTEM_DEVICE_MODE_STATUS)
                .putExtra(EXTRA_STATUS, status));
    }

    private Display getDisplay(int displayId) {
        return mContext.getSystemService(DisplayManager.class).getDisplay(displayId);
    }
}
