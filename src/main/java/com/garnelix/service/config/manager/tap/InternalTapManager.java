/*
 * Tracks whether a TAP peripheral is present through the housekeeping service and publishes its
 * serial number and MCU hardware and software versions as device state. start registers a
 * connection listener, posts a reset of the cached tapPeripheral and then posts an immediate
 * collection; connection changes schedule a new collection ten seconds later. Each collection runs
 * on mHandler and builds a TapPeripheral only when all three values are non-empty, retrying after
 * 30 seconds while any of them is missing. It notifies only when the result differs from the
 * cached one. The serial number comes from the service and the MCU versions come from
 * firmwareUpdateManager.
 */
package com.garnelix.service.config.manager.tap;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.config.manager.device.TapPeripheral;
import com.garnelix.service.config.manager.update.InternalFirmwareUpdateManager;
import com.garnelix.service.housekeepingservice.HouseKeepingListenerStub;
import com.garnelix.service.housekeepingservice.IHouseKeepingService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class InternalTapManager extends BaseInternalSourcedManager<IHouseKeepingService> {

    public InternalTapManager(@NonNull Handler handler,
                              @NonNull IDeviceInfoManager deviceInfoManager,
                              @NonNull IDeviceListener updateChangingListener,
                              @NonNull InternalFirmwareUpdateManager firmwareUpdateManager) {
        super(handler, deviceInfoManager, updateChangingListener);
        this.firmwareUpdateManager = firmwareUpdateManager;
    }

    private final static String TAG = "Logi_CfgS_" + InternalTapManager.class.getSimpleName();

    /**
     * The TapPeripheral last published, or null when there is none. It is only read and written
     * inside tasks posted to mHandler.
     */
    @Nullable
    private TapPeripheral tapPeripheral;

    /**
     * delayMillis goes straight to postDelayed; a value of 0 queues the task behind work that is
     * already posted.
     */
    private void collectInfo(long delayMillis) {
        mHandler.postDelayed(() -> {
            Log.i(TAG, "Collecting TAP info");
            TapPeripheral newTap = null;
            IHouseKeepingService housekeepingService = mSource;
            try {
                if (housekeepingService != null) {
                    if (housekeepingService.isTapAvailable()) {
                        final String serialNo = housekeepingService.getSerialNumber();
                        final String mcuHW = firmwareUpdateManager.getTapMCUHWVersion();
                        final String mcuSW = firmwareUpdateManager.getTapMCUSWVersion();
                        Log.i(TAG, "Serial no " + serialNo + " mcuHW " + mcuHW + " mcuSW " + mcuSW);
                        if (serialNo != null && !serialNo.isEmpty() &&
                                mcuHW != null && !mcuHW.isEmpty() &&
                                mcuSW != null && !mcuSW.isEmpty()) {
                            newTap = new TapPeripheral(serialNo, mcuHW, mcuSW);
                        } else {
                            // Info is incomplete, retry later
                            Log.w(TAG, "Tap info not available yet");
                            // The retry schedules another full collection, and this run carries on
                            // below with newTap null, so a previously published TAP is cleared
                            // until complete data arrives. Retries repeat every 30 seconds for as
                            // long as the TAP is reported available and any value stays empty.
                            collectInfo(30_000);
                        }
                    } else {
                        Log.i(TAG, "Tap not available");
                    }
                } else {
                    Log.e(TAG, "HouseKeeping service is null, can't get TAP info");
                }
            } catch (RemoteException exception) {
                // A remote failure leaves newTap null, which clears a published TAP in the same
                // way as an unavailable one.
                Log.e(TAG, "Can't get TAP info", exception);
            }
            Log.i(TAG, "New Tap is " + newTap);
            // Notifies only on a change: null to null, or a TAP equal to the cached one, sends
            // nothing.
            if (!Objects.equals(newTap, tapPeripheral)) {
                updateDeviceAndNotify(mDeviceInfoManager.newStateBuilder()
                        .setTap(newTap));
                tapPeripheral = newTap;
            }
        }, delayMillis);
    }

    private void collectInfo() {
        collectInfo(0);
    }

    private void resetTap() {
        // The reset is posted rather than assigned directly, so it runs on the handler ahead of
        // the collection that start queues next. That collection then compares against null and
        // notifies whenever it finds a TAP.
        mHandler.post(() -> {
            tapPeripheral = null;
        });
    }

    @Override
    public void start(@NonNull IHouseKeepingService source) {
        super.start(source);

        registerListener();
        resetTap();
        collectInfo();
    }

    private void registerListener() {
        // Reads mSource rather than a start argument, so it depends on the value current when it
        // is called.
        IHouseKeepingService housekeepingService = mSource;
        if (housekeepingService == null) {
            Log.e(TAG, "Can't register listener, Housekeeping service is null");
            return;
        }
        try {
            housekeepingService.registerListener(tapListener);
        } catch (RemoteException re) {
            Log.e(TAG, "Can't register listener", re);
        }
    }

    @Override
    public void stop() {
        unregisterListener();
        super.stop();
    }

    private void unregisterListener() {
        IHouseKeepingService housekeepingService = mSource;
        if (housekeepingService == null) {
            Log.e(TAG, "Can't unregister listener, Housekeeping service is null");
            return;
        }
        try {
            housekeepingService.unregisterListener(tapListener);
        } catch (RemoteException re) {
            Log.e(TAG, "Can't unregister listener", re);
        }
    }

    private final HouseKeepingListenerStub tapListener = new HouseKeepingListenerStub() {
        @Override
        public void onTapConnectionChanged(boolean newTapState) {
            // The new state is only logged; connecting and disconnecting both trigger the same
            // delayed re-collection, which asks the service whether a TAP is available.
            Log.i(TAG, "Tap connection changed: " + (newTapState ? "connected" : "disconnected"));
            // Ten seconds converts to 10000 ms, giving the peripheral time before it is queried.
            collectInfo(TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
        }
    };

    @NonNull
    private final InternalFirmwareUpdateManager firmwareUpdateManager;
}
