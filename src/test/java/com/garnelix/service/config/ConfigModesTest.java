/*
 * Boots the program and sends three mode requests through the configuration client. Each request
 * is followed by waiting until the last known device reflects it: the forced mode as a property,
 * the remote mode as a property while a binder token holds it, and the RightSight mode in the AICV
 * status.
 */
package com.garnelix.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceMode;
import com.garnelix.syncdatamodel.model.device.DeviceRemoteMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Forced device mode, remote-mode binding and RightSight mode: each request reaches its
 * service, and the service's answer comes back mirrored in the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigModesTest {

    @Test
    public void modeRequestsAreAppliedAndMirrored() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();

        config.setForceDeviceMode(DeviceMode.HOST);
        assertTrue(ConfigWorld.awaitDevice(config, d -> "HOST".equals(ConfigWorld.property(d, "deviceForceMode"))));

        // The new Binder is the token that identifies this binding, and unbindMode must be given
        // the same object.
        final Binder teams = new Binder();
        // bindMode answers with the remote mode that is now in effect.
        assertEquals(DeviceRemoteMode.TEAMS, config.bindMode(DeviceRemoteMode.TEAMS, teams));
        assertTrue(ConfigWorld.awaitDevice(config, d -> "teams".equals(ConfigWorld.property(d, "remote_mode"))));
        config.unbindMode(teams);
        // Only the absence of "teams" is checked, since the mode after unbinding is not fixed by
        // this test.
        assertTrue(ConfigWorld.awaitDevice(config, d -> !"teams".equals(ConfigWorld.property(d, "remote_mode"))));

        config.setAICVMode(DeviceAICVMode.DISABLED);
        assertTrue(ConfigWorld.awaitDevice(config, d -> d.getAicvStatus().getMode() == DeviceAICVMode.DISABLED));
        // A second change shows that the device follows each update rather than keeping a first
        // value.
        config.setAICVMode(DeviceAICVMode.AT_CALL_STARTUP);
        assertTrue(ConfigWorld.awaitDevice(config, d -> d.getAicvStatus().getMode() == DeviceAICVMode.AT_CALL_STARTUP));
    }
}
