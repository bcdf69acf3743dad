package com.garnelix.service.fwupdate.comm.usb.state;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbDataWrite;
import com.garnelix.service.fwupdate.comm.usb.UsbPacket;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * USB push receiver state machine.
 */
public class UsbPushReceiverSM {
    private static final String TAG = "Logi_FWUPDS_" + UsbPushReceiverSM.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    private static final String OUT_FILE = "UsbUpdate.zip";
    /**
     * Cast to long before multiplying. In int arithmetic 2 * 1024 * 1024 * 1024 overflows to
     * -2147483648, while the long value is 2147483648.
     */
    private static final long MAX_FILE_SIZE = (long) 2 * 1024 * 1024 * 1024;

    private final AtomicBoolean mIsZipFileAvailable = new AtomicBoolean(false);
    private final UsbDataWrite mUsbDataWrite;
    private final Object mCurStateLock = new Object();

    @Nullable
    private File mUpdateFile = getUpdateFile();
    @Nullable
    private UsbPacket mCurUsbPacket;
    @NonNull
    private IUsbPushReceiverState mCurState = new IdleState();

    public UsbPushReceiverSM() {
        this(/* dataTransfer= */ new UsbDataWrite());
    }

    @VisibleForTesting
    UsbPushReceiverSM(@NonNull UsbDataWrite dataTransfer) {
        mUsbDataWrite = dataTransfer;
    }

    /**
     * This method notifies state machine about received usb packet.
     *
     * @param packet usb packet
     */
    public void onUsbPacket(@NonNull UsbPacket packet) {
        synchronized (mCurStateLock) {
            // The transition runs here on the caller's thread. The new state's work runs later
            // through onReceiverAction.
            mCurUsbPacket = packet;
            mCurState.onUsbPacket(this, packet);
        }
    }

    /**
     * This method notifies state machine about requested action.
     *
     * @param executor  executor on which action should be exercised
     * @param listeners all associated listeners
     */
    public void onReceiverAction(@NonNull ExecutorService executor,
                                 @NonNull CancelableListener<IUpdateFileReceiverListener> listeners) {
        if (executor.isShutdown()) {
            Log.d(TAG, "Discarding action after stop");
            return;
        }
        // The task reads mCurState and mCurUsbPacket when it runs, not when submitted. A packet
        // handled in between is the one the action sees.
        executor.submit(() -> {
            synchronized (mCurStateLock) {
                mCurState.onAction(this, mCurUsbPacket, listeners);
            }
        });
    }

    /**
     * @return current state
     */
    public IUsbPushReceiverState getState() {
        synchronized (mCurStateLock) {
            return mCurState;
        }
    }

    /**
     * Change state of state machine.
     *
     * @param usbPushReceiverState state to be to changed to
     */
    public void changeState(@NonNull IUsbPushReceiverState usbPushReceiverState) {
        synchronized (mCurStateLock) {
            mCurState = usbPushReceiverState;
        }
    }

    /**
     * This method checks if a verified update file is available while the state machine is idle.
     *
     * @return true if the update file is available, false otherwise
     */
    public boolean isConnectionAvailable() {
        synchronized (mCurStateLock) {
            boolean isConnectionAvailable = mIsZipFileAvailable.get()
                    && mCurState instanceof IdleState
                    && getUpdateFile() != null
                    && getUpdateFile().exists();
            Log.d(TAG, "isConnectionAvailable: " + isConnectionAvailable + " [curState=" + mCurState.getClass().getSimpleName()
                    + ", isZip=" + mIsZipFileAvailable + "]");
            return isConnectionAvailable;
        }
    }

    /**
     * This method checks if usb push is currently active.
     *
     * @return true if push is active, false otherwise
     */
    public boolean isPushActive() {
        // Error, timeout, incorrect-order and idle states all count as inactive.
        synchronized (mCurStateLock) {
            boolean isPushActive = mCurState instanceof TransferState
                    || mCurState instanceof VerifyState
                    || mCurState instanceof InitializedState
                    || mCurState instanceof FinishState;
            Log.d(TAG, "isPushActive: " + isPushActive + " [curState=" + mCurState.getClass().getSimpleName() + "]");
            return isPushActive;
        }
    }

    public void setIsZipFileAvailable(Boolean zipFileAvailable) {
        mIsZipFileAvailable.set(zipFileAvailable);
    }

    public long getTimeout() {
        synchronized (mCurStateLock) {
            return mCurState.getTimeout();
        }
    }

    public UsbDataWrite getUsbDataWrite() {
        return mUsbDataWrite;
    }

    /**
     * This method deletes the received update file. It should be performed when USB connection is being faced up with errors.
     */
    public synchronized void fileCleanUp() {
        LOGGER.traceMethodCall();
        if (getUpdateFile() != null) {
            FWImagesStorage.deleteFile(getUpdateFile());
        }
    }

    /**
     * @return usb update file tmp location.
     */
    @Nullable
    public synchronized File getUpdateFile() {
        // Created lazily. A failed folder setup leaves the field null, so the next call tries
        // again.
        if (mUpdateFile == null && initUsbImageFolder()) {  //create only if images folder ok
            mUpdateFile = new File(FWImagesStorage.getUsbImagePath().toString() + "/" + OUT_FILE);
        }

        return mUpdateFile;
    }

    /**
     * This method initialize tmp directory to keep update file.
     * @return true if success method, false otherwise.
     */
    private static boolean initUsbImageFolder() {
        LOGGER.traceMethodCall();
        File usbUpdateDir = FWImagesStorage.getUsbImagePath().toFile();
        if (usbUpdateDir.exists()) {
            // A plain file sitting at the folder's path is deleted so that the directory can be
            // created.
            final boolean isDeleted = usbUpdateDir.isDirectory() || usbUpdateDir.delete();
            if (!isDeleted) {
                Log.e(TAG, "Failed to remove file: " + usbUpdateDir);
                return false;
            }
        }

        if (!usbUpdateDir.exists()) {
            final boolean isCreated = usbUpdateDir.mkdirs();
            if (!isCreated) {
                Log.e(TAG, "Failed to create a directory: " + usbUpdateDir);
                return false;
            }
        }

        return true;
    }

    /**
     * Delete update file from file storage.
     */
    public static void deleteUpdateFile() {
        LOGGER.traceMethodCall();
        File updateFile = new File(FWImagesStorage.getUsbImagePath().toString() + "/" + OUT_FILE);
        FWImagesStorage.deleteFile(updateFile);
    }

    /**
     * @return maximum update file size to be received.
     */
    public long getMaxFileSize() {
        return MAX_FILE_SIZE;
    }
}
