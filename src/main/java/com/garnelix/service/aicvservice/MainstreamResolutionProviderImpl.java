/*
 * Tracks the resolution of the UVC output and tells a listener which resolution the AICV engine
 * should use. The constructor registers for UVC resolution changes and reads the current one at
 * once, so the listener can be called before construction returns; destroy() unregisters. UVC
 * changes and device-mode changes both push getResolution() to the listener, and in HOST mode that
 * is full HD whatever the UVC side reports.
 */
package com.garnelix.service.aicvservice;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.uvc.UVCResolution;
import com.garnelix.service.uvcservice.IUVCServiceListener;
import com.garnelix.service.uvcservice.UVCServiceListener;
import com.garnelix.service.uvcservice.UVCServiceManager;

public class MainstreamResolutionProviderImpl implements MainstreamResolutionProvider {

    private static final String TAG = "Logi_AICV_" + MainstreamResolutionProviderImpl.class.getSimpleName();

    private final IUVCServiceListener mUvcServiceListener = new UVCServiceListener() {

        @Override
        public void onUVCResolutionChanged(int width, int height) {
            // The UVC callback gives width first; it is reordered for the (height, width)
            // constructor, e.g. 1280, 720 becomes height 720, width 1280.
            MainstreamResolutionProviderImpl.this.onUvcResolutionChanged(new Resolution(height, width));
        }
    };

    @NonNull
    private volatile DeviceMode mCurrentDeviceMode;
    @NonNull
    private volatile UVCServiceManager mUvcServiceManager;

    @NonNull
    private final ResolutionUpdateListener mResolutionUpdateListener;

    /**
     * Full HD until the UVC service reports a resolution; it stays so when getUVCResolution()
     * returns null.
     */
    @NonNull
    private volatile Resolution mResolution = Resolution.FULL_HD_RESOLUTION;

    public MainstreamResolutionProviderImpl(@NonNull UVCServiceManager uvcServiceManager,
                                     @NonNull DeviceMode currentDeviceMode,
                                     @NonNull ResolutionUpdateListener resolutionUpdateListener) {
        mUvcServiceManager = uvcServiceManager;
        mCurrentDeviceMode = currentDeviceMode;
        mResolutionUpdateListener = resolutionUpdateListener;

        mUvcServiceManager.registerListener(mUvcServiceListener);
        updateUvcResolution();
    }

    private void updateUvcResolution() {
        UVCResolution uvcResolution = mUvcServiceManager.getUVCResolution();
        if (uvcResolution == null) {
            Log.w(TAG, "getUVCResolution() = null");
            return;
        }
        onUvcResolutionChanged(Resolution.from(uvcResolution));
    }

    @Override
    public void destroy() {
        mUvcServiceManager.unregisterListener(mUvcServiceListener);
    }

    /**
     * Synchronized with getResolution() and onDeviceModeChanged(), so the value sent matches the
     * mode and resolution stored at that moment; the listener runs while the lock is held.
     */
    private synchronized void onUvcResolutionChanged(@NonNull Resolution resolution) {
        mResolution = resolution;
        mResolutionUpdateListener.onResolutionUpdated(getResolution());
    }

    @Override
    public synchronized void onDeviceModeChanged(@NonNull DeviceMode deviceMode) {
        mCurrentDeviceMode = deviceMode;
        mResolutionUpdateListener.onResolutionUpdated(getResolution());
    }

    @NonNull
    @Override
    public synchronized Resolution getResolution() {
        // HOST mode ignores the stored UVC value; a stored 1280x720 still yields 1920x1080 while
        // in HOST.
        if (mCurrentDeviceMode == DeviceMode.HOST) {
            return Resolution.FULL_HD_RESOLUTION;
        }
        return mResolution;
    }
}
