/*
 * Boots the program through ConfigWorld and drives one hardware area after another, each time
 * waiting until the last known device shows the effect. HDMI cables are plugged both in the HDMI
 * device object and by emulation broadcasts, and then one input, one output and a display must
 * appear. Volume and mute keys are sent pressed and released. Bluetooth is switched on and off,
 * and each change is followed by an adapter state broadcast that the reported flag must then
 * match.
 */
package com.garnelix.service.config;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;

/**
 * HDMI counts and displays, audio keys and Bluetooth: plugged
 * cables are counted, key events reach the audio service, and Bluetooth follows
 * the adapter's state broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigHardwareTest {

    @Test
    public void hdmiAudioKeysAndBluetoothAreServed() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();
        // Cables plugged: the hardware state, and the kernel's notice (HDMIService's emulation intents).
        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.IN, true);
        // The output cable uses the same port as the input, so the device should report one of
        // each.
        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        // Only after these broadcasts are sent can the counts in the device be expected to change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garnelix.emulate.HDMI_IN").putExtra("plugged", true));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garnelix.emulate.HDMI1_OUT").putExtra("plugged", true));

        // Both counts are string properties of the self descriptor. The display list must also be
        // non-empty.
        assertTrue(ConfigWorld.awaitDevice(config, d -> "1".equals(ConfigWorld.property(d, "hdmiInNumber"))
                && "1".equals(ConfigWorld.property(d, "hdmiOutNumber")) && !d.getDisplays().isEmpty()));

        // Each key is sent with true and then false. With && a failing first call skips the
        // second.
        assertTrue(config.audioVolumeUp(true) && config.audioVolumeUp(false));
        assertTrue(config.audioMute(true) && config.audioMute(false));

        assertTrue(config.enableBluetooth());
        // The flag is awaited only after the STATE_ON broadcast, because the device mirrors the
        // adapter's state rather than the request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(ConfigWorld.awaitDevice(config, d -> "true".equals(ConfigWorld.property(d, "bluetoothEnabled"))));
        assertTrue(config.disableBluetooth());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(ConfigWorld.awaitDevice(config, d -> "false".equals(ConfigWorld.property(d, "bluetoothEnabled"))));
    }
}
