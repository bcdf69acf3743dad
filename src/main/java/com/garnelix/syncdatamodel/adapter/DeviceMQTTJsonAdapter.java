/*
 * Turns a Device into the JSON payload sent over MQTT. The payload is an array whose first element
 * is a host object built from the device's self-descriptor, its property map and its nested
 * models, and whose optional second element describes a TAP peripheral. serialize fills the host
 * object through a chain of add* helpers, most of which skip empty values so that absent data
 * simply drops its key. The property map fetched once in serialize is passed to several helpers
 * and is only read. The conversion runs one way only: deserialize always throws.
 */
package com.garnelix.syncdatamodel.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceDisplay;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;
import com.garnelix.syncdatamodel.model.device.Peripheral;
import com.garnelix.syncdatamodel.model.device.PeripheralType;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetwork;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkIpInfo;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkProperties;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkProxy;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkStatus;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Silences lint's API-level checks for the Map.getOrDefault, forEach, stream and Optional calls
 * below; it does not make those calls available on platforms that lack them.
 */
@SuppressLint("NewApi")
public class DeviceMQTTJsonAdapter implements JsonSerializer<Device>, JsonDeserializer<Device> {
	/**
	 * Log tag used by every error and verbose message this adapter writes.
	 */
	public static final String TAG = "Logi_CDMDMQTTJA";

	/**
	 * Keys of the host object. Some share a literal with keys in nested objects ("name", "status",
	 * "ip", "ts"); that is harmless because each is written into a different JsonObject.
	 */
	private static final String UID = "uid";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String FUNCTIONS = "functions";
	private static final String ROOM_NAME = "roomName";
	private static final String SW = "sw";
	private static final String ASW = "asw";
	private static final String ASWTS = "aswts";
	private static final String MANIFEST_VERSION = "manifest";
	private static final String NEXT_MANIFEST_VERSION = "nextManifest";
	private static final String MAKE = "make";
	private static final String MODEL = "model";
	private static final String PROC = "proc";
	private static final String RAM = "ram";
	private static final String OS = "os";
	private static final String OSV = "osv";
	private static final String IP = "ip";
	private static final String STATUS = "status";
	private static final String UPDATE_STATUS = "updateStatus";
	private static final String UPDATE_ERROR_CODE = "updateErrorCode";
	private static final String UPDATE_ERROR_TS = "updateErrorTs";
	private static final String UPDATE_SCHEDULE = "updateSchedule";
	private static final String SERIAL = "serial";
	private static final String UPDATE_PROGRESS = "updateProgress";
	private static final String PID = "pid";
	private static final String VID = "vid";
	private static final String PTHW = "pthw";
	private static final String PTV = "ptv";
	private static final String ZFHW = "zfhw";
	private static final String ZFV = "zfv";
	private static final String HKHW = "hkhw";
	private static final String HW = "hw";
	private static final String BUILD_TYPE = "buildType";
	private static final String HKV = "hkv";
	private static final String AHW = "ahw";
	private static final String AV = "av";
	private static final String PERIPHERALS = "peripherals";
	private static final String COUNT = "count";
	private static final String ACTUAL = "actual";
	private static final String EXPECTED = "expected";
	private static final String DATA = "data";
	private static final String DISPLAYS = "displays";
	private static final String DISPLAY_NAME = "name";
	private static final String DISPLAY_RESOLUTION = "resolution";
	private static final String DISPLAY_REFRESH_RATE = "refreshRate";

	/**
	 * Keys inside the regionalSettings object; the timestamp is written as the string held in the
	 * property, not parsed to a number.
	 */
	private static final String REGIONAL_SETTINGS = "regionalSettings";
	private static final String REGIONAL_SETTINGS_TIMESTAMP = "ts";
	private static final String REGIONAL_SETTINGS_TIMEZONE = "tz";
	private static final String REGIONAL_SETTINGS_COUNTRY = "country";
	private static final String REGIONAL_SETTINGS_LANGUAGE = "lang";

	/**
	 * Keys of the TAP element and of its nested displaySettings object.
	 */
	private static final String TAP_HDMIV = "hdmiv";
	private static final String TAP_MCUV = "mcuv";
	private static final String TAP_BRT = "brt";
	private static final String TAP_TS = "ts";
	private static final String TAP_DISPLAY = "displaySettings";
	private static final String RIGHTSIGHT = "rightSight";

	/**
	 * Public keys of the wifi and ethernet objects and of their nested proxy and ip objects.
	 */
	public static final String  NETWORK_WI_FI = "wifi";
	public static final String  NETWORK_WI_FI_NETWORKS = "networks";
	public static final String  NETWORK_ETHERNET = "ethernet";

	public static final String  NETWORK_STATUS = "status";
	public static final String  NETWORK_IP_V4 = "ip";
	public static final String  NETWORK_IP_V6 = "ipv6";
	public static final String  NETWORK_TS = "ts";
	public static final String  NETWORK_ADDRESS = "address";
	public static final String  NETWORK_SUBNET_MASK = "subnetMask";
	public static final String  NETWORK_GATEWAY = "gateway";
	public static final String  NETWORK_DNS1 = "dns1";
	public static final String  NETWORK_DNS2 = "dns2";
	public static final String  NETWORK_MODE = "mode";
	public static final String  NETWORK_PROXY = "proxy";
	public static final String  NETWORK_PROXY_MODE = "mode";
	public static final String  NETWORK_PROXY_SERVER = "server";
	public static final String  NETWORK_PROXY_PORT = "port";
	public static final String  NETWORK_SSID = "ssid";
	public static final String  NETWORK_SIGNAL = "signal";
	public static final String  NETWORK_FREQ = "freq";
	public static final String  NETWORK_SECURITY = "security";
	public static final String  NETWORK_ERROR_CODE = "errorCode";
	/**
	 * Keys of the bt object, whose "on" value is 0 or 1.
	 */
	public static final String BLUETOOTH ="bt";
	public static final String BLUETOOTH_ON ="on";
	public static final String BLUETOOTH_ERROR_CODE ="errorCode";
	public static final String BLUETOOTH_TS ="ts";

	@Override
	@NonNull
	public JsonElement serialize(@NonNull Device src, @NonNull Type typeOfSrc, @NonNull JsonSerializationContext context) {
		// The root is an array, not an object, so the TAP data can travel as a sibling element
		// next to the host object.
		JsonArray rootArray = new JsonArray();
		JsonObject hostObject = new JsonObject();
		Component self = src.getSelfDescriptor();
		// One property map feeds most host keys; each lookup yields null for an absent key, and
		// the add helpers then leave that key out.
		Map<String, String> properties = self.getProperties();

		// type, status and updateStatus are written unconditionally, so the device type, self
		// status and update status are expected to be non-null here.
		hostObject.addProperty(TYPE, src.getType().getApiValue());
		hostObject.addProperty(STATUS, self.getStatus().value);
		hostObject.addProperty(UPDATE_STATUS, self.getUpdateStatus().value);
		addIfNotEmpty(hostObject, UPDATE_ERROR_CODE, properties.get(DeviceProperty.UPDATE_ERROR_CODE.value));
		// Error timestamp goes through addLongIfNotEmpty, so it appears as a JSON number, or not
		// at all if the string does not parse as a long.
		addLongIfNotEmpty(hostObject, UPDATE_ERROR_TS, properties.get(DeviceProperty.UPDATE_ERROR_TS.value));
		addUpdateSchedule(src, hostObject);
		addIfNotEmpty(hostObject, UID, self.getUid());
		addIfNotEmpty(hostObject, NAME, self.getName());
		addIfNotEmpty(hostObject, SW, properties.get(DeviceProperty.COLLABOS_VERSION.value));
		addIfNotEmpty(hostObject, ASW, properties.get(DeviceProperty.COLLABOS_NEXT_VERSION.value));
		addIfNotEmpty(hostObject, MANIFEST_VERSION, self.getFirmwareVersion());
		addIfNotEmpty(hostObject, NEXT_MANIFEST_VERSION, properties.get(DeviceProperty.NEXT_FIRMWARE_VERSION.value));
		addIfNotEmpty(hostObject, ROOM_NAME, properties.get(DeviceProperty.ROOM_NAME.value));
		addIfNotEmpty(hostObject, MAKE, properties.get(DeviceProperty.MAKE.value));
		addIfNotEmpty(hostObject, MODEL, properties.get(DeviceProperty.MODEL.value));
		addIfNotEmpty(hostObject, PROC, properties.get(DeviceProperty.PROCESSOR.value));
		addIfNotEmpty(hostObject, RAM, properties.get(DeviceProperty.RAM_MEMORY.value));
		addIfNotEmpty(hostObject, OS, properties.get(DeviceProperty.OS.value));
		addIfNotEmpty(hostObject, OSV, properties.get(DeviceProperty.OS_VERSION.value));
		addIfNotEmpty(hostObject, IP, properties.get(DeviceProperty.IP_ADDRESS.value));
		addIfNotEmpty(hostObject, SERIAL, properties.get(DeviceProperty.SERIAL.value));
		addIfNotEmpty(hostObject, PID, self.getPid());
		addIfNotEmpty(hostObject, VID, self.getVid());
		addIfNotEmpty(hostObject, BUILD_TYPE, properties.get(DeviceProperty.BUILD_TYPE.value));
		String hwVersion = properties.get(DeviceProperty.HW_VERSION_ANDROID.value);
		if (!TextUtils.isEmpty(hwVersion)) {
			// String.replace removes every occurrence of the literal, not just a leading one; a
			// value that becomes empty is then skipped by addIfNotEmpty.
			hwVersion = hwVersion.replace("qcom.", "");
			addIfNotEmpty(hostObject, HW, hwVersion);
		}

		//STM device section
		addIfNotEmpty(hostObject, PTV, properties.get(DeviceProperty.SW_VERSION_STM_PT.value));
		addIfNotEmpty(hostObject, PTHW, properties.get(DeviceProperty.HW_VERSION_STM_PT.value));
		addIfNotEmpty(hostObject, ZFV, properties.get(DeviceProperty.SW_VERSION_STM_ZF.value));
		addIfNotEmpty(hostObject, ZFHW, properties.get(DeviceProperty.HW_VERSION_STM_ZF.value));
		addIfNotEmpty(hostObject, HKV, properties.get(DeviceProperty.SW_VERSION_STM_HK.value));
		addIfNotEmpty(hostObject, HKHW, properties.get(DeviceProperty.HW_VERSION_STM_HK.value));
		addIfNotEmpty(hostObject, AV, properties.get(DeviceProperty.SW_VERSION_AUDIO.value));
		addIfNotEmpty(hostObject, AHW, properties.get(DeviceProperty.HW_VERSION_AUDIO.value));

		// Progress and aswts are numeric strings: "42" becomes the number 42, while "4.2" fails
		// Long.valueOf, is logged, and the key is omitted.
		String updateProgress = properties.get(DeviceProperty.UPDATE_PROGRESS.value);
		addLongIfNotEmpty(hostObject, UPDATE_PROGRESS, updateProgress);

		String aswts = properties.get(DeviceProperty.ASWTS.value);
		addLongIfNotEmpty(hostObject, ASWTS, aswts);
		//add extract peripherals section
		Map<String, Peripheral> peripherals = src.getPeripherals();
		// The same peripherals map is handed to addTapInfo at the end, which emits the TAP entry
		// that addPeripheralInfo leaves out.
		addPeripheralInfo(peripherals, hostObject);
		//add displays section
		addDisplayInfo(src, hostObject);
		//add regional settings section
		addRegionalSettings(self, hostObject);

		addWiFiNetwork(src, properties, hostObject);
		addEthernetNetwork(src, properties, hostObject);
		//add bluetooth settings
		addBluetooth(src, properties, hostObject);
		//add rightSight settings
		addRightSight(src, properties, hostObject);

		// The host object must be added first so it is element 0; addTapInfo may append a second
		// element after it.
		rootArray.add(hostObject);
		addTapInfo(properties, peripherals, rootArray);
		return rootArray;
	}

	/**
	 * Encodes the camera mode as on/mode/status flags. DISABLED and UNKNOWN give on=0 with no mode
	 * key; DYNAMIC gives on=1, mode=0; AT_CALL_STARTUP gives on=1, mode=1. status is 1 in each
	 * listed case, and a mode outside them leaves only ts.
	 */
	private void addRightSight(@NonNull Device src,
							   @NonNull Map<String, String> properties,
							   @NonNull JsonObject hostObject) {
		DeviceAICVMode aicvMode = src.getAicvStatus().getMode();
		long timestamp = src.getAicvStatus().getTimestamp();
		JsonObject rightSightNode = new JsonObject();
		switch (aicvMode){
			case DISABLED:
			case UNKNOWN:
				rightSightNode.addProperty("on",0);
				rightSightNode.addProperty("status",1);
				break;
			case DYNAMIC:
				rightSightNode.addProperty("on",1);
				rightSightNode.addProperty("mode",0);
				rightSightNode.addProperty("status",1);
				break;
			case AT_CALL_STARTUP:
				rightSightNode.addProperty("on",1);
				rightSightNode.addProperty("mode",1);
				rightSightNode.addProperty("status",1);
				break;
		}
		// The timestamp is added whatever the mode, so the rightSight node is always present in
		// the host object.
		rightSightNode.addProperty("ts",timestamp);
		hostObject.add(RIGHTSIGHT,rightSightNode);
	}

	private void addUpdateSchedule(@NonNull Device src, @NonNull JsonObject hostObject) {
		// With no schedule the updateSchedule key is absent from the payload entirely.
		if(src.getUpdateSchedule()==null) return;
		UpdateSchedule schedule = src.getUpdateSchedule();
		JsonObject updateScheduleNode = new JsonObject();
		updateScheduleNode.addProperty("sw", schedule.sw);
		updateScheduleNode.addProperty("swts", schedule.swts);
		updateScheduleNode.addProperty("manifest", schedule.manifest);
		updateScheduleNode.addProperty("ts", schedule.ts);
		// The when window is nested only if set; the other four schedule fields are always written
		// once a schedule exists.
		if(schedule.when!=null) {
			JsonObject timeNode = new JsonObject();
			timeNode.addProperty("from", schedule.when.from);
			timeNode.addProperty("to", schedule.when.to);
			updateScheduleNode.add("when", timeNode);
		}
		hostObject.add(UPDATE_SCHEDULE, updateScheduleNode);
	}

	private void addBluetooth(@NonNull Device src, @NonNull Map<String, String> properties, @NonNull JsonObject hostObject) {

		JsonObject bluetoothObject = new JsonObject();
		// on is 1 only when the stored property equals "true" ignoring case; a missing, empty or
		// any other value gives 0.
		boolean isBluetoothEnabled = String.valueOf(true).equalsIgnoreCase(properties.get(DeviceProperty.BLUETOOTH_ENABLED.value));
		bluetoothObject.addProperty(BLUETOOTH_ON, isBluetoothEnabled ? 1:0);
		try {
			// The current time is the fallback only when the key is absent; a key mapped to null
			// returns null, which the check below skips.
			String btTimestamp = properties.getOrDefault(DeviceProperty.BLUETOOTH_TIMESTAMP.value, String.valueOf(System.currentTimeMillis()));
			if(btTimestamp!=null) {
				long ts = Long.parseLong(btTimestamp);
				bluetoothObject.addProperty(BLUETOOTH_TS, ts);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		hostObject.add(BLUETOOTH, bluetoothObject);
	}

	/**
	 * An empty map adds no peripherals key at all; otherwise each non-TAP entry becomes a child
	 * object named by its map key.
	 */
	private void addPeripheralInfo(@NonNull Map<String, Peripheral> peripherals, @NonNull JsonObject hostObject) {
		if (!peripherals.isEmpty()) {
			JsonObject peripheralsJson = new JsonObject();
			peripherals.forEach((key, value) -> {
				//TAP info added to root of root array
				if(key.equals(PeripheralType.TAP.value)) return;
				JsonObject peripheralInfo = new JsonObject();
				JsonObject countObject = new JsonObject();
				JsonArray dataArray = new JsonArray();

				countObject.addProperty(ACTUAL, value.getActualCount());
				countObject.addProperty(EXPECTED, value.getExpectedCount());

				List<Component> subComponents = value.getSubcomponents();
				// Each subcomponent becomes one data entry; status and updateStatus are always
				// written, identifiers and firmware version only when non-empty.
				subComponents.forEach(subComponent -> {
					JsonObject dataInfo = new JsonObject();
					dataInfo.addProperty(STATUS, subComponent.getStatus().value);
					dataInfo.addProperty(UPDATE_STATUS, subComponent.getUpdateStatus().value);
					addIfNotEmpty(dataInfo, UID, subComponent.getUid());
					addIfNotEmpty(dataInfo, PID, subComponent.getPid());
					addIfNotEmpty(dataInfo, VID, subComponent.getVid());
					addIfNotEmpty(dataInfo, NAME, subComponent.getName());
					addIfNotEmpty(dataInfo, SW, subComponent.getFirmwareVersion());

					dataArray.add(dataInfo);
				});

				peripheralInfo.add(COUNT, countObject);
				peripheralInfo.add(DATA, dataArray);

				peripheralsJson.add(key, peripheralInfo);
			});

			hostObject.add(PERIPHERALS, peripheralsJson);
		}
	}

	/**
	 * Unlike peripherals, the displays array is always added, even when the device reports no
	 * displays.
	 */
	private void addDisplayInfo(@NonNull Device src, @NonNull JsonObject hostObject) {
		List<DeviceDisplay> displays = src.getDisplays();
		JsonArray displaysJsonArray = new JsonArray();
		displays.forEach(display -> {
			JsonObject displayObject = new JsonObject();
			addIfNotEmpty(displayObject, DISPLAY_NAME, display.getName());
			// Resolution is one string built from width and height, e.g. 1920 and 1080 give "1920
			// x 1080".
			displayObject.addProperty(DISPLAY_RESOLUTION, display.getWidth() + " x " + display.getHeight());
			displayObject.addProperty(DISPLAY_REFRESH_RATE, display.getRefreshRate());
			displaysJsonArray.add(displayObject);
		});
		hostObject.add(DISPLAYS, displaysJsonArray);
	}

	private void addRegionalSettings(@NonNull Component self, @NonNull JsonObject hostObject) {
		String country = self.getProperty(DeviceProperty.REGIONAL_SETTING_COUNTRY.value);
		String language = self.getProperty(DeviceProperty.REGIONAL_SETTING_LANGUAGE.value);
		String timezone = self.getProperty(DeviceProperty.REGIONAL_SETTING_TIMEZONE.value);
		String regionalSettingsTs = self.getProperty(DeviceProperty.REGIONAL_SETTING_CHANGED_TS.value);
		// The object is written when at least one of country, language or timezone is set; a
		// timestamp on its own does not trigger it.
		if (!(TextUtils.isEmpty(country) && TextUtils.isEmpty(language) && TextUtils.isEmpty(timezone))) {
			JsonObject regionalSettings = new JsonObject();
			addIfNotEmpty(regionalSettings, REGIONAL_SETTINGS_COUNTRY, country);
			addIfNotEmpty(regionalSettings, REGIONAL_SETTINGS_LANGUAGE, language);
			addIfNotEmpty(regionalSettings, REGIONAL_SETTINGS_TIMEZONE, timezone);
			addIfNotEmpty(regionalSettings, REGIONAL_SETTINGS_TIMESTAMP, regionalSettingsTs);
			hostObject.add(REGIONAL_SETTINGS, regionalSettings);
		}
	}

	/**
	 * Appends a separate TAP element to the root array; nothing is added if the TAP peripheral is
	 * missing or has no subcomponents.
	 */
	private void addTapInfo(Map<String, String> properties, @NonNull Map<String, Peripheral> peripherals, @NonNull JsonArray rootArray) {
		Peripheral tapPeripheral = peripherals.get(PeripheralType.TAP.value);
		if(tapPeripheral==null||tapPeripheral.getSubcomponents().isEmpty()) return;
		JsonObject tapObject = new JsonObject();

		// Only the first subcomponent is described, even if more are attached.
		Component tapComponent = tapPeripheral.getSubcomponents().get(0);
		Map<String, String> tapProperties = tapComponent.getProperties();

		addIfNotEmpty(tapObject, NAME, tapComponent.getName());
		addIfNotEmpty(tapObject, PID, tapComponent.getPid());
		addIfNotEmpty(tapObject, VID, tapComponent.getVid());
		addIfNotEmpty(tapObject, UID, tapComponent.getUid());
		addIfNotEmpty(tapObject, SW, tapComponent.getFirmwareVersion());
		addIfNotEmpty(tapObject, STATUS, tapComponent.getStatus().value);
		addIfNotEmpty(tapObject, UPDATE_STATUS, tapComponent.getUpdateStatus().value);
		addIfNotEmpty(tapObject, TYPE, PeripheralType.TAP.value);
		addIfNotEmpty(tapObject, SERIAL, tapProperties.get(DeviceProperty.TAP_SERIAL.value));
		// The MCU version is read from the host device's property map, while serial and HDMI
		// version come from the TAP component's own properties.
		addIfNotEmpty(tapObject, TAP_MCUV, properties.get(DeviceProperty.SW_VERSION_TAP_MCU.value));
		addIfNotEmpty(tapObject, TAP_HDMIV, tapProperties.get(DeviceProperty.TAP_HDMIV.value));
		final String tapDisplayBrt = tapProperties.get(DeviceProperty.TAP_DISPLAY_BRT.value);
		final String tapDisplayTs = tapProperties.get(DeviceProperty.TAP_DISPLAY_TS.value);
		// displaySettings needs both brightness and timestamp to be non-empty.
		if(!(TextUtils.isEmpty(tapDisplayBrt)||TextUtils.isEmpty(tapDisplayTs))){
			try {
				JsonObject tapDisplayObject = new JsonObject();
				// Both values are parsed before the object is attached, so if either parse fails
				// displaySettings is left out and the failure is only logged at verbose level.
				tapDisplayObject.addProperty(TAP_BRT, Integer.valueOf(tapDisplayBrt));
				tapDisplayObject.addProperty(TAP_TS, Long.valueOf(tapDisplayTs));
				tapObject.add(TAP_DISPLAY, tapDisplayObject);
			}catch (NumberFormatException e){
				Log.v(TAG,e.getLocalizedMessage(),e);
			}
		}

		rootArray.add(tapObject);
	}

	private void addEthernetNetwork(@NonNull Device src, @NonNull Map<String, String> properties, @NonNull JsonObject hostObject) {
		// Only the first network of ETHERNET type is used; with none, no ethernet key is written.
		Optional<DeviceNetwork> deviceNetworkOptional = src.getNetworks().stream().filter(deviceNetwork -> DeviceNetwork.DeviceNetworkType.ETHERNET.equals(deviceNetwork.getType())).findFirst();
		DeviceNetwork ethernetNetwork = deviceNetworkOptional.orElse(null);
		if (ethernetNetwork != null) {
			JsonObject ethernetNetworkJson = new JsonObject();
			addBaseNetworkInfo(ethernetNetworkJson, ethernetNetwork);
			hostObject.add(NETWORK_ETHERNET, ethernetNetworkJson);
		}
	}

	private void addWiFiNetwork(@NonNull Device src, @NonNull Map<String, String> properties, @NonNull JsonObject hostObject) {
		// Only the first WIFI network is used; later ones of the same type are ignored.
		Optional<DeviceNetwork> deviceNetworkOptional = src.getNetworks().stream().filter(deviceNetwork -> DeviceNetwork.DeviceNetworkType.WIFI.equals(deviceNetwork.getType())).findFirst();
		DeviceNetwork wiFiNetwork = deviceNetworkOptional.orElse(null);
		if (wiFiNetwork != null) {
			JsonObject networkJson = new JsonObject();
			// The base helper already writes status and ts; both keys are overwritten below, since
			// addProperty replaces an existing key in a JsonObject.
			addBaseNetworkInfo(networkJson, wiFiNetwork);
			DeviceNetworkProperties deviceNetworkProperties = wiFiNetwork.getDeviceNetworkProperties();

			addIfNotEmpty(networkJson, NETWORK_SSID, deviceNetworkProperties.getSsid());
			addIfNotEmpty(networkJson, NETWORK_SIGNAL, deviceNetworkProperties.getSignal());
			addIfNotEmpty(networkJson, NETWORK_FREQ, deviceNetworkProperties.getFrequency());
			addIfNotEmpty(networkJson, NETWORK_SECURITY, deviceNetworkProperties.getSecurity());
			addIfNotEmpty(networkJson, NETWORK_ERROR_CODE, deviceNetworkProperties.getErrorCode());

			// WiFi status follows the enabled flag first: if the property is not "true", status is
			// DISABLED even when the network reports connected; otherwise the network's own status
			// is used, with DISCONNECTED as the fallback for null.
			boolean isWiFiEnabled = String.valueOf(true).equalsIgnoreCase(properties.get(DeviceProperty.WI_FI_ENABLED.value));
			if (!isWiFiEnabled) {
				networkJson.addProperty(NETWORK_STATUS, DeviceNetworkStatus.DISABLED.apiValue);
			} else if (deviceNetworkProperties.getStatus() != null) {
				networkJson.addProperty(NETWORK_STATUS, deviceNetworkProperties.getStatus().apiValue);
			} else {
				networkJson.addProperty(NETWORK_STATUS, DeviceNetworkStatus.DISCONNECTED.apiValue);
			}

			networkJson.addProperty(NETWORK_TS, wiFiNetwork.getLastChangesTimestamp());

			hostObject.add(NETWORK_WI_FI, networkJson);
		}
	}

	/**
	 * Fills the fields shared by ethernet and WiFi: optional status, timestamp, and always a proxy
	 * object and IPv4 and IPv6 objects, even when their fields are all empty.
	 */
	public void addBaseNetworkInfo(@NonNull JsonObject networkJson, DeviceNetwork network) {
		DeviceNetworkProperties deviceNetworkProperties = network.getDeviceNetworkProperties();
		DeviceNetworkStatus status = deviceNetworkProperties.getStatus();
		if (status != null) {
			networkJson.addProperty(NETWORK_STATUS, status.apiValue);
		}
		networkJson.addProperty(NETWORK_TS, network.getLastChangesTimestamp());
		networkJson.add(NETWORK_PROXY, getProxyJsonObject(network.getDeviceNetworkProxy()));
		networkJson.add(NETWORK_IP_V4, getIpJsonObject(network.getDeviceNetworkIpV4Info()));
		networkJson.add(NETWORK_IP_V6, getIpJsonObject(network.getDeviceNetworkIpV6Info()));
	}

	@NonNull
	private JsonObject getProxyJsonObject(DeviceNetworkProxy deviceNetworkProxy) {
		JsonObject proxyObject = new JsonObject();
		// The proxy mode is always written; server and port appear only when present.
		proxyObject.addProperty(NETWORK_PROXY_MODE, deviceNetworkProxy.getType().apiValue);
		addIfNotEmpty(proxyObject, NETWORK_PROXY_SERVER, deviceNetworkProxy.getServer());
		addIfNotEmpty(proxyObject, NETWORK_PROXY_PORT, deviceNetworkProxy.getPort());

		return proxyObject;
	}

	@NonNull
	private JsonObject getIpJsonObject(@NonNull DeviceNetworkIpInfo deviceNetworkIpInfo) {
		JsonObject ipObject = new JsonObject();
		addIfNotEmpty(ipObject, NETWORK_ADDRESS, deviceNetworkIpInfo.getAddress());
		addIfNotEmpty(ipObject, NETWORK_SUBNET_MASK, deviceNetworkIpInfo.getSubnetMask());
		addIfNotEmpty(ipObject, NETWORK_GATEWAY, deviceNetworkIpInfo.getGateway());
		addIfNotEmpty(ipObject, NETWORK_DNS1, deviceNetworkIpInfo.getDns1());
		addIfNotEmpty(ipObject, NETWORK_DNS2, deviceNetworkIpInfo.getDns2());
		// The addressing mode comes from the info's type and is written as long as it is
		// non-empty.
		addIfNotEmpty(ipObject, NETWORK_MODE, deviceNetworkIpInfo.getType().api);

		return ipObject;
	}

	/**
	 * TextUtils.isEmpty treats both null and "" as empty, so neither produces a key.
	 */
	private void addIfNotEmpty(@NonNull JsonObject hostObject, @NonNull String key, @Nullable String value) {
		if (!TextUtils.isEmpty(value)) {
			hostObject.addProperty(key, value);
		}
	}

	/**
	 * The Integer overload checks only for null, so a value of 0 is still written; Java picks
	 * between the two overloads by the argument's static type.
	 */
	private void addIfNotEmpty(@NonNull JsonObject hostObject, @NonNull String key, @Nullable Integer value) {
		if (value != null) {
			hostObject.addProperty(key, value);
		}
	}


	/**
	 * Parses the string as a long so the value is sent as a JSON number; on failure the error is
	 * logged and the key is omitted rather than failing the whole serialization.
	 */
	private void addLongIfNotEmpty(@NonNull JsonObject hostObject, @NonNull String key, @Nullable String value) {
		if (!TextUtils.isEmpty(value)) {
			try {
				hostObject.addProperty(key, Long.valueOf(value));
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public Device deserialize(@NonNull JsonElement json, @NonNull Type typeOfT, @NonNull JsonDeserializationContext context) throws JsonParseException {
		// Any attempt to read a Device through this adapter ends in this exception, so JSON is
		// only ever produced, never consumed.
		throw new UnsupportedOperationException("Deserialization is not used. One way.");
	}
}
