/*
 * Checks firmware update control in two ways. Through the booted configuration client, a schedule
 * is accepted, appears in the device, and is cleared. A directly built
 * InternalFirmwareUpdateManager that has never been started answers every request with a failed
 * result in its future.
 */
package com.garnelix.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.update.InternalFirmwareUpdateManager;
import com.garnelix.service.config.manager.update.ScheduleUpdateResult;
import com.garnelix.service.config.manager.update.UpdateResult;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

/** Firmware update control: a schedule is accepted by the update service and published, and cleared. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateScheduleTest {

    @Test
    public void scheduleIsPublishedAndCleared() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();
        // The window starts tomorrow, at whole seconds, so toString gives window strings without
        // fractional seconds.
        final LocalDateTime from = LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.SECONDS);
        final UpdateSchedule schedule = new UpdateSchedule("1.2.3", 0, "1.2.3", 0,
                new UpdateSchedule.TimeWindow(from.toString(), from.plusHours(2).toString()));

        assertEquals(ScheduleUpdateResult.OK, config.scheduleUpdate(schedule));
        // The device must carry a schedule equal to the one sent, not just any schedule.
        assertTrue(ConfigWorld.awaitDevice(config, d -> schedule.equals(d.getUpdateSchedule())));

        assertTrue(config.clearUpdateSchedule());
        assertTrue(ConfigWorld.awaitDevice(config, d -> d.getUpdateSchedule() == null));
    }

    /** Not yet started with the update service, the manager answers each request as failed. */
    @Test
    public void withoutTheUpdateServiceRequestsAreAnsweredAsFailed() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The manager gets its own handler thread, which the test stops at the end with
        // quitSafely.
        final HandlerThread thread = new HandlerThread("update-manager");
        thread.start();
        // The manager is built but never started, so it has no update service to pass requests to.
        final InternalFirmwareUpdateManager manager = new InternalFirmwareUpdateManager(app,
                new Handler(thread.getLooper()), DeviceInfoManager.getInstance(app),
                new IDeviceListener.Stub() {
                    @Override
                    public void onDevice(Device device) {
                    }
                });

        // Each future is read with a 5 s limit. The Integer result is cast to int so that the
        // primitive assertEquals overload compares it with the constant.
        assertEquals(ScheduleUpdateResult.FAILED, (int) manager.scheduleUpdate(null).get(5, TimeUnit.SECONDS));
        assertEquals(UpdateResult.Failed, (int) manager.updateTo("1.2.3", false, false).get(5, TimeUnit.SECONDS));
        assertFalse(manager.setPeriodicCheckPeriod(60).get(5, TimeUnit.SECONDS));
        thread.quitSafely();
    }
}
