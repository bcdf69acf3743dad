// Stand-in for the audio board behind the vendor logitech_hid@1.0 HAL: one in-process device that
// keeps what the set commands write, answers the get commands from it on the given callback
// (status 1, asynchronously, as the board does), and sends the board's own events (micpod button
// and plug, board status, USB stream events) to the registered callbacks. Tests drive those
// events with the public methods below, read what the board was last told to play or forward
// (tones, remote keys), and restart the HAL process (its links to death fire).
package vendor.fih.hardware.logitech_hid.V1_0;

import android.os.IHwBinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LogitechHidDevice implements Ilogitech_hid {

    private static final LogitechHidDevice INSTANCE = new LogitechHidDevice();

    /** Set command -> the get command that reads the same value back. */
    private static final Map<Short, Short> SET_TO_GET = new HashMap<>();
    /** Commands the board takes without anything to read back (tones, remote keys). */
    private static final List<Short> WRITE_ONLY = List.of(
            CommandIndex.CMD_SET_TONE_EVENT_TO_PLAY,
            CommandIndex.CMD_REMOTE_KEY_PRESSED,
            CommandIndex.CMD_REMOTE_KEY_RELEASE);

    static {
        SET_TO_GET.put(CommandIndex.CMD_SET_MIC_MUTE, CommandIndex.CMD_GET_MIC_CURRENT_MUTE);
        SET_TO_GET.put(CommandIndex.CMD_SET_MIC_GAIN, CommandIndex.CMD_GET_MIC_CURRENT_GAIN);
        SET_TO_GET.put(CommandIndex.CMD_SET_SPK_MUTE, CommandIndex.CMD_GET_SPK_CURRENT_MUTE);
        SET_TO_GET.put(CommandIndex.CMD_SET_SPK_GAIN, CommandIndex.CMD_GET_SPK_CURRENT_GAIN);
        SET_TO_GET.put(CommandIndex.CMD_DISABLE_AUDIO_PROCESS,
                CommandIndex.CMD_GET_AUDIO_PROCESS_DISABLE);
        SET_TO_GET.put(CommandIndex.CMD_SET_SPEAKER_LEVEL_PERCENTAGE,
                CommandIndex.CMD_GET_SPEAKER_LEVEL_PERCENTAGE);
        SET_TO_GET.put(CommandIndex.CMD_SET_MIC_LEVEL_PERCENTAGE,
                CommandIndex.CMD_GET_MIC_LEVEL_PERCENTAGE);
        SET_TO_GET.put(CommandIndex.CMD_SET_USAGE_MODE, CommandIndex.CMD_GET_USAGE_MODE);
        SET_TO_GET.put(CommandIndex.CMD_SET_MOTOR_STATUS_EVENTS,
                CommandIndex.CMD_GET_MOTOR_STATUS_EVENTS);
    }

    /** Topology replies hold this many records of 12 bytes; micpods use ids 0x21 and up. */
    private static final int TOPOLOGY_SLOTS = 5;
    private static final int TOPOLOGY_RECORD_SIZE = 12;
    private static final int FIRST_MICPOD_ID = 0x21;
    /** Replies go out a little after the command returns, as from the board's UART. */
    private static final long REPLY_DELAY_MS = 20;

    private final Map<Short, ArrayList<Byte>> mValues = new HashMap<>();
    private final Map<Short, ArrayList<Byte>> mWritten = new HashMap<>();
    private final Map<IHwBinder.DeathRecipient, Long> mDeathRecipients = new LinkedHashMap<>();
    private final Map<Integer, Ilogitech_hid_callback> mCallbacks = new LinkedHashMap<>();
    private final Map<Integer, Integer> mStreamStates = new HashMap<>();
    private int mNextCallbackId = 0;
    private int mMicpods = 0;
    private final ScheduledExecutorService mReplies = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "logitech_hid-standin");
        thread.setDaemon(true);
        return thread;
    });

    private LogitechHidDevice() {
    }

    public static LogitechHidDevice get() {
        return INSTANCE;
    }

    /** The link fires when a test restarts the HAL with {@link #restart()}. */
    @Override
    public synchronized boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        mDeathRecipients.put(recipient, cookie);
        return true;
    }

    @Override
    public synchronized boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        return mDeathRecipients.remove(recipient) != null;
    }

    @Override
    public synchronized int sendHIDCommand(short commandIndex, CommandData param,
            Ilogitech_hid_callback callback) {
        Short getIndex = SET_TO_GET.get(commandIndex);
        if (getIndex != null) {
            mValues.put(getIndex, param != null ? new ArrayList<>(param.data) : new ArrayList<>());
            return 0;
        }
        if (WRITE_ONLY.contains(commandIndex)) {
            mWritten.put(commandIndex, param != null ? new ArrayList<>(param.data) : new ArrayList<>());
            return 0;
        }
        ArrayList<Byte> reply = read(commandIndex);
        if (reply == null) {
            return 1;
        }
        if (callback != null) {
            CommandData response = newCommand(commandIndex, reply);
            mReplies.schedule(() -> callback.notifyHIDCommand(1, response), REPLY_DELAY_MS,
                    TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    @Override
    public synchronized int registerCallBackFunction(Ilogitech_hid_callback callback) {
        if (callback == null) {
            return -1;
        }
        int id = mNextCallbackId++;
        mCallbacks.put(id, callback);
        return id;
    }

    @Override
    public synchronized void unregisterCallBackFunction(int id) {
        mCallbacks.remove(id);
    }

    // ---- hardware side, for tests ----

    /** The micpod mute button is pressed. */
    public void pressMicpodButton() {
        sendEvent(CommandIndex.CMD_MICPOD_BUTTON_PRESSED, new ArrayList<>());
    }

    /** A micpod is plugged in (up to 5) or one is unplugged; the topology follows. */
    public void plugMicpod(boolean plugged) {
        synchronized (this) {
            mMicpods = Math.max(0, Math.min(TOPOLOGY_SLOTS, mMicpods + (plugged ? 1 : -1)));
        }
        sendEvent(CommandIndex.CMD_MICPOD_PNP_EVENTS, bytes(plugged ? 1 : 0));
    }

    /** The board reports its status (0..5). */
    public void reportBoardStatus(int status) {
        sendEvent(CommandIndex.CMD_NOTIFY_AUDIO_BOARD_STATUS, bytes(status));
    }

    /**
     * The USB host changes a stream: streamId 1 call, 2 speaker; type 1 streaming, 2 mute, 3 gain.
     * Streaming sets what the stream status answers, mute sets the mic (call stream) or speaker
     * mute.
     */
    public void reportStreamEvent(int streamId, int type, int value) {
        synchronized (this) {
            if (type == 1) {
                mStreamStates.put(streamId, value);
            } else if (type == 2) {
                mValues.put(streamId == 1 ? CommandIndex.CMD_GET_MIC_CURRENT_MUTE
                        : CommandIndex.CMD_GET_SPK_CURRENT_MUTE, bytes(value != 0 ? 1 : 0));
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) streamId).put((byte) type).putShort((short) value);
        ArrayList<Byte> data = new ArrayList<>();
        for (byte b : buffer.array()) {
            data.add(b);
        }
        sendEvent(CommandIndex.CMD_NOTIFY_USB_MIC_AND_SPEAKER_EVENTS, data);
    }

    /** Payload of the last tone or remote key command (CommandIndex), null if none came. */
    public synchronized ArrayList<Byte> lastWritten(short commandIndex) {
        ArrayList<Byte> data = mWritten.get(commandIndex);
        return data != null ? new ArrayList<>(data) : null;
    }

    /**
     * The HAL process restarts: it forgets the registered callbacks and every link to death
     * fires. The board itself keeps its values.
     */
    public void restart() {
        Map<IHwBinder.DeathRecipient, Long> recipients;
        synchronized (this) {
            mCallbacks.clear();
            recipients = new LinkedHashMap<>(mDeathRecipients);
            mDeathRecipients.clear();
        }
        recipients.forEach(IHwBinder.DeathRecipient::serviceDied);
    }

    // ---- internals ----

    /** Reply payload of a get command, null when the board does not know the command. */
    private ArrayList<Byte> read(short commandIndex) {
        if (commandIndex == CommandIndex.CMD_GET_USB_AUDIO_STREAM_STATUS) {
            boolean active = mStreamStates.values().stream().anyMatch(state -> state != 0);
            return bytes(active ? 1 : 0);
        }
        if (commandIndex == CommandIndex.CMD_AUDIO_DEVICE_TOPOLOGY) {
            ArrayList<Byte> data = new ArrayList<>();
            for (int slot = 0; slot < TOPOLOGY_SLOTS; slot++) {
                byte[] record = new byte[TOPOLOGY_RECORD_SIZE];
                if (slot < mMicpods) {
                    record[0] = (byte) (FIRST_MICPOD_ID + slot);
                    record[2] = (byte) slot;
                }
                for (byte b : record) {
                    data.add(b);
                }
            }
            return data;
        }
        if (!SET_TO_GET.containsValue(commandIndex)) {
            return null;
        }
        ArrayList<Byte> value = mValues.get(commandIndex);
        return value != null && !value.isEmpty() ? new ArrayList<>(value) : bytes(0);
    }

    private void sendEvent(short commandIndex, ArrayList<Byte> data) {
        List<Ilogitech_hid_callback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mCallbacks.values());
        }
        for (Ilogitech_hid_callback callback : callbacks) {
            callback.notifyHIDCommand(1, newCommand(commandIndex, data));
        }
    }

    private static CommandData newCommand(short commandIndex, ArrayList<Byte> data) {
        CommandData command = new CommandData();
        command.commandIndex = commandIndex;
        command.data = new ArrayList<>(data);
        return command;
    }

    private static ArrayList<Byte> bytes(int value) {
        ArrayList<Byte> data = new ArrayList<>();
        data.add((byte) value);
        return data;
    }
}
