/*
 * Bridges the audio service to a HIDL audio HAL. Each setter packs an int into a little-endian
 * CommandData whose byte length comes from a per-command table, then sends it. Each getter sends
 * an empty command and waits, on a single-thread executor, until the shared HidlAudioCallback is
 * notified or one second passes. init() must succeed before start(), which registers the HAL event
 * and reconnection listeners, reads the topology for analytics and arms a 16-second missed-health
 * timer on the main looper. Unsolicited HAL events update the call state that playTone checks, and
 * they pass audio-board health codes to the handler, which notifies listeners and the watchdog and
 * re-arms the timer.
 */
package com.garnelix.service.audioservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.audioservice.analytics.AudioAnalyticsManager;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.halmanager.audio.AudioHalListener;
import com.garnelix.service.halmanager.audio.AudioHalManager;
import com.garnelix.service.halmanager.audio.AudioHalManagerListener;
import com.garnelix.service.models.audio.AudioBoardStatus;
import com.garnelix.service.models.audio.AudioEvent;
import com.garnelix.service.models.audio.AudioStreamId;
import com.garnelix.service.models.audio.AudioStreamType;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.audio.Tone;
import com.garnelix.service.models.audio.Topology;
import com.garnelix.service.utils.analytics.AnalyticsManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import vendor.fih.hardware.logitech_hid.V1_0.CommandData;
import vendor.fih.hardware.logitech_hid.V1_0.Ilogitech_hid_callback;

public class AudioServiceDelegate {
    private static final String TAG = "Logi_AudioS_" + AudioServiceDelegate.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Bits a motor state may use: setMotorState rejects any value with a bit outside the low four,
     * such as 0x10.
     */
    private static final int MOTOR_MOTION_MASK = 0x0F;
    /**
     * Upper bound for one wait in HidlAudioCallback.call; after it, call returns null unless the
     * stored status is 1.
     */
    private static final int WAIT_TIMEOUT_MS = 1000;
    /**
     * Number of records parsed from a topology reply. Each record consumes 12 bytes (six single
     * bytes, a short and an int), so 60 bytes are read.
     */
    private static final int MIC_TOPOLOGY_LENGTH = 5;
    private static final int AUDIO_BOARD_STATUS_DELAY_MS = 16 * 1000; // 15sec + 1sec

    /**
     * Last health code seen by the handler. It starts at -1, so the first status always counts as
     * a change.
     */
    private int mAudioStatus = -1;

    /**
     * Payload byte length per command index, filled by fillCommands; an index absent from it is
     * sent with 2 bytes.
     */
    private HashMap<Short, Integer> mHashMap = new HashMap<Short, Integer>();

    @Nullable
    private AudioHalManager mAudioHalManager; // created in init()

    /**
     * One callback object shared by every command, so its status and value only ever hold the
     * latest reply.
     */
    private HidlAudioCallback mHidlAudioCallback = new HidlAudioCallback();
    /**
     * A single worker thread, so the waits started by sendCmdWithResult run one after another.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private ServiceListenersDelegate<IAudioServiceListener> mListener;

    private AudioAnalyticsManager mAnalyticsManager;

    private int mCallBackId = -1;
    private final WDTHandler mWdtHadler;

    /**
     * Set from call-state events. playTone blocks non-volume tones while it is anything but Idle,
     * and stop and reset put it back to Idle.
     */
    private CallState mCallState = CallState.Idle;

    /**
     * After the HAL link is restored, re-reads the mic mute from the board and, only if the read
     * succeeds, tells listeners, so their mute state matches the board again.
     */
    private AudioHalManagerListener mAudioHalManagerListener = new AudioHalManagerListener() {
        @Override
        public void onReconnectSuccessfully() {
            Log.d(TAG, "Reconnected");
            OptionalResult muteResult = getMicMute();
            if (muteResult.getStatus()) {
                mListener.notifyListeners(listener
                        -> listener.onMuteChanged(muteResult.getResult() != 0));
            }
        }
    };

    /**
     * Stores the listener delegate, builds the watchdog handler around the status listener and
     * wraps the analytics manager; no HAL connection is made until init().
     */
    public AudioServiceDelegate(ServiceListenersDelegate<IAudioServiceListener> listener,
                         WDTHandler.IAudioBoardStatusListener statusListener,
                         AnalyticsManager analyticsManager) {
        Log.v(TAG, "AudioServiceDelegate");
        mListener = listener;
        mWdtHadler = new WDTHandler(statusListener);

        mAnalyticsManager = new AudioAnalyticsManager(analyticsManager);
    }

    /**
     * Hands a HAL reply to a waiting executor thread. notifyHIDCommand stores status and value
     * under the lock and wakes waiters; call waits at most WAIT_TIMEOUT_MS and returns value only
     * when status is 1, otherwise null.
     */
    class HidlAudioCallback extends Ilogitech_hid_callback.Stub implements Callable<Object> {
        private Object lock = new Object();

        private int status = 0;

        private CommandData value = null;

        @Override
        public void notifyHIDCommand(int status, CommandData value) {
            synchronized (lock) {
                this.status = status;
                this.value = value;
                lock.notifyAll();
            }
        }

        @Override
        public Object call() throws Exception {
            synchronized (lock) {
                // After waking or timing out, whatever the latest notifyHIDCommand stored decides
                // the result.
                lock.wait(WAIT_TIMEOUT_MS);

                if (this.status == 1) {
                    return this.value;
                }

                return null;
            }
        }
    }

    /**
     * Handles audio-board health codes on the main looper, where the message what is the code.
     * Unknown codes are logged and dropped without re-arming the missed-health timer.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message handlerMessage) {
            AudioBoardStatus msgType = AudioBoardStatus.valueOf(handlerMessage.what);
            if (msgType == null) {
                Log.e(TAG, "Audio board status is unknown for: " + handlerMessage.what);
                return false;
            }

            // Listeners hear every known status, whether or not it repeats the previous one.
            mListener.notifyListeners(listener
                    -> listener.onAudioBoardStatusChanged(msgType));

            // Computed before mAudioStatus is overwritten, e.g. NoIssue following NoIssue gives
            // false.
            boolean statusCheck = mAudioStatus != handlerMessage.what;
            mAudioStatus = handlerMessage.what;

            switch (msgType) {
                case MissedHealthStatus:
                    Log.v(TAG, "No Status from Audio board after 15 seconds");
                    break;
                case NoIssue:
                case STMLinkFailed:
                case ConductorFailed:
                case AudioMgrFailed:
                case FWUpdaterFailed:
                case QLCLinkFailed:
                    if (statusCheck) {
                        // TODO: send status to analytics
                        Log.d(TAG, "Status needs to be sent to Analytics" + msgType);
                    }

                    break;
                default:
                    break;
            }

            // Report missed health status if no new status arrives in time
            mHandler.sendEmptyMessageDelayed(AudioBoardStatus.MissedHealthStatus.getValue(),
                    AUDIO_BOARD_STATUS_DELAY_MS);

            // The watchdog also gets the MissedHealthStatus that the timer itself posts. Because
            // the timer is re-armed above, a silent board produces that status every 16 seconds.
            mWdtHadler.notifyHealthStatus(msgType);
            return true;
        }
    };

    /**
     * Uses mHandlerCallback, which field initializers set first because it is declared above;
     * declared below, the handler would get a null callback.
     */
    @Nullable
    protected Handler mHandler = new Handler(Looper.getMainLooper(), mHandlerCallback);

    /**
     * Can be called again after success. A failed connect or watchdog init puts mAudioHalManager
     * back to null so a later call retries.
     */
    public boolean init() {
        Log.v(TAG, "init");
        if (mAudioHalManager != null) {
            Log.e(TAG, "init has been completed already");
            return true;
        }

        mAudioHalManager = new AudioHalManager();
        if (!mAudioHalManager.connect()) {
            Log.e(TAG, "Failed to connect Audio HIDL service");
            mAudioHalManager = null;
            return false;
        }

        // Filled only after connect succeeds; a later successful init just overwrites the same
        // entries.
        fillCommands();

        if (!mWdtHadler.init()) {
            // Disconnects before clearing the reference, so a failed watchdog init leaves no open
            // HAL connection.
            mAudioHalManager.disconnect();
            mAudioHalManager = null;
            return false;
        }

        return true;
    }

    /**
     * Each entry gives how many low-order bytes of the int are sent, e.g. the 2 for the index
     * setMicGain uses sends the gain's lowest two bytes.
     */
    private void fillCommands() {
        mHashMap.put((short) 258, 2);
        mHashMap.put((short) 257, 1);
        mHashMap.put((short) 260, 2);
        mHashMap.put((short) 259, 1);
        mHashMap.put((short) 261, 1);
        mHashMap.put((short) 513, 1);
        mHashMap.put((short) 514, 2);
        mHashMap.put((short) 265, 1);
        mHashMap.put((short) 264, 1);
        mHashMap.put((short) 1287, 1);

        //sending only first 2 bytes in CommandData
        mHashMap.put((short) 284, 2);

        mHashMap.put((short) 1297, 2);
    }

    /**
     * Needs a prior successful init(), since mAudioHalManager is used without a null check. A
     * listener failure returns before the timer is armed, while a watchdog failure returns false
     * with listeners and timer already in place.
     */
    public boolean start() {
        Log.v(TAG, "start");
        mAudioHalManager.setHalConnectionListener(mAudioHalManagerListener);
        if (!mAudioHalManager.setEventListener(mAudioListener)) {
            Log.e(TAG, "AudioHalManager.setEventListener() failed");
            return false;
        }

        // Read once per start and passed to analytics even when the read failed.
        final OptionalResult topologyResult = getTopology();
        mAnalyticsManager.onTopologyData(topologyResult);

        // Start missed health status timer
        mHandler.sendEmptyMessageDelayed(AudioBoardStatus.MissedHealthStatus.getValue(),
                AUDIO_BOARD_STATUS_DELAY_MS);

        if (!mWdtHadler.start()) {
            return false;
        }

        return true;
    }

    /**
     * Also needs init(). Clearing all main-thread messages stops the pending missed-health timer,
     * so no status fires after stop; then both HAL listeners are detached and the watchdog is
     * stopped.
     */
    public void stop() {
        mCallState = CallState.Idle;

        mHandler.removeCallbacksAndMessages(null);

        mAudioHalManager.setEventListener(null);
        mAudioHalManager.setHalConnectionListener(null);

        mWdtHadler.stop();
    }

    /**
     * Clears only the call state; HAL listeners, timers and the watchdog are untouched.
     */
    public void reset() {
        mCallState = CallState.Idle;
    }

    public OptionalResult isAudioStreamActive() {
        Log.v(TAG, "Is audio stream active.");
        return sendCmdWithResult((short) 276);
    }

    public OptionalResult getMicGain() {
        Log.v(TAG, "Get mic gain.");
        return sendCmdWithResult((short) 270);
    }

    public boolean setMicGain(int gain) {
        Log.v(TAG, "Set mic gain.");
        return sendCommand((short) 258, gain);
    }

    public OptionalResult getMicGainCapability() {
        Log.v(TAG, "TODO: Need to be implemented");
        /*
         * TODO: Need to be implemented
         * Returns a default value for now
         * */

        return new OptionalResult(true, 1);
    }

    public OptionalResult getMicMute() {
        Log.v(TAG, "Get mic mute.");
        return sendCmdWithResult((short) 269);
    }

    public boolean setMicMute(boolean mute) {
        Log.v(TAG, "Set mic mute.");
        // Sends 1 for mute and 0 for unmute, in a single byte per the command table.
        return sendCommand((short) 257, mute ? 1 : 0);
    }

    public OptionalResult getSpeakerGain() {
        Log.v(TAG, "Get speaker gain.");
        return sendCmdWithResult((short) 272);
    }

    public boolean setSpeakerGain(int gain) {
        Log.v(TAG, "Set speaker gain.");
        return sendCommand((short) 260, gain);
    }

    public OptionalResult getSpeakerGainCapability() {
        Log.v(TAG, "TODO: Need to be implemented");
        /*
         * TODO: Need to be implemented
         * Returns a default value for now
         * */

        return new OptionalResult(true, 1);
    }

    public OptionalResult getSpeakerMute() {
        Log.v(TAG, "Get speaker mute");
        return sendCmdWithResult((short) 271);
    }

    public boolean setSpeakerMute(boolean mute) {
        Log.v(TAG, "Set speaker mute.");
        return sendCommand((short) 259, mute ? 1 : 0);
    }

    /**
     * Range 0 to 100 inclusive is checked here; the table sends this index as one byte.
     */
    public boolean setMicLevelPercentage(int level) {
        if (level < 0 || level > 100) {
            Log.e(TAG, "setMicLevelPercentage: level is incorrect - " + level);
            return false;
        }

        Log.v(TAG, "Set mic level.");
        return sendCommand((short) 265, level);
    }

    public OptionalResult getMicLevelPercentage() {
        Log.v(TAG, "Get mic level");
        return sendCmdWithResult((short) 268);
    }


    public boolean setSpeakerLevelPercentage(int level) {
        if (level < 0 || level > 100) {
            Log.e(TAG, "setSpeakerLevelPercentage: level is incorrect - " + level);
            return false;
        }

        Log.v(TAG, "Set spk level.");
        return sendCommand((short) 264, level);
    }


    public OptionalResult getSpeakerLevelPercentage() {
        Log.v(TAG, "Get spk level");
        return sendCmdWithResult((short) 267);
    }

    public boolean setDeviceMode(boolean mode) {
        Log.v(TAG, "Set device mode.");
        return sendCommand((short) 1287, mode ? 1 : 0);
    }

    public OptionalResult getDeviceMode() {
        Log.v(TAG, "Get device mode");
        return sendCmdWithResult((short) 1288);
    }

    public OptionalResult getUsbMicEnabled() {
        Log.v(TAG, "Get usb mic enabled");

        /* TODO: Not supported */
        return new OptionalResult();
    }

    /**
     * Inverted encoding: enable sends 0 and disable sends 1.
     */
    public boolean setAudioProcessing(boolean enable) {
        Log.v(TAG, "setAudioProcessing");
        return sendCommand((short) 261, enable ? 0 : 1);
    }

    public OptionalResult getAudioProcessing() {
        Log.v(TAG, "getAudioProcessing");
        OptionalResult ret = sendCmdWithResult((short) 273);
        if (!ret.getStatus()) {
            return new OptionalResult();
        }

        // A nonzero reply becomes 0 and zero becomes 1, undoing the inversion in
        // setAudioProcessing, so callers see 1 for enabled.
        return new OptionalResult.Builder()
                .setResult(ret.getResult() != 0 ? 0 : 1)
                .setStatus(true)
                .build();
    }

    public boolean sendEvent(AudioEvent audioEvent, boolean isKeyPressed) {
        if (audioEvent == null) {
            Log.e(TAG, "sendEvent: audioEvent is null");
            return false;
        }

        Log.v(TAG, "sendEvent: " + audioEvent.getValue());

        // Analytics records the key before sending, even if the send then fails.
        mAnalyticsManager.onRemoteKeyTransferred(audioEvent);
        if (isKeyPressed) {
            // Press and release use different indexes; per the table, press sends one byte and
            // release two.
            return sendCommand((short) 513, audioEvent.getValue());
        } else {
            return sendCommand((short) 514, audioEvent.getValue());
        }
    }

    public OptionalResult getTopology() {
        Log.v(TAG, "Get Topology");
        return sendCmdWithResult((short) 1028);
    }

    public void notifyPresetType() {
        Log.d(TAG, "Notify presetType");
        // Uses the same command index as playTone; the table limits the value to two bytes.
        sendCommand((short) 284, 2);
    }

    /**
     * Sets motor state
     *
     * @param state bitmask, only bits within MOTOR_MOTION_MASK are allowed
     *
     * @return true if the command was sent successfully
     */
    public boolean setMotorState(int state) {
        LOGGER.traceMethodCall("state", Integer.toBinaryString(state));
        // Clearing the allowed bits leaves any stray ones, e.g. 0x1F leaves 0x10 and is rejected,
        // while 0x0A leaves 0 and passes.
        if ((state & ~MOTOR_MOTION_MASK) != 0) {
            Log.e(TAG, "Incorrect motor bits: " + Integer.toBinaryString(state));
            return false;
        }

        return sendCommand((short) 1297, state);
    }

    public OptionalResult getMotorState() {
        LOGGER.traceMethodCall();
        return sendCmdWithResult((short) 1298);
    }

    /**
     * A tone blocked during a call returns true without sending, so callers see it as success. In
     * Idle, the non-volume cases fall through into the volume cases and reach the shared send; any
     * tone not listed returns false.
     */
    public boolean playTone(Tone tone) {
        Log.v(TAG, "playTone: " + tone);

        switch (tone) {
            // Below tones should not be played during call
            case CameraPresetLegacy:
            case AudioSpeakerTest:
            case PowerOn:
            case PowerOff:
            case Warning:
            case Error:
            case Toast:
            case USBConnected:
            case ConnectedToUSB:
            case BTPairing:
            case BTPaired:
            case MuteOn:
            case MuteOff:
            case PresetSaved:
                // Only volume sounds can be played during active call
                if (mCallState != CallState.Idle) {
                    Log.w(TAG, "Only volume sound is supported during call, blocking: " + tone);
                    return true;
                }
            // Above tones should not be played during call

            // Below tones (volume related) can be played during call
            case MaxVolumeLegacy:
            case VolumeUp:
            case VolumeDown:
            case VolumeMax:
            // Above tones (volume related) can be played during call
                break;
            default:
                Log.e(TAG, "Received unexpected tone to play: " + tone);
                return false;
        }

        return sendCommand((short) 284, tone.getToneId());
    }

    /**
     * Packs inputData little-endian into a 4-byte buffer and keeps only the first length bytes.
     * For example, 300 (0x012C) with length 1 sends 0x2C, and with length 2 sends 0x2C, 0x01.
     * Returns true only when the HAL returns 0, does not wait for a reply, and turns any exception
     * into false.
     */
    boolean sendCommand(short commandIndex, int inputData) {
        try {
            if (mAudioHalManager == null) {
                Log.e(TAG, "Failed to sendCommand, audio hal manager is null");
                return false;
            }

            CommandData commandData = new CommandData();
            commandData.commandIndex = commandIndex;
            int length = 2;
            if (mHashMap.containsKey(commandIndex)) {
                length = mHashMap.get(commandIndex);
            }
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(inputData);
            // The limit is set after writing, so reading from position 0 stops after length bytes.
            buffer.limit(length);
            buffer.position(0);

            while (buffer.hasRemaining()) {
                commandData.data.add(buffer.get());
            }

            return mAudioHalManager.sendCommand(commandIndex, commandData, mHidlAudioCallback) == 0;
        }catch(Exception e)
        {
            Log.e(TAG,"Exception "+e.toString());
            return false;
        }
    }

    /**
     * Sends an empty payload, then blocks on the executor for the callback's reply. Here only a
     * HAL result of 1 counts as a send failure, whereas sendCommand needs exactly 0 for success.
     */
    OptionalResult sendCmdWithResult(short commandIndex) {
        try {
            if (mAudioHalManager == null) {
                Log.e(TAG, "Failed to sendCommand, audio hal manager is null");
                return new OptionalResult();
            }

            CommandData commandData = new CommandData();
            commandData.commandIndex = commandIndex;

            // Cleared under the lock so that a status of 1 left by an earlier reply can't be
            // returned for this command.
            synchronized (mHidlAudioCallback.lock) {
                mHidlAudioCallback.status = 0;
                mHidlAudioCallback.value = null;
            }

            int setResult = mAudioHalManager.sendCommand(commandIndex, commandData, mHidlAudioCallback);
            if (setResult == 1) {
                Log.e(TAG, "Failed to send the data");
                return new OptionalResult();
            }

            Callable<Object> callable = mHidlAudioCallback;
            Future<Object> future = mExecutor.submit(callable);
            // The get has no timeout of its own; the one-second bound comes from call().
            CommandData value = (CommandData) future.get();

            if (value == null) {
                Log.e(TAG, "Failed to read the data");
                return new OptionalResult();
            }

            Topology.Builder topology = new Topology.Builder();
            ArrayList<Topology> micTopology = new ArrayList<>();

            ByteBuffer byteBuffer = ByteBuffer.allocate(value.data.size());
            for (byte b: value.data) {
                byteBuffer.put(b);
            }
            byteBuffer.position(0);
            // The order is set after the single-byte puts, which is fine because it only affects
            // the multi-byte reads below.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Chooses the parse by the index echoed in the reply, not the one sent.
            if (value.commandIndex == 1028) {
                // A reply shorter than 60 bytes makes a read throw, which the catch below turns
                // into an empty result.
                for (int i = 0; i < MIC_TOPOLOGY_LENGTH; i++) {
                    topology.setId(byteBuffer.get());
                    topology.setFatherId(byteBuffer.get());
                    topology.setSlotIdx(byteBuffer.get());
                    topology.setUptPerc(byteBuffer.get());
                    topology.setVerMajor(byteBuffer.get());
                    topology.setVerMinor(byteBuffer.get());
                    topology.setVerBuild(byteBuffer.getShort());
                    topology.setFpgaVer(byteBuffer.getInt());

                    // The builder is reused, but every field is set on each pass, so no record
                    // inherits values from the one before.
                    micTopology.add(topology.build());
                }

                for (Topology data : micTopology) {
                    if (data.getId() != 0) { // TODO: Need to be implemented in better way
                        Log.d(TAG, "Topology data = " + data.toString());
                    }
                }

                return new OptionalResult(true, micTopology);
            } else {
                // Other commands yield only the first reply byte, sign-extended, so 0xFF becomes
                // -1; an empty reply throws and ends in an empty result.
                int getResult = byteBuffer.get(0);
                Log.d(TAG, "Result = " + getResult);
                return new OptionalResult(true, getResult);
            }
        }catch(Exception e)
        {
            Log.e(TAG,"Exception "+e.toString());
            return new OptionalResult();
        }
    }

    /**
     * Handles unsolicited HAL events by command index; any index other than the four cases is
     * ignored.
     */
    private AudioHalListener mAudioListener = new AudioHalListener() {
        private static final int STREAM_CALL_STATE = 1;
        private static final int EVENT_TYPE_STREAMING = 1;
        private static final int EVENT_TYPE_MUTE = 2;
        private static final int EVENT_TYPE_GAIN = 3;
        private static final int EVENT_DATA_IDLE = 0;
        private static final int EVENT_DATA_ACTIVE = 1;
        private static final int EVENT_DATA_USB_ENUMERATION = 2;
        private static final int EVENT_DATA_RING = 3;
        private static final int EVENT_DATA_ON_HOLD = 4;


        @Override
        public void notifyHIDCommand(int status, CommandData value) {
            switch (value.commandIndex) {
                case 1025:
                    Log.d(TAG, "Recieved mute event from Micpod");
                    mAnalyticsManager.onMicPodPressed();
                    break;

                case 1026:
                    Log.d(TAG, "Received micpod connection event");
                    // A nonzero first payload byte is reported as connected.
                    mListener.notifyListeners(listener -> listener.onMicpodConnectionChanged(
                            value.data.get(0) != 0)
                    );
                    break;

                case 1539:
                    Log.d(TAG, "Received status from audio board " + value.data.get(0));
                    // Cancels the pending missed-health timer before posting the code, so a board
                    // that reports in time never produces MissedHealthStatus; the handler re-arms
                    // the timer.
                    mHandler.removeMessages(AudioBoardStatus.MissedHealthStatus.getValue());
                    // The Byte is unboxed and widened to the message what, so a byte above 0x7F
                    // arrives as a negative code.
                    mHandler.sendEmptyMessage(value.data.get(0));
                    break;

                case 286:
                    Log.d(TAG, "Recieved call state: " + value);
                    handleCallStateEvent(value);
                    break;
            }
        }

        // Payload layout: a stream id byte, an event type byte, then a little-endian short of
        // event data; fewer than 4 bytes throws. Being synchronized, it applies one event at a
        // time. An unknown id, type or call state returns before analytics is told.
        private synchronized void handleCallStateEvent(CommandData value) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(value.data.size());
            for (Byte b : value.data) {
                byteBuffer.put(b);
            }
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.position(0);
            Byte streamId = byteBuffer.get();
            Byte eventType = byteBuffer.get();
            short eventData = byteBuffer.getShort();

            Log.d(TAG, "handleCallStateEvent streamId: " + streamId + " eventType: " + eventType + " eventData: " + eventData);

            AudioStreamId streamIds = AudioStreamId.valueOf(streamId);
            if (streamIds == null) {
                Log.e(TAG, "Stream Id is unknown: " + streamId);
                return;
            }

            AudioStreamType streamType = AudioStreamType.valueOf(eventType);
            if (streamType == null) {
                Log.e(TAG, "Stream Type is unknown: " + eventType);
                return;
            }

            switch (streamType) {
                case Streaming:
                    CallState callState = CallState.valueOf(eventData);
                    if (callState == null) {
                        Log.e(TAG, "Call State is unknown: " + eventData);
                        return;
                    }

                    mCallState = callState;
                    mListener.notifyListeners(listener -> listener.onCallStateChanged(callState));
                    break;
                case Mute:
                    // Mute changes reach listeners only for the call-state stream.
                    if (streamIds == AudioStreamId.CallStateStream) {
                        mListener.notifyListeners(listener -> listener.onMuteChanged(eventData != 0));
                    }
                    break;
                case Gain:
                    // TODO Need to be added implementation
                    Log.d(TAG, "EventData for Gain eventType: " + eventData);
                    break;
                default:
                    break;
            }

            // Analytics gets every event that passed validation, including mute events from other
            // streams.
            mAnalyticsManager.onMicAndSpkStreamChanged(streamIds, streamType, eventData);
        }

        private CallState getEventValue(short eventData) {
            CallState state;

            switch (eventData) {
                case EVENT_DATA_IDLE:
                    state = CallState.Idle;
                    break;
                case EVENT_DATA_ACTIVE:
                    state = CallState.Active;
                    break;
                case EVENT_DATA_USB_ENUMERATION:
                    state = CallState.UsbEnumeration;
                    break;
                case EVENT_DATA_RING:
                    state = CallState.Ring;
                    break;
                case EVENT_DATA_ON_HOLD:
                    state = CallState.OnHold;
                    break;
                default:
                    state = CallState.Idle;
            }

            return state;
        }
    };
}
