/*
 * Watches for one USB sensor, matched by a fixed vendor and product id, and passes each presence
 * report to a listener. init() stores the context, listener and analytics sink. start() reports
 * the attached USB devices to analytics, starts a dedicated handler thread and registers a
 * receiver for attach and detach broadcasts. Both the initial device scan and the receiver feed
 * SensorHandler, which opens the device and then loops on blocking reads on that thread, passing
 * each valid report to notifyTapPirChanged. mPirState is written on that thread and read by
 * callers under the manager's monitor.
 */
package com.garnelix.service.housekeepingservice.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garnelix.service.housekeepingservice.analytics.HouseKeepingAnalyticsManager;

import java.nio.ByteBuffer;
import java.util.Map;

public class TapPirManager {

    private static final String TAG = "Logi_HKS_" + TapPirManager.class.getSimpleName();
    /**
     * Delay before each retry of a failed open sequence. Retries repeat at this interval with no
     * limit until one succeeds or stop() clears the message queue.
     */
    private static final long RETRY_INTERVAL_MS = 5 * 1000; // 5 secs

    private static final int VENDOR_ID = 0x046D;
    private static final int PRODUCT_ID = 0x0872;
    /**
     * Index of the interface that is claimed; its first endpoint is the one read from.
     */
    private static final int REQUEST_INTERFACE = 0;

    private Context mContext;
    private ITapPirListener mListener;
    private HouseKeepingAnalyticsManager mAnalyticsManager;
    private UsbManager mUsbManager;
    private UsbReceiver mUsbReceiver;
    private HandlerThread mSensorThread;
    private SensorHandler mSensorHandler;
    /**
     * Last presence value reported, false until the first valid report arrives; written from the
     * sensor thread and read through getPirState() under the same lock.
     */
    private boolean mPirState;

    public interface ITapPirListener {
        void onTapPirStateChanged(boolean detected);
    }

    /**
     * Only stores references and resets the state, and always returns true. It must run before
     * start(), which returns false while no context is set.
     */
    public synchronized boolean init(Context context, ITapPirListener listener, HouseKeepingAnalyticsManager analyticsManager) {
        mContext = context;
        mListener = listener;
        mAnalyticsManager = analyticsManager;
        mPirState = false;

        return true;
    }

    /**
     * The sensor thread starts before the receiver is registered, so mSensorHandler already exists
     * when the first attach broadcast arrives. Both helpers return true when already running, so a
     * repeated start() creates no second thread or receiver, though it reports the device list
     * again. If the USB service is missing, no device is opened at start.
     */
    public synchronized boolean start() {
        if (mContext == null) {
            return false;
        }

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        // Track all USB devices
        if (mUsbManager != null) {
            mAnalyticsManager.onUsbDevicesConnected(mUsbManager.getDeviceList().values());
        }

        return startSensorThread() && startUsbObserving();
    }

    /**
     * The receiver is unregistered before the thread stops, so no attach event can queue work onto
     * a handler that is being torn down. mContext is kept so a later start() can run again.
     */
    public synchronized void stop() {
        stopUsbObserving();
        stopSensorThread();

        mUsbManager = null;
    }

    /**
     * Synchronized so a caller sees the value last written by notifyTapPirChanged on the sensor
     * thread.
     */
    public synchronized boolean getPirState() {
        return mPirState;
    }

    /**
     * Registers the attach/detach receiver once; a second call keeps the existing receiver and
     * still reports success.
     */
    private boolean startUsbObserving() {
        if (mContext == null) {
            return false;
        }

        if (mUsbReceiver != null) {
            return true;
        }

        mUsbReceiver = new UsbReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);

        return true;
    }

    /**
     * Nulling the field after unregistering lets a later startUsbObserving() register a fresh
     * receiver.
     */
    private void stopUsbObserving() {
        if (mContext == null || mUsbReceiver == null) {
            return;
        }

        mContext.unregisterReceiver(mUsbReceiver);
        mUsbReceiver = null;
    }

    /**
     * If the sensor is already plugged in, its open is queued right away, because no attach
     * broadcast comes for a device that was present before the receiver existed. getLooper()
     * blocks until the thread has a looper, so the handler is bound before any message is sent.
     */
    private boolean startSensorThread() {
        if (mSensorThread != null) {
            return true;
        }

        mSensorThread = new HandlerThread("TAP_PIR_SENSOR");
        mSensorThread.start();

        mSensorHandler = new SensorHandler(mSensorThread.getLooper());
        UsbDevice device = getTapPirDevice();
        if (device != null) {
            mSensorHandler.start(device);
        }

        return true;
    }

    /**
     * The handler's stop() queues a close and cancels the pending read before quitSafely(), which
     * still delivers messages that are already due, so the close runs on the sensor thread before
     * the thread exits.
     */
    private void stopSensorThread() {
        if (mSensorThread == null) {
            return;
        }

        mSensorHandler.stop();
        mSensorThread.quitSafely();
        mSensorHandler = null;
        mSensorThread = null;
    }

    /**
     * Runs on the sensor thread while holding the manager's lock. The listener is called on every
     * valid report, even when the value has not changed.
     */
    private synchronized void notifyTapPirChanged(boolean detected) {
        mPirState = detected;
        Log.d(TAG, "onTapPirStateChanged state=" + detected);
        if (mListener != null) {
            mListener.onTapPirStateChanged(detected);
        }
    }

    /**
     * Returns the first attached device whose vendor and product ids both match, or null when none
     * matches or the USB service is missing.
     */
    private UsbDevice getTapPirDevice() {
        if (mUsbManager == null) {
            return null;
        }

        Map<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == VENDOR_ID &&
                    device.getProductId() == PRODUCT_ID) {
                Log.d(TAG, "TAP PIR attached");
                return device;
            }
        }

        return null;
    }

    /**
     * Returns null when the sensor thread is not running, and an empty string when the thread runs
     * but no connection is open. Not synchronized; the serial is read from the handler on the
     * calling thread.
     */
    public String getSerialNumber(){
        if(mSensorHandler == null){
            Log.e(TAG,"Sensor Handler is null");
            return null;
        }

        String serialNumber =  mSensorHandler.getSerialNumber();
        Log.d(TAG,"Serial no : " + serialNumber);
        return (serialNumber != null) ? serialNumber : "";
    }

    /**
     * Only forwards events to the sensor handler; all USB I/O happens on the sensor thread.
     */
    private class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }

            // Broadcasts for any other device are dropped, so unrelated hot-plugs never disturb an
            // open connection.
            if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) {
                return;
            }

            Log.d(TAG, "onReceive VendorId=0x" + Integer.toHexString(device.getVendorId())
                    + ", ProductId=0x" + Integer.toHexString(device.getProductId()));

            // Ignore events while the sensor thread is not running
            if (mSensorHandler == null) {
                return;
            }

            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    Log.d(TAG, "TAP PIR attached");
                    mSensorHandler.start(device);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    Log.d(TAG, "TAP PIR detached");
                    // A detach closes the connection but keeps the thread alive, so a later attach
                    // can reopen the device.
                    mSensorHandler.stop();
                    break;
            }
        }
    }

    /**
     * A message-driven state machine on the sensor thread. Init opens and claims the device.
     * Request performs one blocking read and re-posts itself. Close releases everything.
     * Retry-init closes and then tries init again.
     */
    private class SensorHandler extends Handler {
        private static final int STATE_INIT_REQUEST = 0;
        private static final int STATE_CLOSE_REQUEST = 1;
        private static final int STATE_RETRY_INIT_REQUEST = 2;
        private static final int STATE_REQUEST = 3;

        private UsbInterface mUsbInterface;
        private UsbDeviceConnection mConnection;
        /**
         * One request object is reused across reconnects; initialize() binds it to the current
         * connection and closeRequest() closes it.
         */
        private UsbRequest mRequest = new UsbRequest();

        public SensorHandler(Looper looper) {
            super(looper);
        }

        public void start(UsbDevice device) {
            assert device != null;

            sendMessage(obtainMessage(STATE_INIT_REQUEST, device));
        }

        /**
         * Called from other threads. Clearing pending messages first drops any queued init, retry
         * or read, so nothing reopens the device after the close. cancel() targets a read
         * currently waiting in requestWait(), so the sensor thread can reach the close message.
         */
        public void stop() {
            removeCallbacksAndMessages(null);
            sendMessage(obtainMessage(STATE_CLOSE_REQUEST));
            // Cancel current request
            mRequest.cancel();
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_INIT_REQUEST:
                    initRequest((UsbDevice) msg.obj);
                    break;
                case STATE_CLOSE_REQUEST:
                    closeRequest();
                    break;
                case STATE_RETRY_INIT_REQUEST:
                    Log.e(TAG, "Retry initial request of TAP PIR");
                    closeRequest();
                    initRequest((UsbDevice) msg.obj);
                    break;
                case STATE_REQUEST:
                    requestState();
                    break;
            }
        }

        /**
         * Each failing step schedules a retry after RETRY_INTERVAL_MS. The retry runs
         * closeRequest() first, so a connection opened before a later step failed (for example
         * open succeeded but claim failed) is released before reopening. On success the first read
         * is posted immediately.
         */
        private void initRequest(UsbDevice device) {
            assert mUsbManager != null && device != null;

            if (device == null) {
                Log.e(TAG, "Usb device is null");
                return;
            }

            mUsbInterface = device.getInterface(REQUEST_INTERFACE);
            if (mUsbInterface == null) {
                Log.e(TAG, "Failed to get interface from TAP PIR");
                sendMessageDelayed(obtainMessage(STATE_RETRY_INIT_REQUEST, device), RETRY_INTERVAL_MS);
                return;
            }

            mConnection = mUsbManager.openDevice(device);
            if (mConnection == null) {
                Log.e(TAG, "Failed to open TAP PIR");
                sendMessageDelayed(obtainMessage(STATE_RETRY_INIT_REQUEST, device), RETRY_INTERVAL_MS);
                return;
            }

            // Passing true forces any kernel driver off the interface so this connection can claim
            // it.
            if (!mConnection.claimInterface(mUsbInterface, true)) {
                Log.e(TAG, "Failed to claim interface from TAP PIR");
                sendMessageDelayed(obtainMessage(STATE_RETRY_INIT_REQUEST, device), RETRY_INTERVAL_MS);
                return;
            }

            if (!mRequest.initialize(mConnection, mUsbInterface.getEndpoint(0))) {
                Log.e(TAG, "Failed to initial request of TAP PIR");
                sendMessageDelayed(obtainMessage(STATE_RETRY_INIT_REQUEST, device), RETRY_INTERVAL_MS);
                return;
            }

            Log.d(TAG, "TAP PIR handler started");
            sendMessage(obtainMessage(STATE_REQUEST));
        }

        /**
         * Each part is guarded so it can run when nothing was opened, as on a detach before init
         * succeeded.
         */
        private void closeRequest() {
            if (mConnection != null) {
                if (mUsbInterface != null) {
                    mConnection.releaseInterface(mUsbInterface);
                    mUsbInterface = null;
                }
                mConnection.close();
                mConnection = null;
            }
            mRequest.close();

            Log.d(TAG, "TAP PIR handler stopped");
        }

        /**
         * One pass of the read loop: queue a 3-byte read, block until a request on the connection
         * completes, then post the next pass. If the wait returns null, the loop ends and only a
         * new init starts it again.
         */
        private void requestState() {
            if (mConnection == null) {
                return;
            }

            byte[] buffer = new byte[3];
            mRequest.queue(ByteBuffer.wrap(buffer), buffer.length);
            // Wait for finish request
            if (mConnection.requestWait() == null) {
                Log.e(TAG, "Request is null");
                return;
            }

            if (isValidState(buffer)) {
                // A positive third byte means detected. Zero or a negative byte means not
                // detected, because Java bytes are signed: {2,4,1} gives true, while {2,4,0} and
                // {2,4,(byte)0x80} give false.
                notifyTapPirChanged(buffer[2] > 0);
            }

            sendMessage(obtainMessage(STATE_REQUEST));
        }

        /**
         * A report is accepted only when its first two bytes are 2 and 4. Other reports leave the
         * state unchanged, but the loop still continues.
         */
        private boolean isValidState(byte[] buffer) {
            if (buffer.length < 3) {
                return false;
            }

            if (buffer[0] != 2 || buffer[1] != 4) {
                return false;
            }

            return true;
        }

        /**
         * Returns null when no connection is open; the manager turns that null into an empty
         * string.
         */
        public String getSerialNumber(){
            if(mConnection == null){
                return null;
            }

            return mConnection.getSerial();
        }
    }
}
