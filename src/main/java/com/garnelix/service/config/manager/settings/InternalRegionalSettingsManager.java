/*
 * Publishes the device's country, timezone and language from secure settings as device properties,
 * together with a timestamp of their last change. start posts an initial collection and then
 * registers a content observer on the whole secure settings tree. The observer starts a fresh
 * collection only when the changed setting is one of the three regional keys. Each collection runs
 * on mHandler, reads mSource at that moment, sets or removes each property, and hands the builder
 * to updateDeviceAndNotify. stop unregisters the observer before calling the base stop.
 */
package com.garnelix.service.config.manager.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.config.util.TimestampUtil;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;

public class InternalRegionalSettingsManager extends BaseInternalSourcedManager<Context> {

    public InternalRegionalSettingsManager(@NonNull Handler handler,
                                           @NonNull IDeviceInfoManager deviceInfoManager,
                                           @NonNull IDeviceListener updateChangingListener) {
        super(handler, deviceInfoManager, updateChangingListener);
    }

    /**
     * Base URI of secure settings; a change to a setting is reported as this URI followed by the
     * setting's key.
     */
    private static final String SETTINGS_URL = "content://settings/secure/";

    private static final String COUNTRY = "country";
    private static final String TIMEZONE = "timezone";
    private static final String LANGUAGE = "language";
    private static final String DEVICE_PROVISIONED_URI = "logitech_device_provisioned";
    private static final String DEFAULT_APP = "default_app";
    private static final String DEFAULT_CONTROLLER_APP = "default_controller_app";
    private static final String ROOM_NAME = "room_name";
    private static final String SEAT_COUNT = "seat_count";
    private static final String ANALYTICS_CRASH_AUTO = "analytics_crash_auto";
    private static final String ANALYTICS_USER_ALLOW = "analytics_user_allow";
    private static final String WIFI_ENABLED = "wifi_enabled";
    private static final String BLUETOOTH_ENABLED = "bluetooth_enabled";

    /**
     * Passed to TimestampUtil together with the current regional values when working out the
     * change timestamp.
     */
    private static final String REGIONAL_SETTINGS_KEY = "regional_settings";

    @NonNull
    private final ContentObserver mSecureObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            String settingName = uri.getLastPathSegment();

            Log.v(getTag(), "Setting changed " + uri.toString());

            if (!TextUtils.isEmpty(settingName)) {
                switch (settingName) {
                    case COUNTRY:
                    case TIMEZONE:
                    case LANGUAGE:
                        // A change to any one of the three keys re-reads all three, so the
                        // published values always come from a single read.
                        collectAndNotifyRegionalSettings();
                        break;
                    default:
                        // Nothing to do
                        break;
                }
            }
        }
    };

    @Override
    public void start(@NonNull Context context) {
        super.start(context);

        // The collection is posted to mHandler rather than run inline.
        collectAndNotifyRegionalSettings();

        ContentResolver contentResolver = context.getContentResolver();
        Uri secureSettingsURI = Uri.parse(SETTINGS_URL);
        // Passing true reports changes to every key under the secure tree, which is why onChange
        // filters by key.
        contentResolver.registerContentObserver(secureSettingsURI, true, mSecureObserver);
    }

    @Override
    public void stop() {
        if (mSource != null) {
            mSource.getContentResolver().unregisterContentObserver(mSecureObserver);
        }

        super.stop();
    }

    private void collectAndNotifyRegionalSettings() {
        mHandler.post(() -> {
            // mSource is read when the task runs, not when it is posted; if it is null by then,
            // the collection is only logged.
            Context context = mSource;
            if (context != null) {
                DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();

                ContentResolver contentResolver = context.getContentResolver();
                String country = setPropertyIfExists(contentResolver, stateBuilder, DeviceProperty.REGIONAL_SETTING_COUNTRY, COUNTRY);
                String timezone = setPropertyIfExists(contentResolver, stateBuilder, DeviceProperty.REGIONAL_SETTING_TIMEZONE, TIMEZONE);
                String language = setPropertyIfExists(contentResolver, stateBuilder, DeviceProperty.REGIONAL_SETTING_LANGUAGE, LANGUAGE);

                // Settings that were empty are passed here as null.
                final long timestamp = TimestampUtil.getLastChangedTimestamp(contentResolver, REGIONAL_SETTINGS_KEY, country, timezone, language);
                // The timestamp is stored as a decimal string, e.g. 42 becomes "42".
                stateBuilder.setProperty(DeviceProperty.REGIONAL_SETTING_CHANGED_TS, String.valueOf(timestamp));

                updateDeviceAndNotify(stateBuilder);
            } else {
                Log.e(getTag(), "collectInfo failed. Context is NULL");
            }
        });
    }

    @Nullable
    private String setPropertyIfExists(@NonNull ContentResolver contentResolver,
                                       @NonNull DeviceInfoManager.StateBuilder stateBuilder,
                                       @NonNull DeviceProperty property,
                                       @NonNull String settingUrl) {
        // A missing setting and an empty one are handled the same way: the property is removed
        // rather than set to an empty string, and null is returned.
        String value = Settings.Secure.getString(contentResolver, settingUrl);
        if (!TextUtils.isEmpty(value)) {
            Log.v(getTag(), "setPropertyIfExists: " + property.value + " : " + value);
            stateBuilder.setProperty(property, value);
            return value;
        } else {
            Log.e(getTag(), "setPropertyIfExists: " + property.value + " is empty");
            stateBuilder.removeProperty(property);
            return null;
        }
    }
}
