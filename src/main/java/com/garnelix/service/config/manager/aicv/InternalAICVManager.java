/*
 * Links the AICV service to the device state. At start it registers for service callbacks and
 * publishes the current AICV mode and the average people count, then keeps both up to date as
 * callbacks arrive. The service's execution mode and person counter mode are combined into one
 * device AICV mode, and setAICVServiceMode applies the reverse mapping. Mode reads, mode writes
 * and device updates run as tasks on the handler, while the first people count is read on the
 * caller's thread. stop unregisters the listener before the base class drops the service.
 */
package com.garnelix.service.config.manager.aicv;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.garnelix.service.aicvservice.AICVServiceListenerStub;
import com.garnelix.service.aicvservice.IAICVService;
import com.garnelix.service.aicvservice.IAICVServiceListener;
import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceAICVStatus;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;

import java.util.Optional;

public class InternalAICVManager extends BaseInternalSourcedManager<IAICVService> {
    /**
     * Set during construction. getTag uses getClass(), so the tag comes from this concrete class
     * even though it is called from a field initializer.
     */
    private final String TAG = getTag();

    public InternalAICVManager(@NonNull Handler handler,
                               @NonNull IDeviceInfoManager deviceInfoManager,
                               @NonNull IDeviceListener deviceListener) {
        super(handler, deviceInfoManager, deviceListener);
    }

    @Override
    public void start(@NonNull IAICVService source) {
        // Must come first, because it stores the source that the helpers below read from mSource.
        super.start(source);
        registerAICVServiceListener();
        getAndPublishCurrentAICVMode();
        getAndPublishPeopleCount();
    }

    private void getAndPublishPeopleCount() {
        // Copying the volatile field into a local keeps one service reference for both the null
        // check and the call, even if stop clears mSource in between.
        final IAICVService service = mSource;
        if (service != null) {
            try {
                publishPeopleCount(service.getPersonCountAverage());
            } catch (RemoteException re) {
                Log.e(TAG, "Can't get person count", re);
            }
        } else {
            Log.e(TAG, "Can't get person count, service is null");
        }
    }

    private void registerAICVServiceListener() {
        // A failure is only logged, so start still goes on to read the modes and the count.
        if (mSource != null) {
            try {
                mSource.registerListener(listener);
            } catch (RemoteException re) {
                Log.e(TAG, "Can't register AICVService listener", re);
            }
        } else {
            Log.e(TAG, "Can't register AICVService listener, service is null");
        }
    }

    private void getAndPublishCurrentAICVMode() {
        // The modes are read inside the posted task, not by the caller, so every trigger (start or
        // either mode callback) reads the current pair of modes on the handler thread.
        mHandler.post(() -> {
            readCurrentAICVModes().ifPresent(modes -> {
                DeviceAICVMode deviceAICVMode = getDeviceAICVMode(modes.first, modes.second);
                DeviceAICVStatus deviceAICVStatus = new DeviceAICVStatus(deviceAICVMode, System.currentTimeMillis());
                // Publishes only when the mapped mode differs from the stored one, so callbacks
                // that leave the combined mode unchanged send no notification.
                if (deviceAICVMode != mDeviceInfoManager.getDevice().getAicvStatus().getMode()) {
                    updateDeviceAndNotify(mDeviceInfoManager.newStateBuilder().setAICVStatus(deviceAICVStatus));
                }
            });
        });
    }

    /**
     * Only three exact pairs map to a known mode. Any other pair, for example ROOM_WATCH with
     * DISABLED, gives UNKNOWN.
     */
    private DeviceAICVMode getDeviceAICVMode(AICVExecutionMode executionMode, AICVPersonCounterMode personCounterMode) {
        if (executionMode == AICVExecutionMode.ROOM_WATCH && personCounterMode == AICVPersonCounterMode.ALWAYS_ENABLED) {
            return DeviceAICVMode.DYNAMIC;
        }
        if (executionMode == AICVExecutionMode.DISABLED && personCounterMode == AICVPersonCounterMode.DISABLED) {
            return DeviceAICVMode.DISABLED;
        }
        if (executionMode == AICVExecutionMode.MANUAL && personCounterMode == AICVPersonCounterMode.IN_CALL_ENABLED) {
            return DeviceAICVMode.AT_CALL_STARTUP;
        }
        return DeviceAICVMode.UNKNOWN;
    }

    private Optional<Pair<AICVExecutionMode, AICVPersonCounterMode>> readCurrentAICVModes() {
        // Both modes must be read without an exception, or the result is empty, so the caller
        // never maps a pair that was only partly read.
        final IAICVService service = mSource;
        if (service != null) {
            try {
                final AICVExecutionMode executionMode = service.getExecutionMode();
                final AICVPersonCounterMode personCounterMode = service.getPersonCounterMode();
                Log.i(TAG, "AICVService executionMode " + executionMode + " personCounterMode " + personCounterMode);
                return Optional.of(new Pair(executionMode, personCounterMode));
            } catch (RemoteException re) {
                Log.e(TAG, "Exception while reading AICVService modes", re);
                return Optional.empty();
            }
        } else {
            Log.e(TAG, "AICVService is null, can't read it's modes");
            return Optional.empty();
        }
    }

    @Override
    public void stop() {
        // Must run before super.stop(), which sets mSource to null. In the other order the
        // unregister call would find no service and would only log.
        unregisterAICVServiceListener();
        super.stop();
    }

    private void unregisterAICVServiceListener() {
        if (mSource != null) {
            try {
                mSource.unregisterListener(listener);
            } catch (RemoteException re) {
                Log.e(TAG, "Can't unregister AICVService listener", re);
            }
        } else {
            Log.e(TAG, "Can't unregister AICVService listener, service is null");
        }
    }

    public void setAICVServiceMode(DeviceAICVMode deviceAICVMode) {
        // The two setters run in order on the handler. If the first throws, the second is skipped
        // and the error is logged. Nothing is published here; the device state changes only when
        // the listener callbacks report the new modes and the current pair is read again.
        mHandler.post(() -> {
            if (mSource == null) {
                Log.e(TAG, "Can't set AICVService mode, service is null");
                return;
            }
            try {
                switch (deviceAICVMode) {
                    case DYNAMIC:
                        mSource.setExecutionMode(AICVExecutionMode.ROOM_WATCH);
                        mSource.setPersonCounterMode(AICVPersonCounterMode.ALWAYS_ENABLED);
                        break;
                    case DISABLED:
                        mSource.setExecutionMode(AICVExecutionMode.DISABLED);
                        mSource.setPersonCounterMode(AICVPersonCounterMode.DISABLED);
                        break;
                    case AT_CALL_STARTUP:
                        mSource.setExecutionMode(AICVExecutionMode.MANUAL);
                        mSource.setPersonCounterMode(AICVPersonCounterMode.IN_CALL_ENABLED);
                        break;
                    // UNKNOWN has no service modes to map back to, so no call is made.
                    case UNKNOWN:
                        Log.w(TAG, "Can't set  UNKNOWN AICVMode");
                        break;
                    default:
                        Log.w(TAG, "Can't handle this mode: " + deviceAICVMode);
                        break;
                }
            } catch (RemoteException re) {
                Log.e(TAG, "Setting AICVService mode failed", re);
            }
        });
    }

    /**
     * Created with the instance, so it already exists when start registers it, and the same object
     * is later passed to unregister. The mode callbacks ignore their argument and read both modes
     * again, because the device mode depends on the pair.
     */
    private final IAICVServiceListener listener = new AICVServiceListenerStub() {
        @Override
        public void onPersonCounterModeChanged(AICVPersonCounterMode mode) {
            Log.i(TAG, "Person counter mode changed " + mode);
            getAndPublishCurrentAICVMode();
        }

        @Override
        public void onPersonAverageCounterUpdated(int personCountAverage) {
            Log.i(TAG, "Average person count changed: " + personCountAverage);
            // Uses the value from the callback directly, without asking the service again.
            publishPeopleCount(personCountAverage);
        }

        @Override
        public void onExecutionModeChanged(AICVExecutionMode mode) {
            Log.i(TAG, "Execution mode changed " + mode);
            getAndPublishCurrentAICVMode();
        }
    };

    private void publishPeopleCount(int personCountAverage) {
        // Unlike the mode, the count is published on every call even when it has not changed. For
        // example, an average of 3 is stored as the property string "3".
        mHandler.post(() -> updateDeviceAndNotify(mDeviceInfoManager.newStateBuilder()
                .setProperty(DeviceProperty.ROOM_PEOPLE_COUNT, String.valueOf(personCountAverage))));
    }
}
