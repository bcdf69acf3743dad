/*
 * Tracks how many HDMI inputs and outputs are plugged in, through a bound IHDMIService. start
 * first detaches the listener from any earlier service. Then, on mHandler, it reads both status
 * lists, publishes the two counts as device properties and registers for change callbacks. Each
 * later callback republishes one count, and an output change also runs an optional Runnable, such
 * as the display manager's rescan. isPrimaryHdmiConnected queries the service directly instead of
 * using the stored counts.
 */
package com.garnelix.service.config.manager.hdmi;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.hdmiservice.IHDMIListener;
import com.garnelix.service.hdmiservice.IHDMIService;
import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.utils.hdmi.HDMIUtils;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;

import java.util.List;

public class InternalHDMIManager
        extends BaseInternalSourcedManager<IHDMIService> {

    private String TAG = getTag();

    /**
     * Marked volatile because it is set by whichever thread calls setOnHdmiOutChanged and read on
     * the handler thread. Null means no callback is installed.
     */
    @Nullable
    private volatile Runnable onHdmiOutChanged;

    public void setOnHdmiOutChanged(@Nullable Runnable onHdmiOutChanged) {
        this.onHdmiOutChanged = onHdmiOutChanged;
    }

    public InternalHDMIManager(@NonNull Handler handler,
                               @NonNull IDeviceInfoManager deviceInfoManager,
                               @NonNull IDeviceListener deviceListener) {
        super(handler, deviceInfoManager, deviceListener);
    }

    @Override
    public void start(@NonNull IHDMIService service) {
        // Reads the old source before super.start replaces it, so the listener is removed from the
        // previous service rather than from the new one. A failure here is only logged, and
        // binding continues.
        final IHDMIService prevService = mSource;
        if (null != prevService) {
            try {
                prevService.unregisterListener(mHDMIListener);
            } catch (RemoteException re) {
                Log.e(getTag(),
                        "Unregister listener for previous service failed. Proceeding with new.", re);
            }
        }
        super.start(service);
        // If any remote call here throws, the counts are not published and the listener is not
        // registered with this service.
        mHandler.post(() -> {
            try {
                final int hdmiInNumber =
                        HDMIUtils.getHdmiPluggedNumber(service.getHdmiInStatus());
                final int hdmiOutNumber =
                        HDMIUtils.getHdmiPluggedNumber(service.getHdmiOutStatus());
                final DeviceInfoManager.StateBuilder stateBuilder =
                        mDeviceInfoManager.newStateBuilder()
                                .setProperty(DeviceProperty.HDMI_INPUT_NUMBER,
                                        String.valueOf(hdmiInNumber))
                                .setProperty(DeviceProperty.HDMI_OUTPUT_NUMBER,
                                        String.valueOf(hdmiOutNumber));
                updateDeviceAndNotify(stateBuilder);
                // Registration comes after the initial update, so the first published counts come
                // from the direct reads and later changes arrive through mHDMIListener.
                service.registerListener(mHDMIListener);
            } catch (RemoteException re) {
                Log.e(getTag(),
                        "Register listener for a service " + service + " failed. "
                                + "Bound to dead service?", re);
            }
        });
    }

    @Override
    public void stop() {
        // Unregistering uses mSource as it was read before super.stop runs.
        final IHDMIService service = mSource;
        if (null != service) {
            try {
                service.unregisterListener(mHDMIListener);
            } catch (RemoteException re) {
                Log.e(getTag(), re.getLocalizedMessage(), re);
            }
        }
        super.stop();
    }

    /**
     * Callbacks arrive as Binder calls. Each one posts its work to mHandler, so the property
     * updates run on the same thread as the work started by start.
     */
    @NonNull
    private final IHDMIListener mHDMIListener = new IHDMIListener.Stub() {
        @Override
        public void onHdmiOutChanged(List<HDMIStatus> statusList) {
            mHandler.post(() -> {
                final DeviceInfoManager.StateBuilder stateBuilder =
                        mDeviceInfoManager.newStateBuilder()
                                .setProperty(DeviceProperty.HDMI_OUTPUT_NUMBER,
                                        Integer.toString(
                                                HDMIUtils.getHdmiPluggedNumber(statusList)));
                // The output-change Runnable runs before the new output count is applied to the
                // device state.
                InternalHDMIManager.this.callHdmiOutChangedListener();
                updateDeviceAndNotify(stateBuilder);
            });
        }

        @Override
        public void onHdmiInChanged(List<HDMIStatus> statusList) {
            mHandler.post(() -> {
                final DeviceInfoManager.StateBuilder stateBuilder =
                        mDeviceInfoManager.newStateBuilder()
                                .setProperty(DeviceProperty.HDMI_INPUT_NUMBER,
                                        Integer.toString(
                                                HDMIUtils.getHdmiPluggedNumber(statusList)));
                updateDeviceAndNotify(stateBuilder);
            });
        }
    };

    private void callHdmiOutChangedListener() {
        // Copying the volatile field once means the null check and the call see the same Runnable,
        // even if the field is cleared in between.
        final Runnable tmpListener = onHdmiOutChanged;
        if (tmpListener != null) {
            Log.i(TAG, "HDMI changed notifying listener");
            tmpListener.run();
        }
    }

    public boolean isPrimaryHdmiConnected() {
        Log.i(TAG, "Is primary hdmi connected");
        return isHdmiConnected(0);
    }

    private boolean isHdmiConnected(int hdmiIndex) {
        // Returns false when no service is bound, when the status list is null or when the remote
        // call fails, so callers treat every unknown state as disconnected.
        IHDMIService service = mSource;
        if (service == null) {
            Log.e(TAG, "IHDMIService is null, can't tell if HDMI " + hdmiIndex + "  is connected");
            return false;
        }
        try {
            List<HDMIStatus> outStatus = service.getHdmiOutStatus();
            if (outStatus == null) {
                Log.e(TAG, "getHdmiOutStatus() returned null");
                return false;
            }
            Log.i(TAG, "HDMI Statuses: " + outStatus);
            // True only when exactly one entry has this index and is connected. For [index 0
            // connected, index 1 not] the count is 1 and the result is true, while an empty list
            // gives 0 and false.
            return outStatus.stream()
                    .filter(hdmiStatus -> hdmiStatus.getIndex() == hdmiIndex)
                    .filter(HDMIStatus::isConnected)
                    .count() == 1;
        } catch (RemoteException e) {
            Log.e(TAG, "Can't check if primary HDMI " + hdmiIndex + "  is connected", e);
            return false;
        }
    }
}
