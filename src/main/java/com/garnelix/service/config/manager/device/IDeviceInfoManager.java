package com.garnelix.service.config.manager.device;

import androidx.annotation.NonNull;

import com.garnelix.syncdatamodel.model.device.Device;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Device Info Manager interface
 */
public interface IDeviceInfoManager {

    /**
     * Get a current instance of device object
     *
     * @return non null instance of device.
     */
    @NonNull
    Device getDevice();

    /**
     *  Changes a device configuration based on state builder.
     * @param builder state builder
     */
    void updateDevice(@NonNull final DeviceInfoManager.StateBuilder builder);

    /**
     * Applies build configuration on state builder and returns new instance
     * of Device.
     *
     * @param builder state builder
     * @return new instance of Device
     */
    @NonNull
    Device updateAndGetDevice(@NonNull final DeviceInfoManager.StateBuilder builder);

    /**
     * Returns a builder that can be used to update the device.
     */
    @NonNull
    DeviceInfoManager.StateBuilder newStateBuilder();

    /**
     * For debug purpose only. This must ALWAYS return latest device updates
     *
     * @param fd     The raw file descriptor that the dump is being sent to.
     * @param fout   The writer to which the state is dumped.
     * @param args   additional arguments to the dump request.
     */
    void dump(FileDescriptor fd, @NonNull PrintWriter fout, String[] args);
}
