package com.garnelix.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnelix.service.config.manager.update.ScheduleUpdateResult;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/** J3 firmware update control: a schedule is accepted by the update service and published, and cleared. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateScheduleTest {

    @Test
    public void scheduleIsPublishedAndCleared() throws Exception {
        final ConfigServiceManager config = ConfigWorld.boot();
        final LocalDateTime from = LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.SECONDS);
        final UpdateSchedule schedule = new UpdateSchedule("1.2.3", 0, "1.2.3", 0,
                new UpdateSchedule.TimeWindow(from.toString(), from.plusHours(2).toString()));

        assertEquals(ScheduleUpdateResult.OK, config.scheduleUpdate(schedule));
        assertTrue(ConfigWorld.awaitDevice(config, d -> schedule.equals(d.getUpdateSchedule())));

        assertTrue(config.clearUpdateSchedule());
        assertTrue(ConfigWorld.awaitDevice(config, d -> d.getUpdateSchedule() == null));
    }
}
