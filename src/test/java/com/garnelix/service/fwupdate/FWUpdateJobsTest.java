package com.garnelix.service.fwupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;
import android.widget.TextView;

import com.garnelix.host.Host;
import com.garnelix.service.fwupdate.schedule.FWScheduleJobService;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import vendor.logitech.hardware.stm.V1_0.STM_DEVICE;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * The jobs of the firmware update service, one test each, through the started program and its
 * FWUpdateServiceManager client, against the OTA server stand-in on loopback.
 * Not driven here: the Android payload apply (update_engine has no stand-in on this host; every
 * manifest keeps Android at 0.0.0 so no Android job is made) and the TAP MCU engine (its
 * applyPayload is not implemented in the code, it returns false).
 */
@RunWith(RobolectricTestRunner.class)
public class FWUpdateJobsTest {
    private static final String APP = "com.garnelix.test.roomapp";
    private static final byte[] ANDROID_IMAGE = "android payload".getBytes(StandardCharsets.UTF_8);
    private static final byte[] APK = "room app 2.0".getBytes(StandardCharsets.UTF_8);
    /** A real APK of the app (made by aapt from roomapp-AndroidManifest.xml), for the installer's package check. */
    private static final String ROOM_APP_APK = "/fwupdate/roomapp-2.0.apk";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private FwUpdateRig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = new FwUpdateRig();
        mRig.boot();
    }

    @After
    public void tearDown() throws Exception {
        if (mRig != null) {
            mRig.close();
        }
    }

    /** The check hops from the first manifest to the newer one and downloads its image. */
    @Test
    public void checkForNewVersionFindsTheNewerManifestAndDownloadsItsImages() throws Exception {
        final String androidUrl = mRig.serve("images/android.zip", ANDROID_IMAGE);
        final String apkUrl = mRig.serve("images/app-2.0.apk", APK);
        mRig.serve("1.0.0.json", mRig.manifest("1.0.0", androidUrl, ANDROID_IMAGE).toString().getBytes());
        mRig.serve("1.1.0.json", FwUpdateRig.withApp(mRig.manifest("1.1.0", androidUrl, ANDROID_IMAGE),
                APP, "2.0", apkUrl, "app.apk", APK).toString().getBytes());

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.checkForNewVersion());
        final boolean downloaded = mRig.await(FWUpdateGlobalState.DownloadedImages);
        assertTrue(mRig.mStates + FwUpdateRig.log(), downloaded);
        assertEquals("1.0.0", mRig.mManager.getVersion(false));
        assertEquals("1.1.0", mRig.mManager.getVersion(true));
        assertEquals("Release 1.1.0", mRig.mManager.getVersionName(true));
        assertArrayEquals(APK, Files.readAllBytes(Path.of(FwUpdateRig.IMAGES, "Application_" + APP + "_2.0.apk")));
    }

    /** Version queries: the manifest texts, and the versions each engine asks its part for. */
    @Test
    public void versionQueriesAnswerFromTheCurrentManifestAndTheEngines() throws Exception {
        mRig.serve("1.0.0.json", mRig.manifest("1.0.0", mRig.serve("android.zip", ANDROID_IMAGE), ANDROID_IMAGE)
                .toString().getBytes());

        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.UpToDate));
        assertEquals("1.0.0", mRig.mManager.getCollabOSVersion(false));
        assertEquals("Fixes 1.0.0", mRig.mManager.getVersionDescription(false));
        assertEquals("https://notes.invalid/1.0.0", mRig.mManager.getVersionNotesURL(false));
        assertNull(mRig.mManager.getVersion(true));
        assertEquals(StmDevice.get().getVersion(STM_DEVICE.HK), mRig.mManager.getSubsystemCurrentVersion(FWUpdateSubsystem.STM_HK));
    }

    /** OTA settings: a server URL and a channel set by a client are kept and used by the next check. */
    @Test
    public void otaServerUrlAndChannelAreKeptAndUsedByTheNextCheck() throws Exception {
        final String server = mRig.mServer.getHost();
        mRig.serve("channels/beta/1.0.0.json", mRig.manifest("1.0.0", mRig.serve("android.zip", ANDROID_IMAGE),
                ANDROID_IMAGE).toString().getBytes());

        mRig.mManager.setOtaServerUrl("127.0.0.1:9");
        assertEquals("127.0.0.1:9", mRig.mManager.getOtaServerUrl());
        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.FailedToGetManifest));

        mRig.mManager.setOtaServerUrl(server);
        mRig.mManager.setOtaChannel("beta");
        assertEquals("beta", mRig.mManager.getOtaChannel());
        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.UpToDate));
        assertEquals("1.0.0", mRig.mManager.getVersion(false));
    }

    /** Update from a local ZIP: its signed manifest is accepted and its app is installed (the job completes). */
    @Test
    public void updateWithSignedZipAppliesItsImages() throws Exception {
        final byte[] apk = getClass().getResourceAsStream(ROOM_APP_APK).readAllBytes();
        final File zip = mRig.signedZip(FwUpdateRig.withApp(mRig.manifest("1.1.0", "https://images.invalid/android.zip",
                ANDROID_IMAGE), APP, "2.0", "https://images.invalid/app.apk", "app.apk", apk), null, "app.apk", apk);

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.updateWithZip(zip.getPath(), false, true, true));
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.Updating));
        assertArrayEquals(apk, Files.readAllBytes(Path.of(FwUpdateRig.IMAGES, "Application_" + APP + "_2.0.apk")));
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.Completed));
        assertEquals("2.0", mContext.getPackageManager().getPackageInfo(APP, 0).versionName);
    }

    /**
     * A ZIP whose manifest was changed after signing is refused, and the update dialog raised by
     * FWUpdateDlgController says so (its title and message views are found).
     */
    @Test
    public void tamperedZipIsRefusedAndTheUpdateDialogSaysWhy() throws Exception {
        final JSONObject manifest = FwUpdateRig.withApp(mRig.manifest("1.1.0", "https://images.invalid/android.zip",
                ANDROID_IMAGE), APP, "2.0", "https://images.invalid/app.apk", "app.apk", APK);
        final byte[] signedBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
        final File zip = mRig.signedZip(manifest.put("name", "Release 9.9.9"), signedBytes, "app.apk", APK);

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.updateWithZip(zip.getPath(), false, true, true));
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.FailedToGetManifest));
        assertFalse(Files.exists(Path.of(FwUpdateRig.IMAGES, "Application_" + APP + "_2.0.apk")));

        final String title = mContext.getString(com.garnelix.service.ui.R.string.updating_dialog_title);
        final Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(shown -> title.equals(text(shown, com.garnelix.service.ui.R.id.tv_dialog_title))).findFirst().orElseThrow();
        assertTrue(dialog.isShowing());
        assertEquals(mContext.getString(R.string.failed_to_get_manifest_state_message),
                text(dialog, com.garnelix.service.ui.R.id.tv_dialog_message));
    }

    /** Scheduled update: the schedule is saved and queued as the scheduled-update job; null cancels it. */
    @Test
    public void scheduledUpdateIsSavedAndQueuedAsAJob() {
        final Date date = new Date((System.currentTimeMillis() / 1000 + TimeUnit.HOURS.toSeconds(1)) * 1000);
        final JobScheduler jobs = mContext.getSystemService(JobScheduler.class);

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.setSchedule(new ScheduledUpdateConfiguration.Builder()
                .setDate(date).setUpdateToVersion("1.1.0").setRetryWaitMinutes(5).build()));
        assertEquals(date, mRig.mManager.getSchedule().getDate());
        assertEquals("1.1.0", mRig.mManager.getSchedule().getUpdateToVersion());
        assertNotNull(jobs.getPendingJob(1004));

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.setSchedule(null));
        assertNull(mRig.mManager.getSchedule().getDate());
        assertNull(jobs.getPendingJob(1004));
    }

    /** Periodic checks: the period is saved and the periodic version-check job follows it. */
    @Test
    public void periodicCheckPeriodIsSavedAndTheJobFollowsIt() {
        final JobScheduler jobs = mContext.getSystemService(JobScheduler.class);

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.setPeriodicCheckPeriod(240));
        assertEquals(240, mRig.mManager.getPeriodicCheckPeriod());
        final JobInfo job = jobs.getPendingJob(1001);
        assertEquals(TimeUnit.MINUTES.toMillis(240), job.getIntervalMillis());

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.setPeriodicCheckPeriod(-1));
        assertNull(jobs.getPendingJob(1001));
    }

    /** The disaster and routine checks are periodic jobs too, and each job starts its check. */
    @Test
    public void periodicDisasterAndRoutineJobsStartTheirChecks() {
        final JobScheduler jobs = mContext.getSystemService(JobScheduler.class);
        assertTrue(jobs.getPendingJob(1002).isPeriodic());
        assertTrue(jobs.getPendingJob(1003).isPeriodic());

        final FWScheduleJobService service = Robolectric.setupService(FWScheduleJobService.class);
        mRig.mStates.clear();
        service.onStartJob(job(1002));
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.DisasterCheckDone));
        Host.runUntil(() -> mRig.mManager.getCurrentUpdateState() == FWUpdateGlobalState.Idle, Duration.ofSeconds(10));
        service.onStartJob(job(1003));
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.RoutineCheck));
    }

    /** After an update the STM controllers report the versions of the images flashed into them. */
    @Test
    public void updatedControllersReportTheFlashedVersions() throws Exception {
        final String androidUrl = mRig.serve("android.zip", ANDROID_IMAGE);
        final JSONObject next = mRig.manifest("1.1.0", androidUrl, ANDROID_IMAGE);
        final byte[] image = FwUpdateRig.stmImage("1.1.0");
        for (FWUpdateSubsystem stm : new FWUpdateSubsystem[]{FWUpdateSubsystem.STM_HK, FWUpdateSubsystem.STM_PT}) {
            mRig.withSubsystem(next, stm, "1.1.0", mRig.serve(stm + ".bin", image), image);
        }
        mRig.serve("1.0.0.json", mRig.manifest("1.0.0", androidUrl, ANDROID_IMAGE).toString().getBytes());
        mRig.serve("1.1.0.json", next.toString().getBytes());
        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.DownloadedImages));

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.updateNow(true, true));
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.Completed));
        assertEquals("1.1.0", mRig.mManager.getSubsystemCurrentVersion(FWUpdateSubsystem.STM_HK));
        assertEquals("1.1.0", mRig.mManager.getSubsystemCurrentVersion(FWUpdateSubsystem.STM_PT));
    }

    /** Disaster check (forced): the embedded recovery images are flashed into the STM controllers. */
    @Test
    public void forcedDisasterCheckFlashesTheEmbeddedImages() {
        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.disasterCheckSystem(true));
        assertTrue(mRig.mStates + FwUpdateRig.log(), Host.runUntil(
                () -> mRig.mStates.contains(FWUpdateGlobalState.DisasterCheckDone)
                        || mRig.mStates.contains(FWUpdateGlobalState.DisasterCheckFailed), Duration.ofSeconds(60)));
        assertNotNull(StmDevice.get().getLoadedImage(STM_DEVICE.HK));
        assertNotNull(StmDevice.get().getLoadedImage(STM_DEVICE.PT));
    }

    /** Routine check: a system that matches the current manifest is found in order. */
    @Test
    public void routineCheckFindsTheSystemMatchingTheCurrentManifest() throws Exception {
        mRig.serve("1.0.0.json", mRig.manifest("1.0.0", mRig.serve("android.zip", ANDROID_IMAGE), ANDROID_IMAGE)
                .toString().getBytes());
        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.UpToDate));
        Host.runUntil(() -> mRig.mManager.getCurrentUpdateState() == FWUpdateGlobalState.Idle, Duration.ofSeconds(10));

        assertEquals(FWUpdateReturnCode.OK, mRig.mManager.checkSystem(true, false));
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.RoutineCheckDone));
        assertFalse(mRig.mStates.contains(FWUpdateGlobalState.PartialyUpdatedSystem));
    }

    /** Maintenance: cleanArtifacts drops the manifests and images; setDesiredVersion sets the current version. */
    @Test
    public void cleanArtifactsDropsManifestsAndImages() throws Exception {
        final String androidUrl = mRig.serve("images/android.zip", ANDROID_IMAGE);
        mRig.serve("1.0.0.json", mRig.manifest("1.0.0", androidUrl, ANDROID_IMAGE).toString().getBytes());
        mRig.serve("1.1.0.json", FwUpdateRig.withApp(mRig.manifest("1.1.0", androidUrl, ANDROID_IMAGE),
                APP, "2.0", mRig.serve("images/app-2.0.apk", APK), "app.apk", APK).toString().getBytes());
        mRig.mManager.checkForNewVersion();
        assertTrue(mRig.mStates + FwUpdateRig.log(), mRig.await(FWUpdateGlobalState.DownloadedImages));

        mRig.mManager.cleanArtifacts();
        assertNull(mRig.mManager.getVersion(false));
        assertNull(mRig.mManager.getVersion(true));
        assertFalse(Files.exists(Path.of(FwUpdateRig.IMAGES, "Application_" + APP + "_2.0.apk")));

        mRig.mManager.setDesiredVersion("1.1.0");
        assertEquals("1.1.0", mRig.mManager.getVersion(false));
    }

    /** The parameters JobScheduler hands the job service for the job. */
    private static JobParameters job(int id) {
        return new JobParameters(null, null, id, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
    }

    private static String text(Dialog dialog, int id) {
        final TextView view = dialog.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }
}
