package com.garnelix.service.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.garnelix.host.Host;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Remote keys: the stored preset is clamped to the camera's range and a short press of the preset
 * key moves the camera there; a short press of mute toggles the microphone in HOST mode.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

    private static final int SCAN_MUTE = 83;
    private static final int SCAN_PRESET = 96;

    @Test
    public void presetIsClampedAndAppliedAndMuteToggles() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final RemoteServiceManager remote = new RemoteServiceManager();
        final PtzfServiceManager ptzf = new PtzfServiceManager();
        final AudioServiceManager audio = new AudioServiceManager();
        assertTrue(remote.bind() && ptzf.bind() && audio.bind());
        final PtzfRange pan = ptzf.getRange(PtzfType.Pan);

        remote.setPresetPosition(new PtzData.Builder().setPan(pan.getMax() + 1000).setTilt(0).setZoom(100).build());
        assertEquals(pan.getMax(), remote.getPresetPosition().getPan());
        tap(SCAN_PRESET);
        assertTrue(Host.runUntil(() -> ptzf.getAbsolute(PtzfType.Pan) == pan.getMax(), Duration.ofSeconds(3)));

        // In HOST mode the audio service mutes through Android's audio policy, which the board follows.
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind() && Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.HOST, Duration.ofSeconds(5)));
        final AudioManager android = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertEquals(0, audio.getMicMute().getResult());
        tap(SCAN_MUTE);
        assertTrue(Host.runUntil(android::isMicrophoneMute, Duration.ofSeconds(3)));
    }

    /** A short press of a remote key, as the interceptor broadcasts it. */
    private static void tap(int scanCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            final long now = SystemClock.uptimeMillis();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garnelix.intent.action.REMOTE_BUTTON")
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, scanCode)));
            Host.runUntil(() -> false, Duration.ofMillis(40));
        }
    }
}
