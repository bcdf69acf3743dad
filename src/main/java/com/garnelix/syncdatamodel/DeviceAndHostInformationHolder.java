package com.garnelix.syncdatamodel;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;
import com.garnelix.syncdatamodel.model.device.DeviceType;
import com.garnelix.syncdatamodel.model.host.HostInformation;

import java.util.Map;
import java.util.Observable;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Provides an ability to obtain Host information from a {@link Device} information.
 * This class can be used on any thread.
 *
 * @see Device
 * @see HostInformation
 */
@ThreadSafe
public class DeviceAndHostInformationHolder extends Observable {
    public static final String TAG = "Logi_SdmDHIH";
    @Nullable
    private static final String UNKNOWN_VALUE = null;
    @NonNull
    private final static DeviceAndHostInformationHolder INSTANCE = new DeviceAndHostInformationHolder();
    /**
     * Volatile so a device set on one thread is visible to readers on any other without locking.
     */
    @Nullable
    private volatile Device mDevice;

    private DeviceAndHostInformationHolder() {
    }

    @Deprecated
    @NonNull
    public static DeviceAndHostInformationHolder getInstance()
    {
        return INSTANCE;
    }

    /**
     * Call this method to provide Device information before calling {@link #getCurrentHostInformation()} method
     *
     * @param device the {@link Device} from which the information about Host can be added.
     * @see #getCurrentHostInformation()
     */
    @Deprecated
    @AnyThread
    public void setLastKnownDevice(@Nullable Device device) {
        mDevice = device;
        // java.util.Observable only notifies after setChanged(); without it observers are skipped.
        // Observers receive the new device, which may be null.
        setChanged();
        notifyObservers(device);
    }

    /*
        Use with caution as device can be changed at any time from any thread.
     */
    @Deprecated
    @Nullable
    public Device getDevice() {
        return mDevice;
    }

    /**
     * @return {@link HostInformation} instance with the latest host information or throws runtime exception if the information wasn't provided before.
     * @throws IllegalStateException if the information about Device is not set
     * @see #setLastKnownDevice(Device)
     */
    @NonNull
    @AnyThread
    public HostInformation getCurrentHostInformation() throws IllegalStateException {
        // Read the volatile field once so a concurrent setLastKnownDevice cannot replace or clear
        // it between the null check and the conversion.
        Device device = mDevice;
        if (null == device) {
            throw new IllegalStateException("No device information. Is provided?");
        }
        return convertDeviceToHostInformationModel(device);
    }

    @NonNull
    public static HostInformation convertDeviceToHostInformationModel(@NonNull Device device) {
        Component descriptor = device.getSelfDescriptor();
        DeviceType deviceType = device.getType();
        String device_uid = descriptor.getUid();
        String deviceName = descriptor.getName();
        String firmwareVersion = descriptor.getFirmwareVersion();
        Map<String, String> properties = descriptor.getProperties();
        // Every property is looked up before the check below, so each missing one is logged before
        // the exception is thrown.
        String ramM = getParamFromProperties(properties, DeviceProperty.RAM_MEMORY);
        String osType = getParamFromProperties(properties, DeviceProperty.OS);
        String processorType = getParamFromProperties(properties, DeviceProperty.PROCESSOR);
        String osVersion = getParamFromProperties(properties, DeviceProperty.OS_VERSION);
        String ipAddress = getParamFromProperties(properties, DeviceProperty.IP_ADDRESS);
        String model = getParamFromProperties(properties, DeviceProperty.MODEL);
        String make = getParamFromProperties(properties, DeviceProperty.MAKE);


        // Only these five properties are required; make and model may be null and are passed
        // through as is.
        if (null == processorType || null == ramM || null == osType || null == osVersion || null == ipAddress ) {
            throw new IllegalStateException("Required fields are null. Check host information");
        }
        // A new HostInformation is built on each call; the last three fields are always null here.
        return new HostInformation(device_uid, deviceType.getApiValue(), deviceName, make, model, processorType, ramM, osType, osVersion, ipAddress,
                firmwareVersion, UNKNOWN_VALUE, UNKNOWN_VALUE, UNKNOWN_VALUE);
    }

    @Nullable
    private static String getParamFromProperties(@NonNull Map<String, String> properties, @NonNull DeviceProperty paramName) {
        // Keyed by the property's value string; an absent key and a key mapped to null both return
        // null.
        String param = properties.get(paramName.value);
        if (null == param) {
            Log.e(TAG, "Required param " + paramName + " is  NULL");
        }
        return param;
    }
}
