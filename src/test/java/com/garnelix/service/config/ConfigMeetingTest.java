/*
 * Boots the program, puts the platform service into a video call and checks the configuration
 * client's control answers while the call lasts. Wi-Fi is switched on first through WifiManager so
 * that the result of each request can be read back there. An unforced reboot or Wi-Fi change is
 * answered BLOCKED_BY_MEETING and changes nothing, while a forced one succeeds. After the call
 * ends and the device shows it as idle, an unforced request succeeds again.
 */
package com.garnelix.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;

import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.DeviceControlResponse;

import logitech.hardware.app.ILogitechPlatformService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Meeting state (host mode) and control calls: a meeting blocks unforced reboot and Wi-Fi
 * changes, a forced call goes through, and the end of the meeting lifts the block.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigMeetingTest {

    @Test
    public void meetingBlocksUnforcedControlCalls() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();
        // The platform service is looked up by its registered name and used as a binder client.
        final ILogitechPlatformService platform = ILogitechPlatformService.Stub.asInterface(
                ServiceManager.getService("logitechplatformservice"));
        final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled, so a disable that was blocked can be seen as Wi-Fi still being on.
        wifi.setWifiEnabled(true);

        platform.setCollaborationState(2); // in a video call
        // The controls are tried only after the device shows IN_USE, since the block follows the
        // state the service has taken in.
        assertTrue(ConfigWorld.awaitDevice(config, d -> d.getSelfDescriptor().getStatus() == Component.Status.IN_USE));
        assertEquals(DeviceControlResponse.BLOCKED_BY_MEETING, config.rebootDevice(false));
        assertEquals(DeviceControlResponse.BLOCKED_BY_MEETING, config.disableWiFi(false));
        assertTrue(wifi.isWifiEnabled());
        // With the force flag set, the same disable goes through despite the meeting.
        assertEquals(DeviceControlResponse.SUCCESS, config.disableWiFi(true));
        assertFalse(wifi.isWifiEnabled());

        platform.setCollaborationState(0);
        // The test waits for IDLE_AVAILABLE before trying an unforced call, so that the call does
        // not race the end of the meeting.
        assertTrue(ConfigWorld.awaitDevice(config, d -> d.getSelfDescriptor().getStatus() == Component.Status.IDLE_AVAILABLE));
        assertEquals(DeviceControlResponse.SUCCESS, config.enableWiFi(false));
        assertTrue(wifi.isWifiEnabled());
    }
}
