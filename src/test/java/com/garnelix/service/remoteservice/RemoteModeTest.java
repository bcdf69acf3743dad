package com.garnelix.service.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.SystemProperties;

import com.garnelix.host.Host;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.remote.RemoteMode;
import com.garnelix.service.modeservice.ModeServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote-mode arbitration: a binding of higher priority (teams > ui > ptz) replaces a lower one and
 * a lower one is declined; unbinding returns to ptz; in DEVICE mode the remote is ptz whatever is
 * bound, and listeners are told so. The mode is published in logi.remote.remote-mode for the input
 * interceptor.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteModeTest {

    @Test
    public void higherPriorityBindingWinsAndDeviceModeForcesPtz() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final RemoteServiceManager remote = new RemoteServiceManager();
        assertTrue(remote.bind());
        final Binder ui = new Binder();
        final Binder teams = new Binder();

        assertEquals(RemoteMode.ui, remote.bindMode(RemoteMode.ui, ui));
        assertEquals("ui", SystemProperties.get("logi.remote.remote-mode"));
        assertEquals(RemoteMode.ui, remote.bindMode(RemoteMode.ptz, new Binder()));
        assertEquals(RemoteMode.teams, remote.bindMode(RemoteMode.teams, teams));
        assertEquals(RemoteMode.teams, remote.getRemoteMode());

        // Only the client that holds the binding can release it.
        remote.unbindMode(ui);
        assertEquals(RemoteMode.teams, remote.getRemoteMode());
        remote.unbindMode(teams);
        assertEquals(RemoteMode.ptz, remote.getRemoteMode());

        remote.bindMode(RemoteMode.ui, ui);
        final List<RemoteMode> told = new CopyOnWriteArrayList<>();
        remote.registerListener(new RemoteListenerStub() {
            @Override
            public void onModeChanged(RemoteMode remoteMode) {
                told.add(remoteMode);
            }
        });
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());
        mode.setForceDeviceMode(DeviceMode.DEVICE, false);
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.DEVICE, Duration.ofSeconds(2)));
        assertEquals(RemoteMode.ptz, remote.getRemoteMode());
        assertTrue(Host.runUntil(() -> "ptz".equals(SystemProperties.get("logi.remote.remote-mode")), Duration.ofSeconds(2)));
        assertTrue(told.toString(), Host.runUntil(() -> told.contains(RemoteMode.ptz), Duration.ofSeconds(2)));
    }
}
