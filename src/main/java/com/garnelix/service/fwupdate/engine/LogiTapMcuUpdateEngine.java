/*
 * Reads firmware and hardware version numbers from a USB device picked by product id, using a pair
 * of control transfers: a five-byte command out, then a fixed-size response in. Each query opens
 * the device, claims interface 1 and runs both transfers. A finally block releases and closes the
 * connection, and selected response bytes are then decoded into a string. init must run first to
 * obtain the UsbManager, and until it does every lookup finds no device. applyPayload always
 * returns false and stop does nothing; every public method is synchronized, so queries on one
 * engine never overlap.
 */
package com.garnelix.service.fwupdate.engine;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.HashMap;

/**
 * Update engine for Tap MCU
 * <p>
 * Currently we don't have any implementation of TapMCU firmware update; we only support version reading by sending a control transfer.
 */
public class LogiTapMcuUpdateEngine implements ILogiUpdateEngine {

    private static final String TAG = "Logi_FWUPDS_" + LogiTapMcuUpdateEngine.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    // TapMCU version information length in bytes received from the control transfer
    private static final int VERSION_INFO_LEN = 128;

    // TapMCU hardware information length in bytes received from the control transfer
    private static final int HW_INFO_LEN = 8;

    // PID value for TapMCU connection
    private static final int TAPMCU_PID = 0x0872;

    // Bulk read and write timeout in milliseconds
    private static final int BULK_READ_WRITE_TIMEOUT_MS = 1000;

    // USB access to Tap MCU control interface
    private static final int CTRLTRF_OUT_REQUEST_TYPE = 0x21;
    private static final int CTRLTRF_OUT_REQUEST = 9;
    private static final int CTRLTRF_OUT_VALUE = 539;
    private static final int CTRLTRF_OUT_INDEX = 1;

    private static final int CTRLTRF_IN_REQUEST_TYPE = 0xA1;
    private static final int CTRLTRF_IN_REQUEST = 1;
    private static final int CTRLTRF_IN_VALUE = 281;
    private static final int CTRLTRF_IN_INDEX = 1;

    /**
     * Interface claimed for every query; getConnection takes it from the device by this index.
     */
    private static final int INTERFACE_NUMBER = 1;

    private final Context mContext;

    @Nullable
    private UsbManager mUsbManager = null;

    public LogiTapMcuUpdateEngine(Context context) {
        mContext = context;
    }

    /**
     * init function, obtains the USB manager
     */
    @Override
    public synchronized boolean init() {
        LOGGER.traceMethodCall();

        // Repeated init calls reuse the manager already obtained.
        if (mUsbManager != null) {
            return true;
        }

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        return mUsbManager != null;
    }


    @Override
    public synchronized boolean applyPayload(String destination, String file, ILogiUpdateEngineListener listener) {
        LOGGER.traceMethodCall("file", file);

        // currently payload update is not implemented
        Log.e(TAG, "applyPayload() is not implemented");
        // Always fails, and the listener is never called.
        return false;
    }

    @Override
    public synchronized boolean isAvailable(String destination) {
        LOGGER.traceMethodCall("destination", destination);

        // Available whenever any attached USB device has the Tap product id; the destination is
        // ignored.
        return getTapDevice() != null;
    }

    @Override
    @Nullable
    public synchronized String getVersion(String destination) {
        LOGGER.traceMethodCall("destination", destination);

        // TapMCU control transfer command
        byte[] msg = new byte[]{0x1b, 0x04, 0x00, 0x00, 0x00};
        byte[] versionInfo = new byte[VERSION_INFO_LEN];

        StringBuilder sb = new StringBuilder();

        Pair<UsbInterface, UsbDeviceConnection> connectionPair = getConnection();

        if (connectionPair == null) {
            Log.e(TAG, "Device connection failed");
            return null;
        }

        // Both transfers run inside try so that every early return still releases the interface
        // and closes the connection.
        try {
            // send the command, then read the response through a control transfer
            UsbDeviceConnection connection = connectionPair.second;
            int sent = connection.controlTransfer(CTRLTRF_OUT_REQUEST_TYPE, CTRLTRF_OUT_REQUEST,
                    CTRLTRF_OUT_VALUE, CTRLTRF_OUT_INDEX,
                    msg, msg.length, BULK_READ_WRITE_TIMEOUT_MS);
            // Only a negative count counts as failure; a short read still reaches the decoding
            // below, with zero bytes where data did not arrive.
            if (sent < 0) {
                Log.e(TAG, "Control transfer send data failed");
                return null;
            }

            int received = connection.controlTransfer(CTRLTRF_IN_REQUEST_TYPE, CTRLTRF_IN_REQUEST,
                    CTRLTRF_IN_VALUE, CTRLTRF_IN_INDEX,
                    versionInfo, versionInfo.length,
                    BULK_READ_WRITE_TIMEOUT_MS);
            if (received < 0) {
                Log.e(TAG, "Control transfer receive data failed");
                return null;
            }
        } finally {
            releaseConnection(connectionPair);
        }

        // Bytes 4 and 3 are appended as signed values, and bytes 2 and 1 form an unsigned 16-bit
        // number with byte 2 high: bytes 1 to 4 of 0x34, 0x12, 2, 1 give "1.2.4660".
        sb.append(versionInfo[4]).append(".").append(versionInfo[3]).append(".")
                .append((versionInfo[2] & 0xFF) << 8 | (versionInfo[1] & 0xFF));

        Log.v(TAG, "LogiTapMcu fw version is " + sb);

        return sb.toString();
    }

    @Override
    @Nullable
    public synchronized String getHwVersion(String destination) {
        LOGGER.traceMethodCall("destination", destination);
        String hwInfo = null;

        byte[] hwInfoArray = new byte[HW_INFO_LEN];

        byte[] msg = new byte[]{0x1b, 0x06, 0x00, 0x00, 0x00};
        Pair<UsbInterface, UsbDeviceConnection> connectionPair = getConnection();

        if (connectionPair == null) {
            return null;
        }
        try {
            UsbDeviceConnection connection = connectionPair.second;
            int sent = connection.controlTransfer(CTRLTRF_OUT_REQUEST_TYPE, CTRLTRF_OUT_REQUEST,
                    CTRLTRF_OUT_VALUE, CTRLTRF_OUT_INDEX,
                    msg, msg.length, BULK_READ_WRITE_TIMEOUT_MS);
            if (sent < 0) {
                Log.e(TAG, "Control transfer send data failed");
                return null;
            }

            int received = connection.controlTransfer(CTRLTRF_IN_REQUEST_TYPE, CTRLTRF_IN_REQUEST,
                    CTRLTRF_IN_VALUE, CTRLTRF_IN_INDEX,
                    hwInfoArray, hwInfoArray.length, BULK_READ_WRITE_TIMEOUT_MS);

            if (received < 0) {
                Log.e(TAG, "Control transfer receive data failed");
                return null;
            }
        } finally {
            releaseConnection(connectionPair);
        }
        // Bytes 2 and 1 form an unsigned 16-bit number with byte 2 high: 0x05 in byte 1 and 0x01
        // in byte 2 give "261".
        hwInfo = "" + ((hwInfoArray[2] & 0xFF) << 8 | (hwInfoArray[1] & 0xFF));

        Log.v(TAG, "LogiTapMcu hw version is " + hwInfo);

        return hwInfo;
    }

    @Override
    public synchronized void stop() {
        LOGGER.traceMethodCall();

        //currently update is not implemented
    }

    /**
     * Returns the first device in the manager's list whose product id matches, without checking
     * the vendor; null when init has not run or nothing matches.
     */
    @Nullable
    private UsbDevice getTapDevice() {
        if (mUsbManager == null) {
            return null;
        }
        //Search among all the connected USB device to find the tap
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList == null) {
            return null;
        }

        for (UsbDevice usbDevice : deviceList.values()) {
            if (usbDevice.getProductId() == TAPMCU_PID) {
                return usbDevice;
            }
        }

        return null;
    }

    /**
     * Releases the claimed interface before closing; callers return early on a null pair, so
     * connectionPair is non-null here.
     */
    private void releaseConnection(Pair<UsbInterface, UsbDeviceConnection> connectionPair) {
        UsbDeviceConnection connection = connectionPair.second;
        if (connection != null) {
            connection.releaseInterface(connectionPair.first);
            connection.close();
        }
    }

    @Nullable
    private Pair<UsbInterface, UsbDeviceConnection> getConnection() {
        UsbDevice device = getTapDevice();
        if (device == null) {
            Log.e(TAG, "LogiTapMcu is not present");
            return null;
        }

        UsbInterface usbInterface = device.getInterface(INTERFACE_NUMBER);

        // Open a connection to the first available tap
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "Connection is null, Unable to open the device");
            return null;
        }

        // force=true lets Android detach a kernel driver bound to the interface; on failure the
        // opened connection is closed before returning null.
        if (!connection.claimInterface(usbInterface, true)) {
            Log.e(TAG, "Claiming interface failed");
            connection.close();
            return null;
        }

        return Pair.create(usbInterface, connection);
    }
}
