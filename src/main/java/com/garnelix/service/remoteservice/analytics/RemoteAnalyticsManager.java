/*
 * Turns remote-control activity into analytics events sent through the injected AnalyticsManager.
 * The home, preset, connect and disconnect callbacks each send one event at once.
 * onRemoteKeyPressed instead keeps a per-day and a per-week press counter in ServiceConfiguration,
 * and stores the start date of the current period under "remote.date" and "remote.week.date". When
 * a press falls in a later day or week than the stored one, the count built up so far is sent as a
 * usage event and counting restarts. A period's total is therefore reported only on the first
 * press after that period ends, however long that takes.
 */
package com.garnelix.service.remoteservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class RemoteAnalyticsManager {

    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    /**
     * Read once from RemoteServiceManager when the object is built; it holds the stored period
     * dates and both press counters, which persist between calls.
     */
    @NonNull
    private final ServiceConfiguration mServiceConfiguration
            = RemoteServiceManager.getServiceConfiguration();

    public RemoteAnalyticsManager(@NonNull AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    public void onHomeButtonPressed(@NonNull String type) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(RemoteEventType.REMOTE_HOME_BUTTON_PRESSED)
                .addParam(RemoteEventParam.HOME_BUTTON_PRESSED, type)
                .build());
    }

    public void onPresetButtonPressed(@NonNull String type) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(RemoteEventType.REMOTE_PRESET_BUTTON_PRESSED)
                .addParam(RemoteEventParam.PRESET_BUTTON_PRESSED, type)
                .build());
    }

    public void onRemoteConnected(String deviceName) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(RemoteEventType.REMOTE_CONNECTED)
                .addParam(RemoteEventParam.DEVICE_NAME, deviceName)
                .build());
    }

    public void onRemoteDisconnected() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(RemoteEventType.REMOTE_DISCONNECTED)
                .build());
    }

    /**
     * Day and week counting share no state, so this order only decides which usage event goes out
     * first when both periods roll over on the same press.
     */
    public void onRemoteKeyPressed() {
        dayCount();
        weekCount();
    }

    private void dayCount() {
        LocalDate today = LocalDate.now();
        // Midnight of today in the device time zone is stored, so later comparisons depend only on
        // the calendar date and not on the time of the press.
        Date date = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());

        Date propDate = mServiceConfiguration.getPropertyDate("remote.date");
        // The first press ever only records today and counts itself; nothing is sent because there
        // is no finished period yet.
        if (propDate == null) {
            mServiceConfiguration.setPropertyDate("remote.date", date);
            mServiceConfiguration.incrementCounter("used.per.day");
        } else {
            LocalDate localDate = Instant.ofEpochMilli(propDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            long noOfDays = daysCalculation(localDate, today);
            // Example: stored Monday and a press on Wednesday gives 2, so Monday's total is sent
            // and the counter restarts with this press counted. A stored date later than today
            // gives a negative value and only increments.
            if (noOfDays >= 1) {
                sendMessageForDay(mServiceConfiguration.getCounter("used.per.day"));
                mServiceConfiguration.setPropertyDate("remote.date", date);
                mServiceConfiguration.resetCounter("used.per.day");
                mServiceConfiguration.incrementCounter("used.per.day");
            } else {
                mServiceConfiguration.incrementCounter("used.per.day");
            }
        }
    }

    private void weekCount() {
        LocalDate today = LocalDate.now();
        Date date = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date weekDate = mServiceConfiguration.getPropertyDate("remote.week.date");
        if (weekDate == null) {
            mServiceConfiguration.setPropertyDate("remote.week.date", date);
            mServiceConfiguration.incrementCounter("used.per.week");
        } else {
            LocalDate localDate = Instant.ofEpochMilli(weekDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            long noOfWeeks = weekCalculation(localDate, today);
            weekUpdate(noOfWeeks, date);
        }
    }

    private long daysCalculation(LocalDate start, LocalDate end) {
        return ChronoUnit.DAYS.between(start, end);
    }

    // Both dates are aligned to the start of their week (Sunday) before counting
    private long weekCalculation(LocalDate start, LocalDate end) {
        end = end.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        start = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        // Example: stored Saturday and a press the next day, a Sunday: start moves back six days
        // to the previous Sunday while end stays, so the result is 1 and the week rolls over after
        // a single day.
        return start.until(end, ChronoUnit.WEEKS);
    }

    /**
     * Same rollover rule as the daily counter: the old total is read and sent before the date is
     * replaced and the counter reset, and then this press is counted.
     */
    private void weekUpdate(long weeks, Date date) {
        if (weeks >= 1) {
            sendMessageForWeek(mServiceConfiguration.getCounter("used.per.week"));
            mServiceConfiguration.setPropertyDate("remote.week.date", date);
            mServiceConfiguration.resetCounter("used.per.week");
            mServiceConfiguration.incrementCounter("used.per.week");
        } else {
            mServiceConfiguration.incrementCounter("used.per.week");
        }
    }

    /**
     * The value is the finished period's total, read before the reset.
     */
    private void sendMessageForDay(int value) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(RemoteEventType.REMOTE_USED_PER_DAY)
                .addParam(RemoteEventParam.USED_PER_DAY, value)
                .build());
    }

    private void sendMessageForWeek(int value) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(RemoteEventType.REMOTE_USED_PER_WEEK)
                .addParam(RemoteEventParam.USED_PER_WEEK, value)
                .build());
    }
}
