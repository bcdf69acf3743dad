package com.garnelix.service.audioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.garnelix.host.Host;
import com.garnelix.service.models.audio.AudioBoardStatus;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.audio.Tone;
import com.garnelix.service.models.audio.Topology;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.modeservice.ModeServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.fih.hardware.logitech_hid.V1_0.CommandIndex;
import vendor.fih.hardware.logitech_hid.V1_0.LogitechHidDevice;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * The audio board through the started audio service (AudioServiceManager, as other apps reach it);
 * the board and the USB host are the HAL stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final Duration WAIT = Duration.ofSeconds(5);

    private final AudioServiceManager mAudio = new AudioServiceManager();
    /**
     * The test relies on this being the board the service talks to, since plugs and reports made
     * on it must reach the service and its lastWritten must show the service's writes.
     */
    private final LogitechHidDevice mBoard = LogitechHidDevice.get();
    private final Events mEvents = new Events();

    /** What the service told its listener, one entry per call. */
    static final class Events extends AudioServiceListenerStub {
        /**
         * Callbacks add entries from other threads while the test thread reads the list in saw()
         * and toString(), hence a copy-on-write list.
         */
        final List<String> mSeen = new CopyOnWriteArrayList<>();

        /**
         * The tests match these exact strings, for example "mute true" or "board AudioMgrFailed",
         * so changing a format here breaks their saw() calls.
         */
        @Override
        public void onMuteChanged(boolean mute) {
            mSeen.add("mute " + mute);
        }

        @Override
        public void onCallStateChanged(CallState state) {
            mSeen.add("call " + state);
        }

        @Override
        public void onMicpodConnectionChanged(boolean connection) {
            mSeen.add("micpod " + connection);
        }

        @Override
        public void onAudioBoardStatusChanged(AudioBoardStatus status) {
            mSeen.add("board " + status);
        }

        /**
         * True as soon as the exact entry is in the list, within WAIT. Entries stay once added, so
         * an event seen earlier in the test still counts.
         */
        boolean saw(String event) {
            return Host.runUntil(() -> mSeen.contains(event), WAIT);
        }
    }

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mAudio.bind());
        // Registered after the bind, so events from before this point are not recorded.
        mAudio.registerListener(mEvents);
    }

    // ---- jobs ----

    @Test
    public void levelAndSpeakerMuteSetAreReadBackFromTheBoard() {
        assertTrue(mAudio.setMicLevelPercentage(35));
        assertTrue(mAudio.setSpeakerMute(true));

        // The values come back from the board: 35 set reads 35, and speaker mute true reads 1.
        assertEquals(35, result(mAudio.getMicLevelPercentage()));
        assertEquals(1, result(mAudio.getSpeakerMute()));
    }

    @Test
    public void boardEventsReachTheListeners() {
        mBoard.plugMicpod(true);
        mBoard.reportStreamEvent(1, 1, CallState.Active.getValue());
        // Stream 1 with kind 2 and value 1 is the call stream's mute, which the listener hears as
        // "mute true".
        mBoard.reportStreamEvent(1, 2, 1);
        mBoard.reportBoardStatus(AudioBoardStatus.AudioMgrFailed.getValue());

        assertTrue(mEvents.mSeen.toString(), mEvents.saw("micpod true"));
        assertTrue(mEvents.mSeen.toString(), mEvents.saw("call Active"));
        assertTrue(mEvents.mSeen.toString(), mEvents.saw("mute true"));
        assertTrue(mEvents.mSeen.toString(), mEvents.saw("board AudioMgrFailed"));
    }

    @Test
    public void usbHostPluggedPlaysTheUsbToneAndUnpluggedNone() {
        StmDevice.get().plugUsbHost(true);

        assertTrue(Host.runUntil(() -> tonePlayedIs(Tone.USBConnected), WAIT));
        // The programs of earlier tests in this JVM hear the same plug; their tones come too.
        Host.runUntil(() -> false, Duration.ofSeconds(1));
        assertTrue(mAudio.playTone(Tone.VolumeUp));
        StmDevice.get().plugUsbHost(false);
        // False means the last tone stayed VolumeUp for the full 2 seconds, so unplugging wrote no
        // tone.
        assertFalse(Host.runUntil(() -> !tonePlayedIs(Tone.VolumeUp), Duration.ofSeconds(2)));
    }

    @Test
    public void callEndedUnmutesTheAndroidMic() {
        final AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Muted first, so the unmute caused by the broadcast can be seen.
        audioManager.setMicrophoneMute(true);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("logitech.intent.action.COLLAB_STATE_CALL_ENDED"));

        assertTrue(Host.runUntil(() -> !audioManager.isMicrophoneMute(), WAIT));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void outOfRangeLevelsAndMotorBitsAreRefusedAndNothingReachesTheBoard() {
        // Valid values set first are the baseline that every refused call below must leave
        // unchanged on the board.
        assertTrue(mAudio.setMicLevelPercentage(40));
        assertTrue(mAudio.setMotorState(0b0101));

        assertFalse(mAudio.setMicLevelPercentage(101));
        assertFalse(mAudio.setMicLevelPercentage(-1));
        assertFalse(mAudio.setSpeakerLevelPercentage(101));
        // 0b0101 is accepted above, but 0x10 is refused.
        assertFalse(mAudio.setMotorState(0x10));

        assertEquals(40, result(mAudio.getMicLevelPercentage()));
        assertEquals(0b0101, result(mAudio.getMotorState()));
    }

    @Test
    public void audioProcessingReadsBackAsSetThoughTheBoardTakesItInverted() {
        // Only the read-back through the service is checked: false reads 0 and true reads 1.
        assertTrue(mAudio.setAudioProcessing(false));
        assertEquals(0, result(mAudio.getAudioProcessing()));

        assertTrue(mAudio.setAudioProcessing(true));
        assertEquals(1, result(mAudio.getAudioProcessing()));
    }

    @Test
    public void topologyListsFiveSlotsOfTwelveBytesEach() {
        // Five plugs fill five slots; the first has id 0x21 and the fifth has id 0x25 with slot
        // index 4.
        for (int i = 0; i < 5; i++) {
            mBoard.plugMicpod(true);
        }

        final OptionalResult topology = mAudio.getTopology();

        assertTrue(topology.getStatus());
        final List<Topology> slots = topology.getTopologyData();
        assertEquals(5, slots.size());
        assertEquals(0x21, slots.get(0).getId());
        assertEquals(0x25, slots.get(4).getId());
        assertEquals(4, slots.get(4).getSlotIdx());
    }

    @Test
    public void duringACallOnlyVolumeTonesArePlayed() {
        mBoard.reportStreamEvent(1, 1, CallState.Active.getValue());
        // Waits for the callback, so the service is in the call before any tone is asked for.
        assertTrue(mEvents.saw("call Active"));

        assertTrue(mAudio.playTone(Tone.VolumeUp));
        assertEquals(Tone.VolumeUp.getToneId(), tonePlayed());
        assertTrue(mAudio.playTone(Tone.MuteOn));
        // MuteOn was accepted but not written during the call, so the last tone on the board is
        // still VolumeUp.
        assertEquals(Tone.VolumeUp.getToneId(), tonePlayed());

        mBoard.reportStreamEvent(1, 1, CallState.Idle.getValue());
        assertTrue(mEvents.saw("call Idle"));
        assertTrue(mAudio.playTone(Tone.MuteOn));
        assertEquals(Tone.MuteOn.getToneId(), tonePlayed());
    }

    @Test
    public void onlyTheCallStreamMuteIsForwardedAndUnknownStreamsAreDropped() {
        mBoard.reportStreamEvent(2, 2, 1);
        mBoard.reportStreamEvent(7, 2, 1);
        // Waiting for the last report's "mute false" before checking gives the two earlier
        // reports, for streams 2 and 7, time to show up if they were forwarded.
        mBoard.reportStreamEvent(1, 2, 0);

        assertTrue(mEvents.saw("mute false"));
        assertFalse(mEvents.mSeen.toString(), mEvents.mSeen.contains("mute true"));
    }

    @Test
    public void inHostModeMicMuteGoesToAndroidNotTheBoard() {
        assertEquals(DeviceMode.HOST, new ModeServiceManager().getDeviceMode());
        final AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The current board mute decides the direction: if it reads 0 the test mutes, otherwise it
        // unmutes, so the call always changes something.
        final int boardMute = result(mAudio.getMicMute());

        assertTrue(mAudio.setMicMute(boardMute == 0));

        assertEquals(boardMute == 0, audioManager.isMicrophoneMute());
        // Android's mic follows the request while the board's value stays as it was.
        assertEquals(boardMute, result(mAudio.getMicMute()));
    }

    // ---- helpers ----

    private static int result(OptionalResult result) {
        // A failed board read fails the test with this message instead of comparing a meaningless
        // value.
        assertTrue("no answer from the board", result.getStatus());
        return result.getResult();
    }

    private boolean tonePlayedIs(Tone tone) {
        final List<Byte> data = mBoard.lastWritten(CommandIndex.CMD_SET_TONE_EVENT_TO_PLAY);
        // Null before any tone has been written; the first byte is the tone id.
        return data != null && data.get(0) == tone.getToneId();
    }

    private int tonePlayed() {
        // No null check: it is only called after the test has already played a tone.
        return mBoard.lastWritten(CommandIndex.CMD_SET_TONE_EVENT_TO_PLAY).get(0);
    }

}
