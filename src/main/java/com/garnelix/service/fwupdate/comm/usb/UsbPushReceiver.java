/*
 * Reads chunks from the "upd" USB bulk endpoint on a worker thread and feeds them, through a
 * handler thread, into a receiver state machine that decides what happens next. init starts the
 * HandlerThread, sets the reading flag and submits one UsbPushReceiverThread to a two-thread pool.
 * The worker posts ReadSuccess, ReadFailure or FileOpenFailure messages that carry the session
 * listener. handleMessage drives the state machine under mHandlerLock, arms a timeout after each
 * chunk and calls init again after any failure. stop cancels the listener, closes the stream to
 * end a blocked read, shuts the pool down and quits the handler thread.
 */
package com.garnelix.service.fwupdate.comm.usb;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.fwupdate.comm.usb.state.ErrorState;
import com.garnelix.service.fwupdate.comm.usb.state.IUsbPushReceiverState;
import com.garnelix.service.fwupdate.comm.usb.state.IdleState;
import com.garnelix.service.fwupdate.comm.usb.state.TimeoutState;
import com.garnelix.service.fwupdate.comm.usb.state.UsbPushReceiverSM;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.halmanager.bulk.BulkHalManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UsbPushReceiver implements Handler.Callback {
    private static final String TAG = "Logi_FWUPDS_" + UsbPushReceiver.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private static final String BULK_INTERFACE = "upd";
    protected static final String DATA_LENGTH = "data_length";
    protected static final String DATA_BUFFER = "data_buffer";
    /**
     * A FileOpenFailure is delivered only after this 30 000 ms delay, so a missing endpoint leads
     * to a new init attempt every 30 s rather than a tight retry loop.
     */
    private static final long EP_NOT_FOUND_RETRY_MS
            = TimeUnit.SECONDS.toMillis(30);
    /**
     * Each read allocates a new 8192-byte array because that array is posted in a Bundle, and
     * reusing it would let the next read overwrite data the handler has not yet consumed.
     */
    private static final int SIZE_OF_DATA = 8 * 1024;

    protected final UsbPushReceiverSM mUsbPushReceiverSM;

    @NonNull
    private final AtomicReference<FileInputStream> mInputStream = new AtomicReference<>();
    /**
     * Set by init and cleared by stop or by the worker on exit; while it is true, init returns
     * without starting a second worker.
     */
    private final AtomicBoolean mIsReading = new AtomicBoolean();

    /**
     * Guards mHandler, mHandlerThread and mThreadsExecutor, which the worker thread, the handler
     * thread and callers of init/stop all touch.
     */
    protected final Object mHandlerLock = new Object();
    @Nullable
    private CancelableListener<IUpdateFileReceiverListener> mUpdateFileReceiverListener;
    @Nullable
    private ExecutorService mThreadsExecutor;
    @Nullable
    private HandlerThread mHandlerThread;
    @Nullable
    protected Handler mHandler;

    public UsbPushReceiver() {
        mUsbPushReceiverSM = new UsbPushReceiverSM();
    }

    @VisibleForTesting
    UsbPushReceiver(@NonNull UsbPushReceiverSM usbPushReceiverSM) {
        mUsbPushReceiverSM = usbPushReceiverSM;
    }

    public boolean isReading() {
        return mIsReading.get();
    }

    /**
     * Constants travel as ordinals in Message.what and are decoded with values()[what] in
     * handleMessage.
     */
    enum HandlerMessageType {ReadSuccess, ReadFailure, Timeout, FileOpenFailure}

    private final class UsbPushReceiverThread implements Runnable {
        private final CancelableListener<IUpdateFileReceiverListener> mListener;

        public UsbPushReceiverThread(CancelableListener<IUpdateFileReceiverListener> listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            Log.d(TAG, "Started Thread: " + Thread.currentThread().getId());

            // stop may clear the flag before the pool runs this task, and the task then exits
            // without connecting.
            if (!mIsReading.get()) {
                Log.d(TAG, "Finished Thread: " + Thread.currentThread().getId());
                return;
            }

            BulkHalManager bulkHalMgr = new BulkHalManager();

            if (!bulkHalMgr.connect()) {
                Log.e(TAG, "Unable to open UPD interface");
                // Clearing a pending Timeout keeps it from firing during the 30 s wait, so the
                // retry path is the only one taken.
                removeMessages(HandlerMessageType.Timeout);
                sendMessageDelayed(obtainMessage(HandlerMessageType.FileOpenFailure, null), EP_NOT_FOUND_RETRY_MS);
                // Cleared here because this early return bypasses the finally below, and a
                // still-set flag would make the retried init return "Already reading".
                mIsReading.set(false);
                Log.d(TAG, "Finished Thread: " + Thread.currentThread().getId());
                return;
            }

            boolean readFailed = false;
            try (FileInputStream inputStream = new FileInputStream(bulkHalMgr.getReadEndPointPath(BULK_INTERFACE))) {
                mInputStream.set(inputStream);
                while (mIsReading.get()) {
                    byte[] dataBuf = new byte[SIZE_OF_DATA];
                    int readLen = inputStream.read(dataBuf, 0, dataBuf.length);

                    // A negative length means end of stream; the loop keeps polling until
                    // mIsReading is cleared.
                    if (readLen < 0) {
                        continue;
                    }
                    // Any non-negative read, even zero bytes, cancels the pending timeout and
                    // failure messages, so a stale error cannot follow fresh data.
                    removeMessages(HandlerMessageType.Timeout, HandlerMessageType.ReadFailure, HandlerMessageType.FileOpenFailure);
                    Bundle bundle = new Bundle();
                    bundle.putInt(DATA_LENGTH, readLen);
                    bundle.putByteArray(DATA_BUFFER, dataBuf);
                    // The whole 8192-byte array is sent with the actual length; for example a
                    // 512-byte read sends DATA_LENGTH 512, and only those bytes are meaningful.
                    sendMessage(obtainMessage(HandlerMessageType.ReadSuccess, bundle));
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "UPD interface not active");
                removeMessages(HandlerMessageType.Timeout);
                sendMessageDelayed(obtainMessage(HandlerMessageType.FileOpenFailure, null), EP_NOT_FOUND_RETRY_MS);
            } catch (IOException e) {
                Log.e(TAG, "Reading from UPD interface interrupted");
                removeMessages(HandlerMessageType.Timeout);
                readFailed = true;
            } finally {
                closeInputStream();
                bulkHalMgr.disconnect();
                // Cleared before the ReadFailure is sent, so the init that handleMessage runs for
                // it can start a new worker.
                mIsReading.set(false);
                if (readFailed) {
                    sendMessage(obtainMessage(HandlerMessageType.ReadFailure, null));
                }
                Log.d(TAG, "Finished Thread: " + Thread.currentThread().getId());
            }
        }

        /**
         * obj always holds the session listener, because handleMessage drops any message without a
         * CancelableListener.
         */
        private Message obtainMessage(@NonNull HandlerMessageType type, @Nullable Bundle bundle) {
            Message msg;
            synchronized (mHandlerLock) {
                msg = Message.obtain(mHandler);
                msg.what = type.ordinal();
                msg.obj = mListener;
                if (bundle != null) {
                    msg.setData(bundle);
                }
            }

            return msg;
        }

        private void sendMessage(@NonNull Message msg) {
            synchronized (mHandlerLock) {
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                } else {
                    Log.e(TAG, "Cannot send message: " + msg.what);
                }
            }
        }

        private void sendMessageDelayed(@NonNull Message msg, long delayMillis) {
            synchronized (mHandlerLock) {
                if (mHandler != null) {
                    mHandler.sendMessageDelayed(msg, delayMillis);
                } else {
                    Log.e(TAG, "Cannot postpone message: " + msg.what);
                }
            }
        }

        private void removeMessages(@NonNull HandlerMessageType... types) {
            synchronized (mHandlerLock) {
                if (mHandler != null) {
                    for (HandlerMessageType type : types) {
                        mHandler.removeMessages(type.ordinal());
                    }
                } else {
                    Log.e(TAG, "Cannot remove messages: " + Arrays.toString(types));
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean reInitReceiver = false;
        final CancelableListener<IUpdateFileReceiverListener> cancelableListener;

        synchronized (mHandlerLock) {
            Object msgObject = msg.obj;
            if (!(msgObject instanceof CancelableListener)) {
                Log.d(TAG, "Ignoring message without CancelableListener");
                return true;
            }

            cancelableListener = (CancelableListener<IUpdateFileReceiverListener>) msgObject;

            // Drops messages from a cancelled session, and any message arriving while no executor
            // is present, as after stop.
            if (cancelableListener.isCanceled() || mThreadsExecutor == null || mThreadsExecutor.isShutdown()) {
                Log.d(TAG, "Ignoring message after stop");
                return true;
            }

            HandlerMessageType msgType = HandlerMessageType.values()[msg.what];

            switch (msgType) {
                case ReadSuccess:
                    // Start processing the read data.
                    Bundle msgData = msg.getData();
                    UsbPacket usbPacket = new UsbPacket(msgData.getByteArray(DATA_BUFFER), msgData.getInt(DATA_LENGTH));
                    mUsbPushReceiverSM.onUsbPacket(usbPacket);
                    // The pool receives both the reader task and any work the state machine
                    // submits, so its two threads are shared.
                    mUsbPushReceiverSM.onReceiverAction(
                            mThreadsExecutor,
                            cancelableListener);

                    // Enable timeout after each valid response.
                    long timeout = mUsbPushReceiverSM.getTimeout();

                    // A timeout of 0 means the state machine wants no timeout after this chunk.
                    if (timeout != 0) {
                        sendTimeoutMessage(timeout, cancelableListener);
                    }
                    break;

                case ReadFailure:
                case FileOpenFailure:
                    // Read before the state change so ErrorState knows whether a push was under
                    // way.
                    boolean isPushActive = mUsbPushReceiverSM.isPushActive();
                    mUsbPushReceiverSM.getUsbDataWrite().stop();
                    mUsbPushReceiverSM.changeState(new ErrorState(isPushActive));
                    mUsbPushReceiverSM.onReceiverAction(
                            mThreadsExecutor,
                            cancelableListener
                    );
                    reInitReceiver = true;
                    break;

                case Timeout:
                    boolean isPushActiveTimeout = mUsbPushReceiverSM.isPushActive();

                    IUsbPushReceiverState curState = mUsbPushReceiverSM.getState();

                    // If Idle, don't worry about timeout.
                    if (!(curState instanceof IdleState)) {
                        mUsbPushReceiverSM.getUsbDataWrite().stop();
                        mUsbPushReceiverSM.changeState(new TimeoutState(isPushActiveTimeout));

                        mUsbPushReceiverSM.onReceiverAction(
                                mThreadsExecutor,
                                cancelableListener
                        );
                    }
                    break;
                default:
                    break;
            }
        }

        // init is called only after mHandlerLock is released, because it takes the lock itself and
        // waits up to 1 s for the old pool.
        if (reInitReceiver) {
            init(cancelableListener);
        }

        return true;
    }

    /**
     * Keeps an existing handler thread, sets mIsReading before replacing the pool, and then
     * submits a worker bound to this listener; the pool it creates is also the one passed to the
     * state machine.
     */
    public synchronized void init(@NonNull CancelableListener<IUpdateFileReceiverListener> listener) {
        LOGGER.traceMethodCall();

        if (mIsReading.get()) {
            Log.d(TAG, "Already reading");
            return;
        }

        mUpdateFileReceiverListener = listener;
        initHandler();
        mIsReading.set(true);
        shutdownThreadsExecutor();

        synchronized (mHandlerLock) {
            mThreadsExecutor = Executors.newFixedThreadPool(2);
            mThreadsExecutor.submit(new UsbPushReceiverThread(listener));
        }
    }

    /**
     * The flag is cleared first so that the read loop ends; closing the stream then unblocks a
     * read that is in progress, and the handler thread is stopped last.
     */
    public synchronized void stop() {
        LOGGER.traceMethodCall();

        mIsReading.set(false);

        if (mUpdateFileReceiverListener != null) {
            mUpdateFileReceiverListener.cancel();
            mUpdateFileReceiverListener = null;
        }

        closeInputStream();
        shutdownThreadsExecutor();
        stopHandler();
    }

    private void initHandler() {
        LOGGER.traceMethodCall();

        synchronized (mHandlerLock) {
            // Already initialized. Prevent a retry attempt from creating
            // a new HandlerThread.
            if (mHandler != null) {
                return;
            }

            mHandlerThread = new HandlerThread(TAG);

            mHandlerThread.start();

            // Passing this as the callback makes handleMessage run on this HandlerThread.
            mHandler = new Handler(mHandlerThread.getLooper(), this);
        }
    }

    private void shutdownThreadsExecutor() {
        LOGGER.traceMethodCall();

        synchronized (mHandlerLock) {
            if (mThreadsExecutor != null) {
                mThreadsExecutor.shutdown();
                try {
                    // The reference is cleared in finally, so an interrupt still leaves init free
                    // to create a new pool.
                    mThreadsExecutor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Failed to await termination", e);
                } finally {
                    mThreadsExecutor = null;
                }
            }
        }
    }

    private void stopHandler() {
        LOGGER.traceMethodCall();

        synchronized (mHandlerLock) {
            if (mHandler != null) {
                // Removes delayed Timeout and FileOpenFailure messages too, so no retry fires
                // after stop.
                mHandler.removeCallbacksAndMessages(null);

                if (mHandlerThread != null) {
                    mHandlerThread.quit();
                }
            }

            mHandler = null;
            mHandlerThread = null;
        }
    }

    private void closeInputStream() {
        LOGGER.traceMethodCall();

        // getAndSet lets only one of stop and the worker close a given stream.
        FileInputStream inputStream = mInputStream.getAndSet(null);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close InputStream", e);
            }
        }
    }

    /**
     * The listener is attached so the timeout is dropped if the session has been cancelled by the
     * time it fires.
     */
    private void sendTimeoutMessage(long timeout, CancelableListener<IUpdateFileReceiverListener> listener) {
        synchronized (mHandlerLock) {
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = HandlerMessageType.Timeout.ordinal();
                msg.obj = listener;

                mHandler.sendMessageDelayed(msg, timeout);
            } else {
                Log.e(TAG, "Cannot send timeout msg");
            }
        }
    }

    @Nullable
    public File getUpdateFile() {
        return mUsbPushReceiverSM.getUpdateFile();
    }

    public synchronized boolean isConnectionAvailable() {
        boolean isAvailable = mUsbPushReceiverSM.isConnectionAvailable();
        Log.d(TAG, "isConnectionAvailable: " + isAvailable);
        return isAvailable;
    }
}
