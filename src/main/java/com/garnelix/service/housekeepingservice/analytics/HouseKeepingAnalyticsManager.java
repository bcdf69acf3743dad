/*
 * Turns housekeeping events (TAP connection, power state, wake-up reason, connected USB devices)
 * into analytics events sent through the supplied AnalyticsManager, one event per call. Each
 * report builds an AnalyticsEvent from a HouseKeepingEventType and HouseKeepingEventParam keys.
 * PIR changes are not sent one by one. onTapPirChanged keeps a per-day counter and the day it
 * belongs to in the shared service configuration, and sends the count once a later day is seen.
 */
package com.garnelix.service.housekeepingservice.analytics;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.models.housekeeping.PowerState;
import com.garnelix.service.models.housekeeping.SystemWakeUpReason;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HouseKeepingAnalyticsManager {

    /**
     * Epoch-day of the day currently being counted; read back as -1 until the first PIR change
     * stores it.
     */
    private static final String SERVICE_CONFIGURATION_DATE_KEY = "saved.date";
    /**
     * Name of the configuration counter holding the PIR changes seen on the saved day.
     */
    private static final String SERVICE_CONFIGURATION_COUNTER = "used.per.day";

    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    @NonNull
    private final ServiceConfiguration mServiceConfiguration;

    /**
     * The configuration comes from HouseKeepingServiceManager, so the PIR date and counter live in
     * that shared store and not in this object.
     */
    public HouseKeepingAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mServiceConfiguration = HouseKeepingServiceManager.getServiceConfiguration();
        mAnalyticsManager = analyticsManager;
    }

    /**
     * serialNumber may be null and is passed as-is. It goes into the same single event as the
     * connection flag.
     */
    public void onTapConnectionChanged(@Nullable String serialNumber, boolean isTapConnected) {
        mAnalyticsManager
                .sendMessage(
                        new AnalyticsEvent.Builder(HouseKeepingEventType.TAP_CONNECTION_CHANGED)
                                .addParam(HouseKeepingEventParam.IS_TAP_CONNECTED, isTapConnected)
                                .addParam(HouseKeepingEventParam.TAP_SERIAL_NUMBER, serialNumber)
                                .build()
                );
    }

    public void onPowerStateChanged(@NonNull PowerState powerState) {
        mAnalyticsManager
                .sendMessage(
                        new AnalyticsEvent.Builder(HouseKeepingEventType.POWER_STATE_CHANGED)
                                .addParam(HouseKeepingEventParam.POWER_STATE, powerState.name())
                                .build()
                );
    }

    /**
     * A null reason throws NullPointerException at name() before anything is sent.
     */
    public void onWakeUpTriggered(SystemWakeUpReason systemWakeUpReason) {
        mAnalyticsManager
                .sendMessage(
                        new AnalyticsEvent.Builder(HouseKeepingEventType.WAKE_UP_TRIGGERED)
                                .addParam(HouseKeepingEventParam.WAKE_UP_REASON, systemWakeUpReason.name())
                                .build()
                );
    }

    /**
     * Each device becomes a string built from its numeric IDs; vendor 1133 and product 2050 give
     * "VID=1133, PID=2050". An empty collection still sends the event, with an empty list.
     */
    public void onUsbDevicesConnected(@NonNull Collection<UsbDevice> usbDevices) {
        List<String> usbDevicesInfo = new ArrayList<>();

        for (UsbDevice usbDevice : usbDevices) {
            String usbDeviceInfo = "VID=" + usbDevice.getVendorId() + ", PID=" + usbDevice.getProductId();
            usbDevicesInfo.add(usbDeviceInfo);
        }

        mAnalyticsManager
                .sendMessage(
                        new AnalyticsEvent.Builder(HouseKeepingEventType.USB_DEVICES_CONNECTED)
                                .addParam(HouseKeepingEventParam.DEVICES, usbDevicesInfo)
                                .build()
                );
    }

    /**
     * Counts PIR changes per calendar day and reports the previous day's total on the first change
     * of a new day. Example: with saved day 19000 and counter 5, a call on day 19001 sends 5,
     * saves 19001, resets the counter, then increments it to 1. On the very first call there is no
     * saved day, so the day is stored and the counter goes to 1 without sending.
     */
    public void onTapPirChanged() {
        LocalDate localDate = LocalDate.now();
        long preDate = mServiceConfiguration.getPropertyLong(SERVICE_CONFIGURATION_DATE_KEY, -1);

        if (preDate < 0) {
            mServiceConfiguration.setPropertyLong(SERVICE_CONFIGURATION_DATE_KEY, localDate.toEpochDay());
        } else {
            LocalDate lastSavedDate = LocalDate.ofEpochDay(preDate);

            // If the current date is the same as or earlier than the saved one, reporting is
            // skipped and the counter is only incremented.
            if (localDate.isAfter(lastSavedDate)) {
                // send the previous day's counter to analytics
                mAnalyticsManager
                        .sendMessage(
                                new AnalyticsEvent.Builder(HouseKeepingEventType.TAP_PIR_CHANGED_PER_DAY)
                                        .addParam(HouseKeepingEventParam.CHANGED_PER_DAY, mServiceConfiguration.getCounter(SERVICE_CONFIGURATION_COUNTER))
                                        .build()
                        );

                // save current date to storage
                mServiceConfiguration.setPropertyLong(SERVICE_CONFIGURATION_DATE_KEY, localDate.toEpochDay());

                // reset the daily counter
                mServiceConfiguration.resetCounter(SERVICE_CONFIGURATION_COUNTER);
            }
        }

        // Runs on every path, so the triggering change counts toward the current day, after any
        // reset.
        mServiceConfiguration.incrementCounter(SERVICE_CONFIGURATION_COUNTER);
    }
}
