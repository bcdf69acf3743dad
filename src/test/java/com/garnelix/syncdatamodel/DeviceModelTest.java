/*
 * Builds one fixed Device and checks two encodings of it. A Parcel round trip must give an equal
 * object, and the JSON tree from DeviceMQTTJsonAdapter must be an array whose first element
 * describes the host component. A third test checks that a Component built from a Builder is not
 * changed by later additions to that builder.
 */
package com.garnelix.syncdatamodel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.garnelix.syncdatamodel.adapter.DeviceMQTTJsonAdapter;
import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceAICVStatus;
import com.garnelix.syncdatamodel.model.device.DeviceDisplay;
import com.garnelix.syncdatamodel.model.device.DeviceType;
import com.garnelix.syncdatamodel.model.device.DeviceUpdateContext;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;
import com.garnelix.syncdatamodel.model.device.UpdateStatus;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** The Device crosses a binder intact, and the cloud (MQTT) payload carries its state. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    /**
     * Builds a new Device on each call, so the parcel test compares two separately built objects
     * through equals.
     */
    private static Device device() {
        // The properties map holds collabOsVersion "1.2.0", which the payload reports as sw.
        final Component self = new Component("02:00:00:00:00:01", "0x89a", "Room device", "1.2.3",
                Map.of("hdmiInNumber", "1", "collabOsVersion", "1.2.0"), Component.Status.IN_USE,
                UpdateStatus.UP_TO_DATE, Collections.emptyList());
        // One display at 1920 by 1080 and 60; the payload turns the width and height into the
        // string "1920 x 1080".
        return new Device(DeviceType.KONG, self, Collections.emptyMap(),
                Collections.singletonList(new DeviceDisplay(0, "HDMI 1", 1920, 1080, 60)),
                Collections.emptyList(), Collections.emptyMap(), DeviceUpdateContext.IDLE,
                new DeviceAICVStatus(DeviceAICVMode.DYNAMIC, 42L),
                new UpdateSchedule("1.2.4", 1L, "1.2.4", 2L,
                        new UpdateSchedule.TimeWindow("2030-01-01T02:00", "2030-01-01T04:00")));
    }

    @Test
    public void deviceCrossesParcelIntact() {
        final Parcel parcel = Parcel.obtain();
        device().writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads from the first byte writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        assertEquals(device(), Device.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void mqttPayloadCarriesHostState() {
        // The adapter turns the Device into a JSON array, and element 0 is the host entry read
        // below.
        final JsonObject host = new GsonBuilder().registerTypeAdapter(Device.class, new DeviceMQTTJsonAdapter())
                .create().toJsonTree(device()).getAsJsonArray().get(0).getAsJsonObject();
        // The type is written as a mixed-case name, not as the enum constant's name.
        assertEquals("Kong", host.get("type").getAsString());
        // The status is sent as the number in the enum's value field.
        assertEquals(Component.Status.IN_USE.value, host.get("status").getAsInt());
        assertEquals("1.2.0", host.get("sw").getAsString());
        assertEquals("1920 x 1080", host.getAsJsonArray("displays").get(0).getAsJsonObject().get("resolution").getAsString());
    }

    /** A built Component keeps its properties, and so its hash, when its Builder goes on adding. */
    @Test
    public void builtComponentIsNotChangedByItsBuilder() {
        final Component.Builder builder = new Component.Builder().setUid("u").addProperty("a", "1");
        final Component component = builder.build();
        final int hash = component.hashCode();

        // This addition comes after build(), so it must not reach the component.
        builder.addProperty("b", "2");

        // Only "a" may remain, which means build() did not leave the component sharing the
        // builder's map.
        assertEquals(Map.of("a", "1"), component.getProperties());
        // The hash is compared as well, so a hash cached or computed from the builder's later
        // state would fail.
        assertEquals(hash, component.hashCode());
    }
}
