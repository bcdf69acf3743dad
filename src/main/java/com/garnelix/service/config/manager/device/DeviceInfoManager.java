/*
 * Keeps one process-wide record of this device's identity, status, properties and attached
 * peripherals, and turns it into Device objects on request. Callers get a StateBuilder seeded from
 * the current state, change it, and apply it through updateDevice or updateAndGetDevice. Every
 * mutation and every Device build runs under one ReentrantLock. Each refresh rewrites the
 * system-derived properties and rebuilds the peripheral map from the current tap display and mic
 * pod list. The update status and the update schedule are written to secure settings and restored
 * by the constructor, so they survive a process restart.
 */
package com.garnelix.service.config.manager.device;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.garnelix.service.config.manager.micpod.MicpodPeripheral;
import com.garnelix.service.config.util.DeviceUtil;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.control.HwModel;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceAICVStatus;
import com.garnelix.syncdatamodel.model.device.DeviceDisplay;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;
import com.garnelix.syncdatamodel.model.device.DeviceType;
import com.garnelix.syncdatamodel.model.device.DeviceUpdateContext;
import com.garnelix.syncdatamodel.model.device.Peripheral;
import com.garnelix.syncdatamodel.model.device.PeripheralType;
import com.garnelix.syncdatamodel.model.device.UpdateJobDescription;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;
import com.garnelix.syncdatamodel.model.device.UpdateStatus;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetwork;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

/**
 * The maps and lists below are plain HashMap and ArrayList, so they are read and written only
 * while mLock is held, or before the instance is published by getInstance.
 */
@SuppressLint("NewApi")
@ThreadSafe
public final class DeviceInfoManager implements IDeviceInfoManager {

    private static final String TAG = "Logi_CfgS_" + DeviceInfoManager.class
            .getSimpleName();

    @NonNull
    private static final String DEVICE_NAME_KONG = "Rally Bar";
    @NonNull
    private static final String DEVICE_NAME_DIDDY = "Rally Bar Mini";
    @NonNull
    private static final String DEVICE_NAME_TAP = "Tap";
    /**
     * Firmware reported until a builder sets one, restored by clear(), and also used as the tap
     * component's firmware.
     */
    @NonNull
    private static final String DEFAULT_FIRMWARE = "0.0.0";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile DeviceInfoManager sInstance;

    @NonNull
    private final Context mContext;

    /**
     * Holds the UpdateStatus enum name as plain text in Settings.Secure.
     */
    private static final String UPDATE_STATUS_SETTINGS_KEY = "config_service_update_status";
    /**
     * Holds the UpdateSchedule as a Gson JSON string, or null when no schedule is set.
     */
    private static final String UPDATE_SCHEDULE_SETTINGS_KEY = "config_service_update_schedule";

    /**
     * Product Model
     */
    @NonNull
    private static final String PRODUCT_MODEL = "ro.product.model";

    /**
     * Product brand
     */
    @NonNull
    private static final String OS_PREF = "ro.product.brand";

    /**
     * Incremental build version
     */
    @NonNull
    private static final String OS_VERSION = "ro.build.version.incremental";

    /**
     * [ro.product.cpu.abi]: [arm64-v8a]
     */
    @NonNull
    private static final String PROCESSOR = "ro.product.cpu.abi";

    /**
     * Vendor manufacturer
     */
    @NonNull
    private static final String MANUFACTURER = "ro.product.vendor.manufacturer";

    /**
     * Serial number
     */
    @NonNull
    private static final String SERIAL_NO = "ro.serialno";


    /**
     * Build Type
     */
    @NonNull
    private static final String BUILD_TYPE = "ro.build.type";
    /**
     * Read once at construction and used as the self component id and in dump output.
     */
    @NonNull
    private final String mDeviceId = DeviceUtil.getMacAddress();
    @NonNull
    private volatile String mFirmwareVersion = DEFAULT_FIRMWARE;
    /**
     * A null value means no tap is connected, and addTapPeripheral then drops the TAP peripheral
     * entry.
     */
    @NonNull
    private final AtomicReference<TapPeripheral> mTapDisplay = new AtomicReference<>();
    /**
     * Replaced wholesale by updateDevice; builders take this same list reference rather than a
     * copy.
     */
    @NonNull
    private List<MicpodPeripheral> mMicpods = Collections.emptyList();
    @NonNull
    private volatile Component.Status mComponentStatus = Component.Status.UNKNOWN;
    /**
     * Seeded from the persisted value by getInitialUpdateStatus and written back only when
     * updateDevice changes it.
     */
    @NonNull
    private volatile UpdateStatus mComponentUpdateStatus;
    @NonNull
    private volatile DeviceUpdateContext mDeviceUpdateContext = DeviceUpdateContext.IDLE;
    /**
     * Starts in UNKNOWN mode until a builder supplies an AICV status.
     */
    @NonNull
    private volatile DeviceAICVStatus mDeviceAICVStatus
            = new DeviceAICVStatus(DeviceAICVMode.UNKNOWN, -1L);
    @Nullable
    private volatile UpdateSchedule mUpdateSchedule = null;
    /**
     * Rebuilt on each updateDevice: cleared, refilled by updateProperties, then overlaid with the
     * builder's entries, so builder values win on a shared key.
     */
    @NonNull
    private final Map<String, String> mProperties = new HashMap<>();
    @NonNull
    private final List<DeviceDisplay> mDisplays = new ArrayList<>();
    @NonNull
    private final List<DeviceNetwork> mNetworks = new ArrayList<>();
    /**
     * Merged with putAll on every update and never cleared here, so an entry stays until a later
     * builder overwrites the same peripheral id.
     */
    @NonNull
    private final Map<String, UpdateJobDescription> mUpdateJobDescriptionsMap = new HashMap<>();
    /**
     * May be null; newDeviceInstance then reports no product id.
     */
    @Nullable
    private final Integer mPid;

    @NonNull
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Keyed by peripheral type and converted to string keys when a Device is built.
     */
    @NonNull
    private final Map<PeripheralType, Peripheral> mPeripheralMap = new HashMap<>();

    /**
     * The order matters: mPid and both persisted values are loaded here, and getInstance fills the
     * properties afterwards.
     */
    private DeviceInfoManager(@NonNull Context context) {
        this.mContext = context;
        mPid = DeviceUtil.getUsbPid(mContext);
        mComponentUpdateStatus = getInitialUpdateStatus();
        mUpdateSchedule = getSavedUpdateSchedule();
    }

    /**
     * Only UP_TO_DATE and UPDATE_AVAILABLE are restored. Any other stored name maps to UP_TO_DATE;
     * for example, a stored "UPDATE_IN_PROGRESS" comes back as UP_TO_DATE. A missing, empty or
     * unparsable value gives UNKNOWN.
     */
    @NonNull
    private UpdateStatus getInitialUpdateStatus() {
        ContentResolver cr = mContext.getContentResolver();
        if (cr != null) {
            String micUpdateStatus = Settings.Secure.getString(cr, UPDATE_STATUS_SETTINGS_KEY);
            if (!TextUtils.isEmpty(micUpdateStatus)) {
                try {
                    // valueOf throws for a name that is not in the enum; the catch below turns
                    // that into UNKNOWN.
                    UpdateStatus status = UpdateStatus.valueOf(micUpdateStatus);
                    // Restore only valid status. Otherwise send UP_TO_DATE
                    if (UpdateStatus.UP_TO_DATE.equals(status)
                            || UpdateStatus.UPDATE_AVAILABLE.equals(status)) {
                        Log.d(TAG, "getInitialUpdateStatus found: " + status);
                        return status;
                    } else {
                        Log.d(TAG,
                                "getInitialUpdateStatus sending UP_TO_DATE. Last state is " + status);
                        return UpdateStatus.UP_TO_DATE;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Unable to get previous updateState. Unknown will be left", e);
                }
            }
        }
        return UpdateStatus.UNKNOWN;
    }

    /**
     * Stores the enum name, so getInitialUpdateStatus can parse it back with valueOf.
     */
    private void saveUpdateStatus(@NonNull final UpdateStatus updateStatus) {
        ContentResolver cr = mContext.getContentResolver();
        if (cr != null) {
            Settings.Secure.putString(cr, UPDATE_STATUS_SETTINGS_KEY,
                    updateStatus.name());
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed.
     */
    @Nullable
    private UpdateSchedule getSavedUpdateSchedule() {
        String scheduleFromSettings =
                Settings.Secure.getString(mContext.getContentResolver(), UPDATE_SCHEDULE_SETTINGS_KEY);
        if (scheduleFromSettings == null) {
            return null;
        }
        try {
            return new Gson().fromJson(scheduleFromSettings, UpdateSchedule.class);
        } catch (Exception e) {
            // Erases the unreadable entry so later starts do not fail on it again.
            saveUpdateSchedule(null);
            return null;
        }
    }

    /**
     * A null schedule writes a null value, which getSavedUpdateSchedule reads back as no schedule.
     */
    private void saveUpdateSchedule(@Nullable final UpdateSchedule updateSchedule) {
        String schedule =
                (updateSchedule != null) ? new Gson().toJson(updateSchedule) : null;
        Settings.Secure.putString(mContext.getContentResolver(), UPDATE_SCHEDULE_SETTINGS_KEY,
                schedule);
    }

    /**
     * Only the first call's context is used; later contexts are ignored. The instance gets its
     * properties before it is assigned to sInstance, so no other thread can see it empty.
     */
    @NonNull
    public static DeviceInfoManager getInstance(@NonNull final Context context) {
        if (sInstance == null) {
            synchronized (DeviceInfoManager.class) {
                if (sInstance == null) {
                    final DeviceInfoManager instance = new DeviceInfoManager(context);
                    instance.updateProperties();
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }

    /**
     * Adds or overwrites keys but never removes any. From getDevice the map is not cleared first,
     * so a BLE MAC stored by an earlier call stays when the lookup now returns empty.
     */
    private void updateProperties() {
        mProperties.put(DeviceProperty.IP_ADDRESS.value, DeviceUtil.getIpAddress());
        mProperties.put(DeviceProperty.MAKE.value, SystemProperties.get(MANUFACTURER));
        mProperties.put(DeviceProperty.RAM_MEMORY.value, String.valueOf(DeviceUtil.getMemoryInGygabytes(mContext)));
        mProperties.put(DeviceProperty.OS.value, "Logi CollabOS");
        mProperties.put(DeviceProperty.PROCESSOR.value, SystemProperties.get(PROCESSOR));
        mProperties.put(DeviceProperty.SERIAL.value, Build.getSerial());
        mProperties.put(DeviceProperty.OS_VERSION.value, SystemProperties.get(OS_VERSION));
        mProperties.put(DeviceProperty.BUILD_TYPE.value, SystemProperties.get(BUILD_TYPE));

        // Runs in the middle because the tap step also writes tap MCU version keys into
        // mProperties.
        collectPeripheralsInfo();

        final String bleMacAddress = DeviceUtil.getBleMacAddress(mContext);
        if (!TextUtils.isEmpty(bleMacAddress)) {
            mProperties.put(DeviceProperty.BLE_MAC.value, bleMacAddress);
        }

        mProperties.put(DeviceProperty.MODEL.value, SystemProperties.get(PRODUCT_MODEL));
    }

    /**
     * The tap and mic pod steps each either put or remove their entry, so the map follows the
     * current tap and mic pod state on every refresh.
     */
    private void collectPeripheralsInfo(){
        addTapPeripheral();
        addCameraPeripheral();
        addMicPodPeripheral();
        addMicrophonePeripheral();
        addSpeakerPeripheral();
        addRemotePeripheral();
    }

    private void addRemotePeripheral() {
    }

    private void addSpeakerPeripheral() {
    }

    private void addMicrophonePeripheral() {
    }

    private void addMicPodPeripheral() {
        if(mMicpods.isEmpty()) {
            mPeripheralMap.remove(PeripheralType.MICPOD);
        } else {
            mPeripheralMap.put(PeripheralType.MICPOD, getMicpodPeripherals());
        }
    }

    /**
     * Each mic pod becomes an ONLINE component keyed by its id as a string. Its update status is
     * UPDATE_IN_PROGRESS while it is updating and UP_TO_DATE otherwise. For example, two pods with
     * one updating give two components, one of them in progress.
     */
    private Peripheral getMicpodPeripherals() {
        List<Component> components = mMicpods.stream()
                .map(micpod ->
                        new Component(String.valueOf(micpod.getId()),
                                null,
                                "Mic Pod",
                                micpod.getVersion(),
                                Collections.emptyMap(),
                                Component.Status.ONLINE,
                                micpod.isUpdating() ? UpdateStatus.UPDATE_IN_PROGRESS : UpdateStatus.UP_TO_DATE,
                                Collections.emptyList())
                ).collect(Collectors.toList());
        return new Peripheral(mMicpods.size(), mMicpods.size(), components);
    }

    private void addCameraPeripheral() {
    }

    private void addTapPeripheral() {
        // Reads the reference once, so the null check and the use see the same value.
        final var tapDisplay = mTapDisplay.get();
        if(tapDisplay != null) {
            mPeripheralMap.put(PeripheralType.TAP, getTapPeripheral(tapDisplay));
        } else {
            mPeripheralMap.remove(PeripheralType.TAP);
        }
    }

    /**
     * Also writes the tap's software and hardware versions into the manager's own properties, not
     * the component's. The timestamp property is the current time, so it changes on every refresh.
     */
    @NonNull
    private Peripheral getTapPeripheral(TapPeripheral tapDisplay) {
        final var properties = new HashMap<String, String>();
        properties.put(DeviceProperty.TAP_DISPLAY_TS.value, String.valueOf(System.currentTimeMillis()));
        properties.put(DeviceProperty.TAP_SERIAL.value, tapDisplay.getSerialId());
        mProperties.put(DeviceProperty.SW_VERSION_TAP_MCU.value, tapDisplay.getSwVersion());
        mProperties.put(DeviceProperty.HW_VERSION_TAP_MCU.value, tapDisplay.getHwVersion());
        final var tapComponent = new Component(String.valueOf(tapDisplay.getSerialId()),
                "0x0876",
                DEVICE_NAME_TAP,
                DEFAULT_FIRMWARE,
                properties,
                Component.Status.ONLINE,
                UpdateStatus.UP_TO_DATE,
                Collections.emptyList());
        return new Peripheral(1, 1, Collections.singletonList(tapComponent));
    }

    /**
     * Refreshes the system properties and peripherals on each call before building the snapshot,
     * all under the lock.
     */
    @NonNull
    @Override
    public Device getDevice() {
        try {
            mLock.lock();
            updateProperties();

            return newDeviceInstance();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Copies the builder's values onto the manager. The update status is persisted only when it
     * changes, while the schedule is written to settings on every call.
     */
    @Override
    public void updateDevice(@NonNull StateBuilder builder) {
        try {
            mLock.lock();
            mComponentStatus = builder.mComponentStatus;
            if (!mComponentUpdateStatus.equals(builder.mComponentUpdateStatus)) {
                mComponentUpdateStatus = builder.mComponentUpdateStatus;
                saveUpdateStatus(mComponentUpdateStatus);
            }
            mDeviceUpdateContext = builder.mDeviceUpdateContext;
            mDeviceAICVStatus = builder.mDeviceAICVStatus;
            mUpdateSchedule = builder.mUpdateSchedule;
            saveUpdateSchedule(mUpdateSchedule);

            mFirmwareVersion = builder.mFirmwareVersion;
            mProperties.clear();
            // Builders made by newStateBuilder always carry a non-null flag, so the tap reference
            // is always copied, including null when it was disconnected.
            if(builder.mIsTapConnected != null) {
                mTapDisplay.set(builder.mTapDisplay);
            }
            mMicpods = builder.mMicpods;
            // System keys are rewritten after the clear. A builder's removeProperty on one of
            // them, such as IP_ADDRESS, is undone here, while removal of any other key sticks.
            updateProperties();
            mProperties.putAll(new HashMap<>(builder.mProperties));
            // Null means the builder never called setDisplays, so the current list is kept.
            if(builder.mDisplays != null) {
                mDisplays.clear();
                mDisplays.addAll(builder.mDisplays);
            }

            // Null means the builder never touched networks; clearNetworks gives an empty list,
            // which empties them here.
            if (builder.mDeviceNetworks != null) {
                mNetworks.clear();
                mNetworks.addAll(builder.mDeviceNetworks);
            }

            mUpdateJobDescriptionsMap.putAll(builder.mUpdateJobDescriptionsMap);

        } finally {
            mLock.unlock();
        }
    }

    /**
     * ReentrantLock lets the nested updateDevice take the lock again, so the update and the
     * snapshot happen as one step with no other writer between them.
     */
    @NonNull
    @Override
    public Device updateAndGetDevice(@NonNull StateBuilder builder) {
        try {
            mLock.lock();
            updateDevice(builder);
            return newDeviceInstance();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Taken under the lock so the builder copies a consistent state. Values it carries are applied
     * as they stand, so changes made by others after it was created are overwritten.
     */
    @NonNull
    @Override
    public StateBuilder newStateBuilder() {
        try {
            mLock.lock();
            return new StateBuilder(this);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Callers must hold mLock. Only the properties map is copied here; the other collections go to
     * Device as they are.
     */
    @NonNull
    private Device newDeviceInstance() {
        Map<String, String> properties = new HashMap<>(mProperties);
        String modeStr = mProperties.get(DeviceProperty.DEVICE_MODE.value);
        // Overwritten in both branches below. The hosted variant is chosen only when the
        // DEVICE_MODE property names DeviceMode.DEVICE.
        DeviceType type = DeviceType.KONG;
        // Integer.toHexString gives lowercase digits with no padding, so a pid of 255 becomes
        // "0xff".
        String pid = (mPid != null) ? "0x" + Integer.toHexString(mPid) : null;
        String deviceName;
        if (isKong()) {
            deviceName = DEVICE_NAME_KONG;
            type = DeviceType.KONG;
            if (!TextUtils.isEmpty(modeStr) && DeviceMode.valueOf(modeStr) == DeviceMode.DEVICE) {
                type = DeviceType.HOSTED_KONG;
            }
        } else {
            deviceName = DEVICE_NAME_DIDDY;
            type = DeviceType.DIDDY;
            if (!TextUtils.isEmpty(modeStr) && DeviceMode.valueOf(modeStr) == DeviceMode.DEVICE) {
                type = DeviceType.HOSTED_DIDDY;
            }
        }
        Component selfComponent = new Component(
                mDeviceId,
                pid, /* USB Product ID */
                deviceName, /* Ex: Rally Bar / Rally Bar Mini */
                mFirmwareVersion,
                properties, /* Basic and user defined properties */
                mComponentStatus,
                mComponentUpdateStatus,
                Collections.emptyList()
        );

        // Converts the enum keys to their string values for the Device model.
        Map<String, Peripheral> peripherals = new HashMap<>();
        mPeripheralMap.forEach((peripheralType, peripheral) -> {
            peripherals.put(peripheralType.value, peripheral);
        });

        final var device = new Device(
                type,
                selfComponent,
                peripherals,
                mDisplays,
                mNetworks,
                mUpdateJobDescriptionsMap,
                mDeviceUpdateContext,
                mDeviceAICVStatus,
                mUpdateSchedule
        );

        Log.d(TAG, "newDeviceInstance " + device);

        return device;
    }

    private static boolean isKong() {
        return ServiceConfiguration.getHwModel() == HwModel.Kong;
    }

    /**
     * Resets status, tap, firmware, update context, properties and schedule in memory only.
     * Displays, networks, job descriptions, mic pods, AICV status and the peripheral map are left
     * unchanged, and the persisted settings are not touched.
     */
    public void clear() {
        try {
            mLock.lock();
            mComponentStatus = Component.Status.UNKNOWN;
            mComponentUpdateStatus = UpdateStatus.UNKNOWN;
            mTapDisplay.set(null);
            mFirmwareVersion = DEFAULT_FIRMWARE;
            mDeviceUpdateContext = DeviceUpdateContext.IDLE;
            mProperties.clear();
            mUpdateSchedule = null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Builds a fresh Device from the current fields without calling updateProperties first.
     * AtomicReference.toString prints the tap value it holds.
     */
    @Override
    public void dump(FileDescriptor fd, @NonNull PrintWriter fout, String[] args) {
        try {
            mLock.lock();
            final var device = newDeviceInstance();
            fout.append("\tDeviceId=").append(mDeviceId).println();
            fout.append("\tSelfDescriptor=").append(device.getSelfDescriptor().toString()).println();
            fout.append("\tDeviceType=").append(device.getType().getApiValue()).println();
            fout.append("\tFirmwareVersion=").append(mFirmwareVersion).println();
            fout.append("\tTapDisplay=").append(Objects.toString(mTapDisplay)).println();
            fout.append("\tAICVMode=").append(Objects.toString(mDeviceAICVStatus.getMode())).println();
            fout.append("\tUpdateSchedule=").append(Objects.toString(mUpdateSchedule)).println();
            fout.append("\tUpdateContext=").append(Objects.toString(mDeviceUpdateContext)).println();
            fout.append("\tComponentStatus=").append(Objects.toString(mComponentStatus)).println();
            fout.append("\tDisplays=").append(Objects.toString(mDisplays)).println();
            fout.append("\tUpdateJobDescriptionsMap=").append(Objects.toString(mUpdateJobDescriptionsMap)).println();
            fout.append("\tPid=").append(Objects.toString(mPid)).println();
            fout.append("\tNetworks=").append(Objects.toString(mNetworks)).println();
            fout.append("\tPeripherals ---------------").println();
            mPeripheralMap.entrySet().forEach(entry -> fout.append("\t\t")
                    .append(Objects.toString(entry.getKey()))
                    .append(" = ")
                    .append(Objects.toString(entry.getValue()))
                    .println());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Collects changes (if any) to DeviceInfoManager; they are applied through {@link
     * DeviceInfoManager#updateDevice(StateBuilder)}
     */
    public static final class StateBuilder {
        private Component.Status mComponentStatus;
        private UpdateStatus mComponentUpdateStatus;
        private String mFirmwareVersion;

        @Nullable
        private TapPeripheral mTapDisplay;
        /**
         * Set together with mTapDisplay, so a null tap value can still be told apart from not
         * having a flag at all.
         */
        @Nullable
        private Boolean mIsTapConnected;
        @NonNull
        private final Map<String, String> mProperties;
        @NonNull
        private final Map<String, UpdateJobDescription> mUpdateJobDescriptionsMap;
        /**
         * Stays null until setDisplays is called, which tells updateDevice to keep the manager's
         * displays.
         */
        @Nullable
        private List<DeviceDisplay> mDisplays;
        @Nullable
        private List<DeviceNetwork> mDeviceNetworks;
        @NonNull
        private DeviceUpdateContext mDeviceUpdateContext;
        @NonNull
        private DeviceAICVStatus mDeviceAICVStatus;
        /**
         * Starts as the manager's own list reference; setMicpods replaces it rather than changing
         * it in place.
         */
        @NonNull
        private List<MicpodPeripheral> mMicpods;

        @Nullable
        private UpdateSchedule mUpdateSchedule;

        /**
         * Copies both maps so builder edits stay private until applied. Displays and networks
         * start null, so applying leaves them unchanged unless they are set.
         */
        private StateBuilder(DeviceInfoManager manager) {
            this.mComponentStatus = manager.mComponentStatus;
            this.mComponentUpdateStatus = manager.mComponentUpdateStatus;
            this.mFirmwareVersion = manager.mFirmwareVersion;
            this.mProperties = new HashMap<>(manager.mProperties);
            this.mUpdateJobDescriptionsMap = new HashMap<>(manager.mUpdateJobDescriptionsMap);
            this.mDeviceUpdateContext = manager.mDeviceUpdateContext;
            this.mDeviceAICVStatus = manager.mDeviceAICVStatus;
            this.mMicpods = manager.mMicpods;
            this.mTapDisplay = manager.mTapDisplay.get();
            this.mIsTapConnected = mTapDisplay != null;
            this.mUpdateSchedule = manager.mUpdateSchedule;
        }

        public StateBuilder setFirmwareVersion(@NonNull String firmwareVersion) {
            this.mFirmwareVersion = firmwareVersion;
            return this;
        }

        public StateBuilder setComponentStatus(@NonNull Component.Status componentStatus) {
            this.mComponentStatus = componentStatus;
            return this;
        }

        public StateBuilder setComponentUpdateStatus(@NonNull UpdateStatus componentUpdateStatus) {
            this.mComponentUpdateStatus = componentUpdateStatus;
            return this;
        }

        public StateBuilder removeProperty(@NonNull DeviceProperty property) {
            this.mProperties.remove(property.value);
            return this;
        }

        public StateBuilder setProperty(@NonNull DeviceProperty property, @NonNull String value) {
            this.mProperties.put(property.value, value);
            return this;
        }

        public StateBuilder setUpdateJobDescription(@NonNull String peripheralId, @NonNull UpdateJobDescription description) {
            this.mUpdateJobDescriptionsMap.put(peripheralId, description);
            return this;
        }

        /**
         * Passing null records a disconnect, which removes the TAP peripheral when the builder is
         * applied.
         */
        public StateBuilder setTap(@Nullable TapPeripheral tapDisplay) {
            mIsTapConnected = tapDisplay != null;
            this.mTapDisplay = tapDisplay;
            return this;
        }

        /**
         * Copies the given list, so later changes by the caller are not applied.
         */
        public StateBuilder setDisplays(@NonNull List<DeviceDisplay> displays) {
            this.mDisplays = new ArrayList<>();
            this.mDisplays.addAll(displays);
            return this;
        }

        @NonNull
        public StateBuilder setUpdateContext(
                                             @NonNull DeviceUpdateContext deviceUpdateContext) {
            Objects.requireNonNull(deviceUpdateContext);
            this.mDeviceUpdateContext = deviceUpdateContext;
            return this;
        }

        @NonNull
        public StateBuilder setAICVStatus(@NonNull DeviceAICVStatus deviceAICVStatus) {
            Objects.requireNonNull(deviceAICVStatus);
            this.mDeviceAICVStatus = deviceAICVStatus;
            return this;
        }

        @NonNull
        public StateBuilder setUpdateSchedule(@Nullable UpdateSchedule updateSchedule) {
            this.mUpdateSchedule = updateSchedule;
            return this;
        }

        @NonNull
        public StateBuilder setMicpods(@NonNull List<MicpodPeripheral> micpods) {
            Objects.requireNonNull(micpods);
            this.mMicpods = micpods;
            return this;
        }

        @NonNull
        public Component.Status getComponentStatus() {
            return mComponentStatus;
        }

        @NonNull
        public UpdateStatus getComponentUpdateStatus() {
            return mComponentUpdateStatus;
        }

        @Nullable
        public UpdateSchedule getUpdateSchedule() {
            return mUpdateSchedule;
        }

        public int getPropertiesSize() {
            return mProperties.size();
        }

        /**
         * Returns the builder's live map, so the caller's edits change what updateDevice will
         * apply.
         */
        public Map<String, String> getProperties() {
            return mProperties;
        }

        @Nullable
        public UpdateJobDescription getUpdateJobDescription(String peripheralId) {
            return mUpdateJobDescriptionsMap.get(peripheralId);
        }

        /**
         * Creates the list on first use, so the manager's networks are replaced only once a
         * network has been added or cleared.
         */
        public void addNetwork(@NonNull final DeviceNetwork deviceNetwork) {
            if (mDeviceNetworks == null) {
                mDeviceNetworks = new ArrayList<>();
            }
            mDeviceNetworks.add(deviceNetwork);
        }

        public void clearNetworks() {
            mDeviceNetworks = new ArrayList<>();
        }

        @Override
        public String toString() {
            return "StateBuilder{" + "mComponentStatus=" + mComponentStatus + ", " +
                    "mComponentUpdateStatus=" + mComponentUpdateStatus + ", " +
                    "mDeviceUpdateContext=" + mDeviceUpdateContext + ", " +
                    "mDeviceAICVStatus=" + mDeviceAICVStatus + ", " +
                    "mUpdateSchedule=" + mUpdateSchedule + ", " +
                    "mFirmwareVersion='" + mFirmwareVersion + '\'' +
                    ", isTapConnected='" + mIsTapConnected + '\'' +
                    ", " + "mTapDisplay='" + mTapDisplay + '\'' +
                    ", mMicpods='" + mMicpods + '\'' +
                    ", mProperties=" + Collections.singletonList(mProperties) +
                    ", mDeviceNetworks=" + Collections.singletonList(mDeviceNetworks) +
                    '}';
        }
    }
}
