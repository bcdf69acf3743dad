/*
 * Drives the configuration service through its client and through Settings.Secure. It checks that
 * registered device listeners receive regional-setting changes and stop receiving them once
 * unregistered. It checks that the managers' shared handler thread orders updates, and that manual
 * Ethernet and proxy settings written before boot appear in the reported networks. Finally it
 * stops the service through SystemServiceManager and checks that mic-pod events then reach only
 * the audio service's own listener. Every test except the one on Ethernet settings boots first,
 * because the program reads its settings at start.
 */
package com.garnelix.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;

import com.garnelix.host.Host;
import com.garnelix.service.audioservice.AudioServiceListenerStub;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.systemservice.SystemServiceManager;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetwork;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkProxyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import vendor.fih.hardware.logitech_hid.V1_0.LogitechHidDevice;

/**
 * Life cycle (ready flag, dump, stop), and device listeners get the regional settings,
 * the device reports the manual Ethernet settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceReadyTest {

    @Test
    public void readyServicePushesRegionalSettingChangesToListeners() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();

        // The list is a CopyOnWriteArrayList because onDevice is called on a binder thread while
        // the test polls the list.
        final List<Device> received = new CopyOnWriteArrayList<>();
        final IDeviceListener listener = new IDeviceListener.Stub() {
            @Override
            public void onDevice(Device device) {
                received.add(device);
            }
        };
        config.registerDeviceChangedListener(listener);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "country", "CH");
        // The test waits on what the listener received, not on the last known device, so only a
        // pushed update can pass.
        assertTrue(Host.runUntil(() -> received.stream()
                .anyMatch(d -> "CH".equals(ConfigWorld.property(d, "regional_setting_country"))), Duration.ofSeconds(10)));
        assertEquals("CH", ConfigWorld.property(config.getLastKnownDevice(), "regional_setting_country"));

        config.unregisterDeviceChangedListener(listener);
        received.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "country", "FR");
        // The test waits until FR reaches the device before checking the list, so an empty list
        // means the removed listener was skipped and not merely late.
        assertTrue(ConfigWorld.awaitDevice(config, d -> "FR".equals(ConfigWorld.property(d, "regional_setting_country"))));
        assertTrue(received.isEmpty());
    }

    /**
     * The regional settings manager works on the managers' shared thread, one state
     * update after another, so it waits for that thread and keeps the HDMI counts.
     */
    @Test
    public void regionalSettingsWaitForTheManagersThreadAndKeepTheHdmiCounts() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();
        final CountDownLatch busy = new CountDownLatch(1);
        // The thread is found among all live threads by its name. A task posted to it holds the
        // thread until the latch opens. If no thread matches, nothing is held and the assertFalse
        // below fails.
        Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof HandlerThread && "ConfigServiceManagersThread".equals(t.getName()))
                .forEach(t -> new Handler(((HandlerThread) t).getLooper()).post(() -> {
                    try {
                        busy.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }));

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "country", "DE");
        // Over a 2 s window, DE must not reach the device while the managers' thread is held.
        assertFalse(ConfigWorld.awaitDevice(config, d -> "DE".equals(ConfigWorld.property(d, "regional_setting_country")),
                Duration.ofSeconds(2)));

        busy.countDown();
        assertTrue(ConfigWorld.awaitDevice(config, d -> "DE".equals(ConfigWorld.property(d, "regional_setting_country"))));
        // After the regional update the HDMI counts are still "0", so writing one state did not
        // wipe the other properties.
        assertEquals("0", ConfigWorld.property(config.getLastKnownDevice(), "hdmiInNumber"));
        assertEquals("0", ConfigWorld.property(config.getLastKnownDevice(), "hdmiOutNumber"));
    }

    /** The manual DNS is reported as DNS (not as gateway), and a manual proxy as MANUAL. */
    @Test
    public void manualEthernetSettingsAreReportedAsSet() throws Exception {
        final ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // All Ethernet and proxy settings are written before boot so that the service reads them
        // when it starts.
        Settings.Secure.putString(settings, "ethernet_manual_configure", "true");
        Settings.Secure.putString(settings, "ethernet_manual_configure_IP", "192.168.77.20");
        Settings.Secure.putString(settings, "ethernet_manual_configure_mask", "255.255.255.0");
        Settings.Secure.putString(settings, "ethernet_manual_configure_DNS", "9.9.9.9");
        Settings.Secure.putString(settings, "is_proxy_configured", "true");
        Settings.Secure.putString(settings, "proxy_server_address", "proxy.lab.example");
        Settings.Secure.putString(settings, "proxy_port", "3128");
        final ConfigServiceManager config = ConfigWorld.boot();

        assertTrue(ConfigWorld.awaitDevice(config, d -> ethernet(d) != null));
        final DeviceNetwork ethernet = ethernet(config.getLastKnownDevice());
        assertEquals("9.9.9.9", ethernet.getDeviceNetworkIpV4Info().getDns1());
        // A null gateway shows that the manual DNS did not end up in the gateway field.
        assertNull(ethernet.getDeviceNetworkIpV4Info().getGateway());
        assertEquals(DeviceNetworkProxyType.MANUAL, ethernet.getDeviceNetworkProxy().getType());
    }

    /** Once the config service stops, its mic pod listener is off the audio service. */
    @Test
    public void stoppedServiceNoLongerHearsMicPods() throws Exception {
        ConfigWorld.boot();
        final IConfigurationService service = IConfigurationService.Stub.asInterface(
                ServiceManager.getService(IConfigurationService.class.getName()));
        final SystemServiceManager system = new SystemServiceManager();
        // With && the stop is tried only if the bind succeeded.
        assertTrue(system.bind() && system.stop(SystemServiceType.CONFIG));
        // Stopped once its managers are (the ready flag is cleared after them).
        assertTrue(Host.runUntil(() -> {
            try {
                return !service.isReady();
            } catch (RemoteException e) {
                return false;
            }
        }, Duration.ofSeconds(5)));
        final AudioServiceManager audio = new AudioServiceManager();
        assertTrue(audio.bind());
        final AtomicBoolean plugged = new AtomicBoolean();
        audio.registerListener(new AudioServiceListenerStub() {
            @Override
            public void onMicpodConnectionChanged(boolean connected) {
                plugged.set(true);
            }
        });

        // Plugging a mic pod through the HID device raises the event that both services could
        // react to.
        LogitechHidDevice.get().plugMicpod(true);

        // The audio service itself still delivers the event to its own listener.
        assertTrue(Host.runUntil(plugged::get, Duration.ofSeconds(5)));
        // For a full second the log line of a config-side listener never appears, because that
        // listener was removed when the service stopped.
        assertFalse(Host.runUntil(() -> Host.logged("AudioService is null can't collect Micpod info"), Duration.ofSeconds(1)));
    }

    /** The Ethernet network the device reports with the manual address, or null. */
    private static DeviceNetwork ethernet(Device device) {
        // The network is matched on the manual address, so any other Ethernet entry does not
        // count. The result is null if none matches.
        return device.getNetworks().stream().filter(n -> n.getType() == DeviceNetwork.DeviceNetworkType.ETHERNET
                && "192.168.77.20".equals(n.getDeviceNetworkIpV4Info().getAddress())).findFirst().orElse(null);
    }
}
