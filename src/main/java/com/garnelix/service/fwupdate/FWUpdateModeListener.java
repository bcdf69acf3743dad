/*
 * Tracks the device mode and the stable USB state that the mode service reports through callbacks,
 * and answers whether the device is in DEVICE mode with USB connected. The constructor seeds both
 * values from the manager only if it is already ready. The query methods fill any value still null
 * from the manager once it reports ready. Each callback stores its value, then pushes the combined
 * result to the optional registered listener. Every public method is synchronized, so callbacks
 * and queries share these fields under the instance lock.
 */
package com.garnelix.service.fwupdate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class FWUpdateModeListener extends ModeServiceListenerStub {

    private static final String TAG = "Logi_FWUPDS_" + FWUpdateModeListener.class.getSimpleName();
    private final static Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private final @NonNull ModeServiceManager mModeServiceManager;
    /**
     * Null means the value is not known yet; the query methods fill it lazily from the manager.
     */
    private @Nullable DeviceMode mDeviceMode;
    private @Nullable Boolean mIsUsbConnected;
    private @Nullable UsbConnectionListener mUsbConnectionListener;

    public FWUpdateModeListener(@NonNull ModeServiceManager modeServiceManager) {
        this.mModeServiceManager = modeServiceManager;
        if (this.mModeServiceManager.isReady()) {
            mDeviceMode = modeServiceManager.getDeviceMode();
            mIsUsbConnected = modeServiceManager.isUsbConnected();
        }
    }

    @Override
    public synchronized void onModeChanged(DeviceMode deviceMode) {
        LOGGER.traceMethodCall("deviceMode", deviceMode);
        mDeviceMode = deviceMode;
        // Runs while this lock is held; the nested synchronized query re-enters the same lock, so
        // it reads the value just stored.
        onConditionChanged();
    }

    @Override
    public synchronized void onUsbStableConnection(boolean connected) {
        LOGGER.traceMethodCall("connected", connected);
        mIsUsbConnected = connected;
        onConditionChanged();
    }


    public synchronized void setUsbConnectionListener(@Nullable UsbConnectionListener usbConnectionListener) {
        this.mUsbConnectionListener = usbConnectionListener;
    }

    private void onConditionChanged() {
        LOGGER.traceMethodCall();
        if (this.mUsbConnectionListener != null) {
            // The listener is called while this object's lock is held, and it gets the combined
            // condition rather than the raw mode.
            this.mUsbConnectionListener.onDeviceModeChanged(isDeviceModeWithUsbConnected());
        }
    }

    public synchronized boolean isDeviceModeWithUsbConnected() {
        LOGGER.traceMethodCall("mode", mDeviceMode, "connected", mIsUsbConnected);
        if (this.mModeServiceManager.isReady()) {
            if (this.mDeviceMode == null) {
                this.mDeviceMode = this.mModeServiceManager.getDeviceMode();
            }
            if (this.mIsUsbConnected == null) {
                this.mIsUsbConnected = this.mModeServiceManager.isUsbConnected();
            }
        }
        // Comparing by reference against Boolean.TRUE gives false for null, so no unboxing
        // happens; for example, mode DEVICE with connection unknown yields false.
        return this.mDeviceMode == DeviceMode.DEVICE && this.mIsUsbConnected == Boolean.TRUE;
    }

    public synchronized DeviceMode getDeviceMode() {
        LOGGER.traceMethodCall("mode", mDeviceMode);
        if (this.mModeServiceManager.isReady()) {
            if (this.mDeviceMode == null) {
                this.mDeviceMode = this.mModeServiceManager.getDeviceMode();
            }
        }
        return mDeviceMode;
    }

    public interface UsbConnectionListener {
        void onDeviceModeChanged(boolean isDeviceMode);
    }

}
