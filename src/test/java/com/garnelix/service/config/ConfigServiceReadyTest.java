package com.garnelix.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.garnelix.host.Host;
import com.garnelix.syncdatamodel.model.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J1 life cycle (ready flag, dump) and J2/J13: device listeners get the regional settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceReadyTest {

    @Test
    public void readyServicePushesRegionalSettingChangesToListeners() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();

        final List<Device> received = new CopyOnWriteArrayList<>();
        final IDeviceListener listener = new IDeviceListener.Stub() {
            @Override
            public void onDevice(Device device) {
                received.add(device);
            }
        };
        config.registerDeviceChangedListener(listener);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "country", "CH");
        assertTrue(Host.runUntil(() -> received.stream()
                .anyMatch(d -> "CH".equals(ConfigWorld.property(d, "regional_setting_country"))), Duration.ofSeconds(10)));
        assertEquals("CH", ConfigWorld.property(config.getLastKnownDevice(), "regional_setting_country"));

        config.unregisterDeviceChangedListener(listener);
        received.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "country", "FR");
        assertTrue(ConfigWorld.awaitDevice(config, d -> "FR".equals(ConfigWorld.property(d, "regional_setting_country"))));
        assertTrue(received.isEmpty());
    }
}
