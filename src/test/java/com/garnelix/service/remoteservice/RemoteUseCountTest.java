package com.garnelix.service.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.garnelix.host.Host;
import com.garnelix.service.configuration.ServiceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Remote key presses are counted per day and per week; when a new day (week) starts the
 * finished period's count is reported and the count restarts at 1, so each period reports its own
 * count.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteUseCountTest {

    private final ServiceConfiguration mCfg = RemoteServiceManager.getServiceConfiguration();

    @Test
    public void eachDayAndWeekReportsItsOwnCount() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        press(3);

        startNewDayAndWeek();
        press(1);
        assertTrue(reported("\"usedPerDay\":3") && reported("\"usedPerWeek\":3"));
        assertEquals(1, mCfg.getCounter("used.per.day"));
        assertEquals(1, mCfg.getCounter("used.per.week"));

        startNewDayAndWeek();
        press(1);
        assertTrue(reported("\"usedPerDay\":1") && reported("\"usedPerWeek\":1"));
    }

    /** The stored period dates become yesterday and last week, as when the day and week roll over. */
    private void startNewDayAndWeek() {
        final LocalDate today = LocalDate.now();
        mCfg.setPropertyDate("remote.date", date(today.minusDays(1)));
        mCfg.setPropertyDate("remote.week.date", date(today.minusWeeks(1)));
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A key the remote sends through the interceptor's broadcast, pressed and released. */
    private static void press(int times) {
        for (int i = 0; i < times; i++) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                final long now = SystemClock.uptimeMillis();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garnelix.intent.action.REMOTE_BUTTON")
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, KeyEvent.KEYCODE_DPAD_CENTER, 0)));
                Host.runUntil(() -> false, Duration.ofMillis(40));
            }
        }
    }

    /** The analytics collector got a message with this text. */
    private static boolean reported(String text) {
        return Host.runUntil(() -> Host.logged("RemoteUsedPer") && Host.logged(text), Duration.ofSeconds(3));
    }
}
