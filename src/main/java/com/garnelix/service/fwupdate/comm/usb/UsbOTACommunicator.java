package com.garnelix.service.fwupdate.comm.usb;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.zip.ZipOTACommunicator;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Communicator that handles update files received over USB push through ZipOTACommunicator.
 * Receiving the files is done by UsbPushReceiver, which reports its events
 * to the given IUpdateFileReceiverListener.
 */
public class UsbOTACommunicator extends ZipOTACommunicator {

    @NonNull
    private final IUpdateFileReceiverListener mUpdateFileReceiverListener;
    @NonNull
    private final UsbPushReceiver mUsbPushReceiver;

    public UsbOTACommunicator(@NonNull final Context context, @NonNull final IUpdateFileReceiverListener updateFileReceiverListener) {
        super(context);

        // Replaces the inherited tag and logger so that log lines name this class.
        TAG = "Logi_FWUPDS_" + UsbOTACommunicator.class.getSimpleName();
        LOGGER = LoggerManager.getDefault().getLogger(TAG);

        mUpdateFileReceiverListener = updateFileReceiverListener;
        mUsbPushReceiver = new UsbPushReceiver();
    }

    // ------------------ Public ------------------------------

    @Override
    public synchronized void init() {
        LOGGER.traceMethodCall();

        // This is a no-op only when the executor exists and the receiver is still reading.
        // Otherwise a new executor is created and the receiver is started again.
        if (isInitialized()) return;
        mThreadsExecutor = Executors.newSingleThreadExecutor();
        mUsbPushReceiver.init(new CancelableListener<>(mUpdateFileReceiverListener));
    }

    private synchronized boolean isInitialized() {
        // executor exists and the push receiver is already reading
        return mThreadsExecutor != null && mUsbPushReceiver.isReading();
    }

    @Override
    public synchronized boolean isConnectionAvailable() {
        return mUsbPushReceiver.isConnectionAvailable();
    }

    @Override
    public synchronized void setUpdateZip(@Nullable File updateZipFilePath) {
        // the update file comes from the push receiver
    }

    // get zip from push
    @Nullable
    @Override
    protected File getUpdateZip() {
        // May be null when no file has been received over USB.
        return mUsbPushReceiver.getUpdateFile();
    }

    @Override
    public synchronized void cancel() {
        LOGGER.traceMethodCall();
        // The receiver is stopped before the base cancel runs, so no new file arrives during
        // cancellation.
        mUsbPushReceiver.stop();
        super.cancel();
    }

}
