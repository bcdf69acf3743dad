/*
 * Checks the refusals and failure paths of the firmware update service by driving the booted
 * program through its FWUpdateServiceManager client, with a fresh FwUpdateRig for each test. Each
 * test asserts either a return code from a manager call or that the rig's listener recorded a
 * given global state. Files written to the rig's server folder serve as the OTA manifests and
 * images, and the rig's network switch steers the program between its offline and online branches.
 */
package com.garnelix.service.fwupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;

/**
 * The rules, branches and error paths the firmware update jobs rest on, through the started
 * program and its FWUpdateServiceManager client.
 */
@RunWith(RobolectricTestRunner.class)
public class FWUpdateRulesTest {
    private static final String APP = "com.garnelix.test.roomapp";
    /**
     * Served as the Android image in every test, and the manifest records its SHA-512, so the
     * Android entry always verifies and only the app entry can fail.
     */
    private static final byte[] ANDROID_IMAGE = "android payload".getBytes(StandardCharsets.UTF_8);

    /**
     * Built in setUp and closed in tearDown; its mStates holds every state the listener has
     * reported since boot.
     */
    private FwUpdateRig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = new FwUpdateRig();
        // Must run before any manager call, because it binds the client and registers the state
        // listener.
        mRig.boot();
    }

    @After
    public void tearDown() throws Exception {
        // If the constructor threw, mRig stays null and there is nothing to close.
        if (mRig != null) {
            mRig.close();
        }
    }

    /** A schedule in the past, too soon or with a too short period, and a too short check period, are refused. */
    @Test
    public void scheduleAndCheckPeriodOutsideTheirRangesAreRefused() {
        // Times are relative to now: one minute ago gives PastDate, five seconds ahead is refused
        // as too soon, and one hour ahead with a 10-minute period is refused for the period.
        final long now = System.currentTimeMillis();
        assertEquals(FWUpdateReturnCode.PastDate, mRig.mManager.setSchedule(schedule(now - 60_000, 0)));
        assertEquals(FWUpdateReturnCode.OutOfRange, mRig.mManager.setSchedule(schedule(now + 5_000, 0)));
        assertEquals(FWUpdateReturnCode.OutOfRange, mRig.mManager.setSchedule(schedule(now + 3_600_000, 10)));
        // None of the refused schedules was stored, so the schedule still has no date.
        assertNull(mRig.mManager.getSchedule().getDate());

        // Saved so the test can show that the refused value of 10 left the stored period
        // unchanged.
        final int period = mRig.mManager.getPeriodicCheckPeriod();
        assertEquals(FWUpdateReturnCode.OutOfRange, mRig.mManager.setPeriodicCheckPeriod(10));
        assertEquals(period, mRig.mManager.getPeriodicCheckPeriod());
    }

    /** Update requests need a valid version known from a check; bad settings values are ignored. */
    @Test
    public void requestsWithUnknownOrInvalidVersionsAreRefused() {
        // No check has found a version yet, so there is nothing for updateNow to install.
        assertEquals(FWUpdateReturnCode.VersionUnavailable, mRig.mManager.updateNow(true, true));
        // "x.1" is refused as malformed with IncorrectValue, while the well-formed "1.1.0" is only
        // unknown and gives VersionUnavailable.
        assertEquals(FWUpdateReturnCode.IncorrectValue, mRig.mManager.updateTo("x.1", false, true, true));
        assertEquals(FWUpdateReturnCode.VersionUnavailable, mRig.mManager.updateTo("1.1.0", false, true, true));

        final String url = mRig.mManager.getOtaServerUrl();
        // An empty URL is ignored, and the URL read before stays in place.
        mRig.mManager.setOtaServerUrl("");
        assertEquals(url, mRig.mManager.getOtaServerUrl());
        // A malformed desired version is not stored, so getVersion(false) still returns null.
        mRig.mManager.setDesiredVersion("x.1");
        assertNull(mRig.mManager.getVersion(false));
    }

    /** A downloaded image whose hash differs from the manifest's is refused and not kept. */
    @Test
    public void imageWithWrongHashFailsTheDownload() throws Exception {
        final String androidUrl = mRig.serve("android.zip", ANDROID_IMAGE);
        mRig.serve("1.0.0.json", mRig.manifest("1.0.0", androidUrl, ANDROID_IMAGE).toString().getBytes());
        // The app file holds "tampered" while its metadata hashes "room app 2.0", so the SHA-512
        // check fails for the app alone.
        mRig.serve("1.1.0.json", FwUpdateRig.withApp(mRig.manifest("1.1.0", androidUrl, ANDROID_IMAGE), APP, "2.0",
                mRig.serve("app.apk", "tampered".getBytes()), "app.apk", "room app 2.0".getBytes()).toString().getBytes());

        mRig.mManager.checkForNewVersion();
        // On failure the message shows the recorded states and the service log.
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.FailedToDownloadImages));
        assertFalse(mRig.mStates.contains(FWUpdateGlobalState.DownloadedImages));
        // The rejected app must not be left in the images folder under its
        // Application_<package>_<version>.apk name.
        assertFalse(Files.exists(Path.of(FwUpdateRig.IMAGES, "Application_" + APP + "_2.0.apk")));
    }

    /** Without a network the check ends in NoConnection and a scheduled update is postponed, not run. */
    @Test
    public void withoutNetworkChecksStopAndScheduledUpdatesArePostponed() {
        // The network loses its INTERNET capability before any call, so every step below takes the
        // offline branch.
        mRig.setNetwork(false);

        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.NoConnection));
        assertEquals(FWUpdateReturnCode.NoInternet, mRig.mManager.startPeriodicVersionCheck());
        // The call returns NoInternet, yet the update is still recorded as postponed.
        assertEquals(FWUpdateReturnCode.NoInternet, mRig.mManager.updateNowOrPostpone(true, true, null, false, 5));
        assertTrue(mRig.await(FWUpdateGlobalState.SchedulePostponed));
    }

    /** A postponed update is retried when the wait (1 minute, the least) is over, and is reported started. */
    @Test
    public void postponedUpdateIsRetriedAndReportedStarted() throws Exception {
        final String androidUrl = mRig.serve("android.zip", ANDROID_IMAGE);
        final byte[] apk = "room app 2.0".getBytes();
        mRig.serve("1.0.0.json", mRig.manifest("1.0.0", androidUrl, ANDROID_IMAGE).toString().getBytes());
        // Same manifests as above, but with a matching apk, so the download reaches
        // DownloadedImages before the network is dropped.
        mRig.serve("1.1.0.json", FwUpdateRig.withApp(mRig.manifest("1.1.0", androidUrl, ANDROID_IMAGE), APP, "2.0",
                mRig.serve("app.apk", apk), "app.apk", apk).toString().getBytes());
        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.DownloadedImages));

        mRig.setNetwork(false);
        // A wait of 1, the least, is used. The network comes back right after, so the retry finds
        // internet.
        assertEquals(FWUpdateReturnCode.NoInternet, mRig.mManager.updateNowOrPostpone(true, true, null, false, 1));
        mRig.setNetwork(true);
        // Ninety seconds covers the one-minute wait plus the retry.
        assertTrue(mRig.mStates + FwUpdateRig.log(), Host.runUntil(
                () -> mRig.mStates.contains(FWUpdateGlobalState.ScheduleStarted), Duration.ofSeconds(90)));
    }

    /**
     * Fixes the retry wait at 5 minutes, so only the date and the period vary between the cases.
     */
    private static ScheduledUpdateConfiguration schedule(long time, int periodMinutes) {
        return new ScheduledUpdateConfiguration.Builder().setDate(new Date(time)).setPeriodMinutes(periodMinutes)
                .setRetryWaitMinutes(5).build();
    }
}
