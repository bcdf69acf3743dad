/*
 * Updates the firmware of one USB audio device over bulk transfers and reports progress, reboot
 * and the final result to a listener. init registers a detach receiver and gets the UsbManager.
 * applyPayload then finds the device, writes the file length into the download command, opens the
 * file, configures the device and caches the current versions. It then posts three runnables to
 * one handler thread: a handshake, a chunked file write and a progress reader. They run in posting
 * order and pass their results through mInitConfig and mTransferFlag. After the device reports
 * 100%, delayed checks poll for a readable version until it answers or the tries run out; a
 * terminal result tears the handler down.
 */
package com.garnelix.service.fwupdate.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.internal.util.Preconditions;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineResult.ResultCode;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.FWVersionsUtil;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("UnusedDeclaration")
public class LogiAudioUpdateEngine implements ILogiUpdateEngine {

    private static final String TAG = "Logi_FWUPDS_" + LogiAudioUpdateEngine.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * isDevicePresent accepts a device only when both this product id and AUDIO_SUBSYSTEM_VID
     * match.
     */
    private static final int AUDIO_SUBSYSTEM_PID = 0x899;

    private static final int AUDIO_SUBSYSTEM_VID = 0x46d;

    /**
     * Turns a signed short into its unsigned 16-bit value: getShort reads 0xCC01 as -13311, and &
     * 0xFFFF gives back 52225 (0xCC01), so it can be compared with the int constants below.
     */
    private static final int MASK_VALUE = 0xFFFF;

    /**
     * receiveAck expects the init handshake to return the pair (CMD_START, CMD_INIT_ACK) and the
     * download command to return (CMD_DOWNLOAD, CMD_DOWNLOAD_ACK).
     */
    private static final int CMD_START = 0xCC01;

    private static final int CMD_DOWNLOAD = 0xCC03;

    private static final int CMD_INIT_ACK = 0x999;

    private static final int CMD_DOWNLOAD_ACK = 0x0;

    /**
     * Size of each file chunk written by WriteRunnable.
     */
    private static final int BUFFER_LENGTH = 0x200;

    /**
     * An ack read takes up to 8 bytes, but checkAck looks only at the first 4.
     */
    private static final int BUFFER_ACK_SIZE = 0x8;

    /**
     * Capacity of mByteBuffer, which holds one int (the file length) or two shorts (an ack), and
     * also the size of each progress read.
     */
    private static final int BUFFER_SIZE = 0x4;

    private static final int BULK_READ_WRITE_TIMEOUT_MS = 1000;
    /**
     * Each progress read may block this long; a read that fails or times out ends the progress
     * loop and is reported as TimeOut.
     */
    private static final int PROGRESS_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(6);

    /**
     * 30 checks spaced 2 s apart give the device about 60 s to come back with a readable version
     * after reaching 100%.
     */
    private static final int REBOOT_CHECK_TIMES = 30;
    private static final int REBOOT_CHECK_PERIOD_MS = (int) TimeUnit.SECONDS.toMillis(2);
    /**
     * Duration estimate that drives the virtual progress between real progress reports.
     */
    private static final long APPROXIMATE_UPDATE_MINUTES = 5;


    private Context mContext;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private BroadcastReceiver mUsbReceiver;

    /**
     * File size captured by applyPayload; WriteRunnable sends exactly this many bytes and compares
     * the total against it.
     */
    private int mLength = 0;
    private FileInputStream mFileInputStream = null;
    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbConnection = null;
    private UsbEndpoint mInputEndpoint = null;
    private UsbEndpoint mOutputEndpoint = null;
    private UsbInterface mUsbInterface = null;
    private UsbManager mUsbManager = null;
    /**
     * Set by InitRunnable and read by WriteRunnable; mTransferFlag is set by WriteRunnable and
     * read by ProgressRunnable. Reading them without locks relies on all three running one after
     * another on the same handler thread.
     */
    private boolean mInitConfig = false;
    private boolean mTransferFlag = false;
    /**
     * Makes configDevice return at once until closeUsbConnection clears it.
     */
    private boolean mIsConfigured = false;

    /**
     * Little-endian scratch buffer allocated in init; applyPayload and checkAck both use it, so
     * init must run before either of them.
     */
    private ByteBuffer mByteBuffer;


    private final VersionCacher mVersionCacher = new VersionCacher();

    /**
     * Bytes 4..7 of CMD_DOWNLOAD_BYTES are overwritten with the file length on every applyPayload.
     */
    private byte CMD_INIT_BYTES[] = new byte[]{0x01, (byte) 0xcc, (byte) 0xef, (byte) 0xbe, 0x00, 0x00, 0x00, 0x00};
    private byte CMD_DOWNLOAD_BYTES[] = new byte[]{0x03, (byte) 0xcc, (byte) 0xff, (byte) 0xff, 0x00, 0x00, 0x00, 0x00};

    @Nullable
    private CancelableListener<ILogiUpdateEngineListener> mCancelableListener;
    /**
     * Set by ProgressRunnable and taken by cleanupHandler with getAndSet, so only one caller stops
     * a given virtual progress.
     */
    private final AtomicReference<LogiAudioUpdateVirtualProgress> mVirtualProgressReference = new AtomicReference<>();

    public LogiAudioUpdateEngine(Context context) {
        mContext = context;
    }

    /**
     * Returns true at once when mUsbManager already exists. stop does not clear mUsbManager, so an
     * init after stop returns early and does not register the detach receiver again. If
     * getSystemService gives null, the next call repeats the setup, and registerNewUsbReceiver
     * drops the earlier receiver first.
     */
    @Override
    public synchronized boolean init() {
        Log.v(TAG, "In init");
        if (mUsbManager != null) {
            return true;
        }

        mByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        registerNewUsbReceiver();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        return mUsbManager != null;
    }

    /**
     * Returns true once the three runnables are queued; the real result arrives later through the
     * listener. destination is not used. Example: a 300000-byte file (0x000493E0) puts the bytes
     * E0 93 04 00 into positions 4..7 of the download command.
     */
    @Override
    public synchronized boolean applyPayload(String destination, String file, final ILogiUpdateEngineListener listener) {
        Log.v(TAG, "applyPayload(" + file + ")");

        // A previous update's listener is cancelled and its handler thread, pending checks and
        // virtual progress are torn down before the new one starts.
        cancelCurrentListener();
        cleanupHandler();

        try {

            CancelableListener<ILogiUpdateEngineListener> cancelableListener = new CancelableListener<>(listener);
            // Kept in the field so that a later applyPayload or stop can cancel it.
            mCancelableListener = cancelableListener;

            if (!isDevicePresent()) {
                Log.e(TAG, "Audio device is not present");
                return false;
            }

            File audioFile = new File(file);
            if (!audioFile.exists()) {
                Log.e(TAG, file + " not available");
                return false;
            }

            // The file size is narrowed to int here, and this int is what the device is told in
            // the download command.
            mLength = (int) audioFile.length();

            mByteBuffer.clear();
            mByteBuffer.putInt(mLength);
            System.arraycopy(mByteBuffer.array(), 0, CMD_DOWNLOAD_BYTES, BUFFER_SIZE, BUFFER_SIZE);
            mFileInputStream = new FileInputStream(audioFile);

            if (!configDevice()) {
                closeFileInputStream();
                return false;
            }

            // Caches the versions while mIsUpdating is still false, so getVersion reads them from
            // the device; during the update getVersion returns this cache instead of using the
            // busy connection.
            mVersionCacher.updateVersion();
            if (updateAudio(cancelableListener)) {
                return true;
            }
            // On failure the file stream is closed here. Runnables already posted by updateAudio
            // are not removed at this point.
            closeFileInputStream();

        } catch (Exception e) {
            Log.e(TAG, "applyPayload()", e);
            cancelCurrentListener();
            cleanupHandler();
        }

        return false;
    }

    @Override
    public synchronized boolean isAvailable(String destination) {
        Log.v(TAG, "isAvailable");
        return isDevicePresent();
    }

    /**
     * During an update the cached version is returned so the device is not queried mid-flash. A
     * non-empty result is also written to a system property.
     */
    @Override
    public synchronized String getVersion(String destination) {
        LOGGER.traceMethodCall();

        String ver;
        if (mVersionCacher.isUpdating()) {
            Log.v(TAG, destination + " is under update process, return cached version.");
            ver = mVersionCacher.getVersionFromCache();
        } else {
            ver = getVersionFromDevice();
        }

        if (!ServiceUtils.isStringEmpty(ver)) {
            FWVersionsUtil.dumpVersionIntoSystemProperty(FWUpdateSubsystem.Audio, ver);
        }

        return ver;
    }

    /**
     * isDevicePresent also sets mUsbDevice, which configDevice needs to open the connection. The
     * reply is read into a 20-byte array, and its first 7 bytes are taken as characters whatever
     * receive_len was. Returns null on any failed step.
     */
    @Nullable
    private synchronized String getVersionFromDevice() {
        LOGGER.traceMethodCall();

        final int IMAGE_INFO_LEN = 20;
        byte[] bytes = {0x07, (byte) 0xcc, (byte) 0xff, (byte) 0xff, 0x00, 0x00, 0x00, 0x00};
        byte[] image_info = new byte[IMAGE_INFO_LEN];
        StringBuilder version = new StringBuilder("");

        if (!isDevicePresent()) {
            Log.e(TAG, "Audio device is not present");
            return null;
        }

        if (!configDevice()) {
            Log.e(TAG, "Config device failed");
            return null;
        }

        int receive_len = -1;
        int send_len = mUsbConnection.bulkTransfer(mOutputEndpoint, bytes, bytes.length, BULK_READ_WRITE_TIMEOUT_MS);
        if (send_len < 0) {
            Log.e(TAG, "Bulk transfer send data failed");
            return null;
        }

        receive_len = mUsbConnection.bulkTransfer(mInputEndpoint, image_info, image_info.length, BULK_READ_WRITE_TIMEOUT_MS);
        if (receive_len < 0) {
            Log.e(TAG, "Bulk transfer receive data failed");
            return null;
        }

        for (int i = 0; i < 7; i++) {
            version.append((char) image_info[i]);
        }

        Log.v(TAG, "Audio image version is " + version);
        return version.toString();
    }

    /**
     * Same cache-or-device choice as getVersion, for the hardware version.
     */
    @Override
    public synchronized String getHwVersion(String destination) {
        LOGGER.traceMethodCall();

        String hwVer;
        if (mVersionCacher.isUpdating()) {
            Log.v(TAG, destination + " is under update process, return cached version.");
            hwVer = mVersionCacher.getHwVersionFromCache();
        } else {
            hwVer = getHwVersionFromDevice();
        }

        if (!ServiceUtils.isStringEmpty(hwVer)) {
            FWVersionsUtil.dumpHwVersionIntoSystemProperty(FWUpdateSubsystem.Audio, hwVer);
        }

        return hwVer;
    }

    /**
     * The one reply byte becomes a signed decimal string, so 0x05 gives "5" and 0xFF gives "-1". A
     * failed receive returns "hw1" instead of null, but a failed send returns null.
     */
    @Nullable
    private synchronized String getHwVersionFromDevice() {
        LOGGER.traceMethodCall();

        final int HW_INFO_LEN = 1;
        byte[] hw_info = new byte[HW_INFO_LEN];
        int receive_len = -1;
        byte[] bytes = {0x08, (byte) 0xcc, (byte) 0xff, (byte) 0xff, 0x00, 0x00, 0x00, 0x00};

        if (!isDevicePresent()) {
            Log.e(TAG, "Audio device is not present");
            return null;
        }

        if (!configDevice()) {
            Log.e(TAG, "Config device failed");
            return null;
        }

        int send_len = mUsbConnection.bulkTransfer(mOutputEndpoint, bytes, bytes.length, BULK_READ_WRITE_TIMEOUT_MS);
        if (send_len < 0) {
            Log.e(TAG, "Bulk transfer send data failed");
            return null;
        }

        receive_len = mUsbConnection.bulkTransfer(mInputEndpoint, hw_info, hw_info.length, BULK_READ_WRITE_TIMEOUT_MS);
        if (receive_len < 0) {
            Log.e(TAG, "Bulk transfer receive data failed");
            return "hw1";
        }

        String hwDetails = String.valueOf(hw_info[0]);
        Log.v(TAG, "Audio Hw version is " + hwDetails);
        return hwDetails;
    }

    /**
     * Releases the USB connection and the receiver, cancels the listener, and stops the handler
     * thread and virtual progress.
     */
    @Override
    public synchronized void stop() {
        Log.v(TAG, "Stop");
        closeUsbConnection();
        unregisterUsbReceiver();

        cancelCurrentListener();
        cleanupHandler();
    }

    /**
     * Unregistering first keeps at most one receiver registered; it listens only for device
     * detach.
     */
    private void registerNewUsbReceiver() {
        unregisterUsbReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        mUsbReceiver = new UsbBroadcastReceiver();
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Exceptions from unregisterReceiver are logged and swallowed, and the field is cleared in
     * every case.
     */
    private void unregisterUsbReceiver() {
        if (mUsbReceiver == null) {
            return;
        }

        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceiver()", e);
        }
        mUsbReceiver = null;
    }

    private void cancelCurrentListener() {
        if (mCancelableListener != null) {
            mCancelableListener.cancel();
            mCancelableListener = null;
        }
    }

    /**
     * Clears every pending callback, including a delayed CheckAudioSubsystemRunnable, and then
     * quits the thread. quitSafely lets the message that is running finish, which matters because
     * onStatusUpdate calls this from the handler thread itself.
     */
    private void cleanupHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
        }
        mHandlerThread = null;
        mHandler = null;

        LogiAudioUpdateVirtualProgress virtualProgress = mVirtualProgressReference.getAndSet(null);
        if (virtualProgress != null && virtualProgress.isRunning()) {
            virtualProgress.stop();
        }

        closeFileInputStream();
    }

    /**
     * The field is not nulled, so repeated calls close the same stream again.
     */
    private void closeFileInputStream() {
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close FileInputStream", e);
            }
        }
    }


    // Compares the two little-endian 16-bit words at the start of the ack buffer
    boolean checkAck(byte[] buff, int first, int second) throws Exception {
        // Example: buff starting 01 CC 99 09 yields first 0xCC01 and second 0x0999, which matches
        // (CMD_START, CMD_INIT_ACK). clear resets the position, so the four puts always fit in the
        // 4-byte buffer.
        mByteBuffer.clear();

        for (int i = 0; i < 4; i++) {
            mByteBuffer.put(buff[i]);
        }

        int first_val = mByteBuffer.getShort(0) & MASK_VALUE;
        int second_val = mByteBuffer.getShort(2) & MASK_VALUE;
        if (first_val == first && second_val == second) {
            return true;
        }

        return false;
    }

    /**
     * Side effect: stores the first matching device in mUsbDevice. When nothing matches,
     * mUsbDevice keeps its earlier value.
     */
    private boolean isDevicePresent() {
        if (mUsbManager == null) {
            return false;
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList == null) {
            return false;
        }

        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            if (device.getProductId() == AUDIO_SUBSYSTEM_PID && device.getVendorId() == AUDIO_SUBSYSTEM_VID) {
                mUsbDevice = device;
                return true;
            }
        }

        return false;
    }

    /**
     * The code is given to VersionCacher first, so the updating flag changes before listeners hear
     * about it. With rebootRequired, a RebootRequired result with the same message and value is
     * sent before the result itself. Successful, Failed and TimeOut end the update by calling
     * cleanupHandler.
     */
    private synchronized void onStatusUpdate(CancelableListener<ILogiUpdateEngineListener> listener, final LogiUpdateEngineResult result,
                                             boolean rebootRequired) {
        Preconditions.checkNotNull(result, "result");

        mVersionCacher.onUpdate(result.getCode());

        if (rebootRequired) {
            updateStatus(listener, new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.RebootRequired,
                    result.getMessage(), result.getValue()));
        }

        updateStatus(listener, result);

        ResultCode resultCode = result.getCode();
        if (resultCode == ResultCode.Successful || resultCode == ResultCode.Failed
                || resultCode == ResultCode.TimeOut) {
            cleanupHandler();
        }
    }

    // Configure the device
    boolean configDevice() {
        // Uses interface 0 and assumes its first two endpoints are one IN and one OUT, assigning
        // each by its direction. claimInterface is forced, which detaches a kernel driver.
        // mIsConfigured is set only after every step succeeds, so a failed attempt is tried again
        // on the next call.
        if (mIsConfigured) {
            return true;
        }

        if ( mUsbDevice == null) {
            return false;
        }

        mUsbConnection = mUsbManager.openDevice(mUsbDevice);

        if(mUsbConnection == null) {
            Log.e(TAG,"Connection is null, Unable to open the device");
            return false;
        }

        mUsbInterface = mUsbDevice.getInterface(0);
        UsbEndpoint epIn = mUsbInterface.getEndpoint(0);
        UsbEndpoint epOut = mUsbInterface.getEndpoint(1);

        if(epIn.getDirection() == UsbConstants.USB_DIR_IN) {
            mInputEndpoint = epIn;
        }  else {
            mOutputEndpoint = epIn;
        }

        if(epOut.getDirection() == UsbConstants.USB_DIR_IN) {
            mInputEndpoint = epOut;
        }  else {
            mOutputEndpoint = epOut;
        }

        if(mInputEndpoint == null) {
            Log.e(TAG,"InputEndpoint is null");
            return false;
        }

        if(mOutputEndpoint == null) {
            Log.e(TAG,"OutputEndPoint is null");
            return false;
        }
        if (!mUsbConnection.claimInterface(mUsbInterface, true)){
            Log.e(TAG,"Claiming interface failed");
            return false;
        }

        mIsConfigured = true;
        return true;
    }

    /**
     * Clears mUsbDevice and mIsConfigured, so the next configDevice needs isDevicePresent to find
     * the device again. It is synchronized because the detach receiver and the handler thread both
     * call it.
     */
    private synchronized void closeUsbConnection() {
        LOGGER.traceMethodCall();

        if (mUsbConnection == null) {
            return;
        }

        if (mUsbInterface != null) {
            mUsbConnection.releaseInterface(mUsbInterface);

            mUsbInterface = null;
        }
        mUsbConnection.close();
        mUsbConnection = null;
        mUsbDevice = null;
        mIsConfigured = false;
    }

    /**
     * One looper runs the posted runnables strictly in order. That order lets WriteRunnable see
     * mInitConfig and ProgressRunnable see mTransferFlag without extra synchronization. Returns
     * false as soon as a post is refused.
     */
    private boolean updateAudio(@NonNull CancelableListener<ILogiUpdateEngineListener> listener) {

        mHandlerThread = new HandlerThread("Logi_AudioUpdate");
        mHandlerThread.start();
        // Send messages to the looper where this handler is running.
        mHandler = new Handler(mHandlerThread.getLooper());

        if (!mHandler.post(new InitRunnable(listener))) {
            Log.e(TAG, "Failed to execute initRunnable");
            return false;
        }

        if (!mHandler.post(new WriteRunnable(listener))) {
            Log.e(TAG, "Failed to execute writeRunnable");
            return false;
        }

        if (!mHandler.post(new ProgressRunnable(listener))) {
            Log.e(TAG, "Failed to execute progressRunnable");
            return false;
        }

        return true;
    }

    /**
     * The connection is read once into a local, so a detach that nulls mUsbConnection during the
     * read gives a failed ack instead of a NullPointerException.
     */
    private boolean receiveAck(int responseFirst, int responseSecond) {
        byte[] inputBuff = new byte[BUFFER_ACK_SIZE];

        UsbDeviceConnection connection = mUsbConnection;
        int len = connection == null ? -1
                : connection.bulkTransfer(mInputEndpoint, inputBuff, inputBuff.length, BULK_READ_WRITE_TIMEOUT_MS);

        if (len < 0) {
            Log.e(TAG, "Failed to receive ack");
            return false;
        }

        try {
            if (checkAck(inputBuff, responseFirst, responseSecond)) {
                return true;
            } else {
                Log.e(TAG, "Ack not received successfully");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Ack not received successfully");
            return false;
        }
    }

    /**
     * Makes up to five attempts. Each attempt sends the init command and awaits its ack, then
     * sends the download command and awaits its ack. Only a full pass sets mInitConfig.
     */
    private class InitRunnable implements Runnable {
        @NonNull
        private final CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;
        private int retry = 5;

        public InitRunnable(@NonNull CancelableListener<ILogiUpdateEngineListener> listener) {
            Preconditions.checkNotNull(listener);
            mCancelableUEListener = listener;
        }

        @Override
        public void run() {
            // Reset so that a success from an earlier update cannot let the write start.
            mInitConfig = false;
            while (true) {
                // Started is reported on every attempt, and each report sets VersionCacher's
                // updating flag.
                onStatusUpdate(mCancelableUEListener, new LogiUpdateEngineResult(
                        LogiUpdateEngineResult.ResultCode.Started, "Update has been started", 0.0f), false);

                //Initial
                UsbDeviceConnection connection = mUsbConnection;
                int ret = connection == null ? -1
                        : connection.bulkTransfer(mOutputEndpoint, CMD_INIT_BYTES, CMD_INIT_BYTES.length, BULK_READ_WRITE_TIMEOUT_MS);
                if (ret < 0) {
                    Log.e(TAG, "Init Transfer Failed");
                } else {
                    Log.v(TAG, "Init transfer successfull, sent " + ret + " bytes");
                    boolean isAckReceived = receiveAck(CMD_START, CMD_INIT_ACK);
                    if (isAckReceived) {
                        Log.v(TAG, "Init ack received successfully");

                        //Download Command
                        ret = connection.bulkTransfer(mOutputEndpoint, CMD_DOWNLOAD_BYTES, CMD_DOWNLOAD_BYTES.length, BULK_READ_WRITE_TIMEOUT_MS);
                        // connection is known to be non-null here, because a null connection would
                        // have made ret -1 above.
                        if (ret < 0) {
                            Log.e(TAG, "Download Command Transfer Failed");
                        } else {
                            Log.v(TAG, "Download Command transfer successfull, sent " + ret + " bytes");
                            isAckReceived = receiveAck(CMD_DOWNLOAD, CMD_DOWNLOAD_ACK);
                            if (isAckReceived) {
                                Log.v(TAG, "Download ack received successfully");
                                mInitConfig = true;
                                break;
                            }
                        }
                    }
                }

                // After the fifth failed attempt the loop ends with mInitConfig still false, and
                // WriteRunnable then reports Failed.
                retry--;
                if (retry == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Asynchronously runs into thread.
     */
    private class WriteRunnable implements Runnable {
        /**
         * Streams the file in 512-byte chunks; for example, 1300 bytes go out as 512, 512 and 276.
         * A read error or a short write stops the loop.
         */
        @NonNull
        private final CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;

        public WriteRunnable(@NonNull CancelableListener<ILogiUpdateEngineListener> listener) {
            Preconditions.checkNotNull(listener);
            mCancelableUEListener = listener;
        }

        @Override
        public void run() {
            try {
                int len = 0;
                int check_len;
                int check_val;
                int length = 0;
                byte[] tx_buff = new byte[BUFFER_LENGTH];
                // Cleared first, so ProgressRunnable sees success only from this run.
                mTransferFlag = false;

                if (!mInitConfig) {
                    Log.e(TAG, "Initial config failed");
                    // Failed is terminal, so cleanupHandler removes the still-queued
                    // ProgressRunnable and no progress phase follows.
                    onStatusUpdate(mCancelableUEListener, new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Failed
                            , "Could not prepare system to update", 0.0f), false);
                    mFileInputStream.close();
                    return;
                }

                while (length < mLength) {
                    len = Math.min(BUFFER_LENGTH, mLength - length);
                    check_len = mFileInputStream.read(tx_buff, 0, len);
                    if (check_len < 0) {
                        Log.e(TAG, "File read failed");
                        break;
                    }

                    check_val = mUsbConnection.bulkTransfer(mOutputEndpoint, tx_buff, check_len, BULK_READ_WRITE_TIMEOUT_MS);
                    // A partial write counts as failure, and only fully sent bytes are added to
                    // length.
                    if (check_val < check_len) {
                        Log.e(TAG, "Failed to send file data");
                        break;
                    }
                    length += check_val;
                }

                // Set only when every byte has been sent; an early break leaves it false, and
                // ProgressRunnable then reports Failed.
                if (length == mLength) {
                    Log.v(TAG, "File transferred to subsystem");
                    mTransferFlag = true;
                }


            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.toString());
            }

            // Runs after success, failure or an exception, so the stream never outlives this step.
            closeFileInputStream();

        }
    }

    /**
     * Asynchronously runs into thread.
     */
    private class ProgressRunnable implements Runnable {
        /**
         * Not null-checked here, unlike the other runnables; the caller passes the same listener
         * they check.
         */
        @NonNull
        private final CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;

        public ProgressRunnable(@NonNull CancelableListener<ILogiUpdateEngineListener> listener) {
            mCancelableUEListener = listener;
        }

        /**
         * Virtual progress fills the gaps between device reports. Its percent is divided by 100,
         * so 42 is reported as 0.42.
         */
        @Override
        public void run() {
            int current_progress = 0;
            byte[] in_buff = new byte[BUFFER_SIZE];
            int len = -1;
            if (mTransferFlag) {
                LogiAudioUpdateVirtualProgress virtualProgress = new LogiAudioUpdateVirtualProgress(
                        TimeUnit.MINUTES.toMillis(APPROXIMATE_UPDATE_MINUTES),
                        newProgress -> onStatusUpdate(mCancelableUEListener, new LogiUpdateEngineResult(
                                ResultCode.InProgress, "Update is in progress", newProgress.intValue() / 100f),
                                false));
                virtualProgress.start();
                mVirtualProgressReference.set(virtualProgress);
                while (true) {
                    UsbDeviceConnection connection = mUsbConnection;
                    len = connection == null ? -1
                            : connection.bulkTransfer(mInputEndpoint, in_buff, in_buff.length, PROGRESS_TIMEOUT_MS);
                    if (len < 0 ) {
                        Log.e(TAG, "bulkTransfer receive data timeout");
                        break;
                    }
                    // The first reply byte is the device's percent; it is a signed byte, so values
                    // above 127 would arrive negative.
                    current_progress = in_buff[0];
                    virtualProgress.onRealProgress(current_progress);

                    if (current_progress == 100) {
                        break;
                    }
                }

                // At 100 the device is expected to reboot, so the reboot checks are scheduled. Any
                // other exit means a read failed or timed out, which is reported as TimeOut with a
                // reboot notice.
                if (current_progress == 100) {
                    scheduleAudioCheck(mCancelableUEListener, virtualProgress, REBOOT_CHECK_TIMES);
                } else {
                    if (virtualProgress.isRunning()) {
                        virtualProgress.stop();
                    }

                    onStatusUpdate(mCancelableUEListener, new LogiUpdateEngineResult(ResultCode.TimeOut,
                            "System does not respond during update", 0.0f), true);
                }

            } else {
                Log.e(TAG, "File transfer failed");
                onStatusUpdate(mCancelableUEListener, new LogiUpdateEngineResult(ResultCode.Failed,
                        "Could not transfer update file on target system", 0.0f), false);
            }
        }
    }

    /**
     * Each run tries to read the firmware version. On success it finishes the virtual progress and
     * reports Successful; otherwise it posts itself again 2 s later until the count runs out, then
     * reports Failed. Starting from 30, the last try runs about 60 s after the first was
     * scheduled.
     */
    class CheckAudioSubsystemRunnable implements Runnable {
        @NonNull
        private final CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;
        @NonNull
        private final LogiAudioUpdateVirtualProgress mVirtualProgress;
        private int mCheckTimes;

        public CheckAudioSubsystemRunnable(@NonNull CancelableListener<ILogiUpdateEngineListener> listener,
                                           @NonNull LogiAudioUpdateVirtualProgress virtualProgress, int checkTimes) {
            Preconditions.checkNotNull(listener);
            Preconditions.checkNotNull(virtualProgress);

            mCancelableUEListener = listener;
            mVirtualProgress = virtualProgress;
            mCheckTimes = checkTimes;
        }

        @Override
        public void run() {
            if (isVersionAfterUpdate()) {
                Log.v(TAG, "Audio subsystem updated successfully");

                if (mVirtualProgress.isRunning()) {
                    mVirtualProgress.onForceFinish();
                }

                onStatusUpdate(mCancelableUEListener, new LogiUpdateEngineResult(ResultCode.Successful,
                        "Update finished successfully", 1f), true);
            } else {
                // The count is decremented before the check, so a start value of 30 gives 30 tries
                // in all.
                --mCheckTimes;
                Log.v(TAG, "Checking Audio HW after update, cnt: " + mCheckTimes);
                if (mCheckTimes > 0) {
                    scheduleAudioCheck(mCancelableUEListener, mVirtualProgress, mCheckTimes);
                } else {
                    Log.e(TAG, "Audio subsystem does not respond after update");

                    if (mVirtualProgress.isRunning()) {
                        mVirtualProgress.onForceFinish();
                    }

                    onStatusUpdate(mCancelableUEListener, new LogiUpdateEngineResult(ResultCode.Failed,
                            "No response after update", 0f), true);
                }
            }
        }

        /**
         * Closing first drops the stale connection and mIsConfigured, so getVersionFromDevice
         * scans for the device again and reopens it after its reboot.
         */
        private boolean isVersionAfterUpdate() {
            closeUsbConnection();

            String fwVer = getVersionFromDevice();
            return fwVer != null;
        }
    }

    /**
     * Depends on mHandler still being alive, so this is only called from code running on the
     * update's handler thread.
     */
    private void scheduleAudioCheck(@NonNull CancelableListener<ILogiUpdateEngineListener> listener,
                                    @NonNull LogiAudioUpdateVirtualProgress virtualProgress, int checkTimes) {
        mHandler.postDelayed(new CheckAudioSubsystemRunnable(listener, virtualProgress, checkTimes),
                REBOOT_CHECK_PERIOD_MS);
    }

    /**
     * Any USB detach closes the connection, without checking which device left, and this includes
     * the device's own reboot.
     */
    private class UsbBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.e(TAG, "Device Detached");
                closeUsbConnection();
            }

        }
    }

    /**
     * Caches version. This would be used to support concurrency while updating the firmware
     */
    private class VersionCacher {
        /**
         * Set on Started and cleared on TimeOut, SystemNotAvailable, Successful and Failed;
         * InProgress and RebootRequired leave it as it is.
         */
        private boolean mIsUpdating = false;
        private String mVerCache = null;
        private String mHwVerCache = null;

        synchronized void setIsUpdating(boolean isUpdating) {
            mIsUpdating = isUpdating;
        }

        synchronized boolean isUpdating() {
            return mIsUpdating;
        }

        /**
         * "0.0.0" is returned when nothing was cached, for example when the device read in
         * updateVersion gave null.
         */
        synchronized String getVersionFromCache() {
            return mVerCache != null ? mVerCache : "0.0.0";
        }

        public synchronized String getHwVersionFromCache() {
            return mHwVerCache != null ? mHwVerCache : "0.0.0";
        }

        /**
         * Must run while mIsUpdating is false; otherwise getVersion would just return this cache
         * back to itself instead of asking the device.
         */
        synchronized void updateVersion() {
            mVerCache = getVersion(" ");
            mHwVerCache = getHwVersion(" ");
        }

        public synchronized void onUpdate(ResultCode code) {
            switch (code) {
                case Started:
                    setIsUpdating(true);
                    break;
                case TimeOut:
                case SystemNotAvailable:
                case Successful:
                case Failed:
                    setIsUpdating(false);
                    break;
            }
        }
    }

}
