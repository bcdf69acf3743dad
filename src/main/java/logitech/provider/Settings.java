package logitech.provider;

import android.content.Context;
import android.content.Intent;

/**
 * Logitech settings APIs.
 *
 * <p>Wraps the system, secure and global settings and provides intents for showing system UI.
 */
public final class Settings {

    /**
     * Pop up the system settings screen.
     */
    public static final String ACTION_SETTINGS = "android.settings.SETTINGS";

    @Deprecated
    public static void launchSystemSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * System settings.
     * This wraps {@link android.provider.Settings.System}
     */
    public static class System {

        /**
         * Set this flag to {@code true} to enable the LED.
         *
         * @hide
         *
         * @deprecated No longer used.
         */
        @Deprecated
        public static final String LED_ENABLED = "led_enabled";

        /**
         * Sets or gets the logical room name to display.
         *
         * The value is string so use {@link android.provider.Settings.System#getString} and {@link android.provider.Settings.System#putString}
         *
         * @hide
         */
        public static final String ROOM_NAME = "room_name";

        /**
         * Sets or gets whether RightSight is enabled.
         *
         * 1 - Feature ON, 0 - Feature OFF
         *
         * @hide
         */
        public static final String RIGHT_SIGHT_ENABLED = "right_sight_enabled";

        /**
         * Sets or gets whether occupancy sensing is enabled.
         *
         * 1 - Feature ON, 0 - Feature OFF
         *
         * @hide
         */
        public static final String OCCUPANCY_SENSE_ENABLED = "occupancy_sense_enabled";

        /**
         * Sets or gets whether analytics are enabled.
         *
         * 1 - Analytics enabled, 0 - Analytics disabled
         *
         * @hide
         */
        public static final String ANALYTICS_ENABLED = "analytics_enabled";

        /**
         * Sets or gets whether the displays are mirrored.
         *
         * @hide
         */
        public static final String MIRROR_DISPLAYS = "mirror_displays";

        /**
         * Sets or gets the power saving configuration.
         *
         * 1 - Power Saving ON
         * 0 - Power Saving OFF
         *
         * @hide
         */
        public static final String POWER_SAVING = "power_saving";

        /**
         * Sets or gets power saving start time
         *
         * @hide
         */
        public static final String POWER_SAVING_START_TIME = "power_saving_start_time";

        /**
         * Sets or gets power saving end time
         *
         * @hide
         */
        public static final String POWER_SAVING_END = "power_saving_end";

        /**
         * Sets or gets the screensaver when the power saving is on.
         *
         * @hide
         */
        public static final String POWER_SAVING_SCREEN_SAVER = "power_saving_screen_saver";

        /**
         * Sets or gets occupancy configuration.
         *
         * Use {@link android.provider.Settings.System#getInt(ContentResolver, String)} and {@link android.provider.Settings.System#putInt(ContentResolver, String, int)} to get/set the value.
         *
         * @hide
         */
        public static final String ROOM_OCCUPANCY = "room_occupancy";

        /**
         * See {@link android.provider.Settings.System#getString(ContentResolver resolver, String name)}.
         *
         * @hide
         */
        public static String getString(Context context, String name) {
            // Returns null when the setting is absent. A null context throws NullPointerException
            // in this and every other wrapper below.
            return android.provider.Settings.System.getString(context.getContentResolver(), name);
        }

        /**
         * See {@link android.provider.Settings.System#putString(ContentResolver resolver, String name, String value)}.
         *
         * @hide
         */
        public static boolean putString(Context context, String name, String value) {
            // True only if the value was stored. Writing System settings needs the WRITE_SETTINGS
            // permission.
            return android.provider.Settings.System.putString(context.getContentResolver(), name, value);
        }

        /**
         * See {@link android.provider.Settings.System#getInt(android.content.ContentResolver cr, String name)}.
         *
         * @hide
         */
        public static int getInt(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            // Throws SettingNotFoundException when the setting is missing or does not parse as an
            // int. Use the overload with def to avoid the exception.
            return android.provider.Settings.System.getInt(context.getContentResolver(), name);
        }

        /**
         * See {@link android.provider.Settings.System#getInt(android.content.ContentResolver cr, String name, int def)}.
         *
         * @hide
         */
        public static int getInt(Context context, String name, int def) {
            // def is returned both for a missing value and for one that does not parse as an int.
            return android.provider.Settings.System.getInt(context.getContentResolver(), name, def);
        }

        /**
         * See {@link android.provider.Settings.System#putInt(android.content.ContentResolver cr, String name, int value)}.
         *
         * @hide
         */
        public static boolean putInt(Context context, String name, int value) {
            // Settings are stored as strings, so e.g. putInt(ctx, ROOM_OCCUPANCY, 4) can also be
            // read back with getString as "4".
            return android.provider.Settings.System.putInt(context.getContentResolver(), name, value);
        }

        /**
         * See {@link android.provider.Settings.System#getFloat(android.content.ContentResolver cr, String name)}.
         *
         * @hide
         */
        public static float getFloat(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            // Throws SettingNotFoundException for a missing value or one that does not parse as a
            // float.
            return android.provider.Settings.System.getFloat(context.getContentResolver(), name);
        }

        /**
         * See {@link android.provider.Settings.System#getFloat(android.content.ContentResolver cr, String name, float def)}.
         *
         * @hide
         */
        public static float getFloat(Context context, String name, float def) {
            // def covers both a missing and an unparsable value.
            return android.provider.Settings.System.getFloat(context.getContentResolver(), name, def);
        }

        /**
         * See {@link android.provider.Settings.System#putFloat(android.content.ContentResolver cr, String name, float value)}.
         *
         * @hide
         */
        public static boolean putFloat(Context context, String name, float value) {
            return android.provider.Settings.System.putFloat(context.getContentResolver(), name, value);
        }

        /**
         * See {@link android.provider.Settings.System#getLong(android.content.ContentResolver cr, String name)}.
         *
         * @hide
         */
        public static long getLong(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            // Throws SettingNotFoundException for a missing value or one that does not parse as a
            // long.
            return android.provider.Settings.System.getLong(context.getContentResolver(), name);
        }

        /**
         * See {@link android.provider.Settings.System#getLong(android.content.ContentResolver cr, String name, long def)}.
         *
         * @hide
         */
        public static long getLong(Context context, String name, long def) {
            // def covers both a missing and an unparsable value.
            return android.provider.Settings.System.getLong(context.getContentResolver(), name, def);
        }

        /**
         * See {@link android.provider.Settings.System#putLong(android.content.ContentResolver cr, String name, long value)}.
         *
         * @hide
         */
        public static boolean putLong(Context context, String name, long value) {
            return android.provider.Settings.System.putLong(context.getContentResolver(), name, value);
        }
    }

    /**
     * Secure settings.
     *
     * @hide
     */
    public static class Secure {
        /**
         * Same wrapper pattern as System, backed by Settings.Secure. Returns null for an absent
         * setting.
         */
        public static String getString(Context context, String name) {
            return android.provider.Settings.Secure.getString(context.getContentResolver(), name);
        }

        public static boolean putString(Context context, String name, String value) {
            // Writing Secure settings needs WRITE_SECURE_SETTINGS, a permission granted only to
            // system apps; without it the call throws SecurityException.
            return android.provider.Settings.Secure.putString(context.getContentResolver(), name, value);
        }

        public static int getInt(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            // Throws SettingNotFoundException when the value is missing or unparsable; the def
            // overload below returns def instead.
            return android.provider.Settings.Secure.getInt(context.getContentResolver(), name);
        }

        public static int getInt(Context context, String name, int def) {
            return android.provider.Settings.Secure.getInt(context.getContentResolver(), name, def);
        }

        public static boolean putInt(Context context, String name, int value) {
            return android.provider.Settings.Secure.putInt(context.getContentResolver(), name, value);
        }

        /**
         * Float and long getters follow the same rule: no def means an exception on a missing or
         * unparsable value.
         */
        public static float getFloat(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            return android.provider.Settings.Secure.getFloat(context.getContentResolver(), name);
        }

        public static float getFloat(Context context, String name, float def) {
            return android.provider.Settings.Secure.getFloat(context.getContentResolver(), name, def);
        }

        public static boolean putFloat(Context context, String name, float value) {
            return android.provider.Settings.Secure.putFloat(context.getContentResolver(), name, value);
        }

        public static long getLong(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            return android.provider.Settings.Secure.getLong(context.getContentResolver(), name);
        }

        public static long getLong(Context context, String name, long def) {
            return android.provider.Settings.Secure.getLong(context.getContentResolver(), name, def);
        }

        public static boolean putLong(Context context, String name, long value) {
            return android.provider.Settings.Secure.putLong(context.getContentResolver(), name, value);
        }
    }

    /**
     * Global settings
     *
     * @hide
     */
    public static class Global {
        /**
         * Same wrapper pattern as System, backed by Settings.Global, which holds device-wide
         * values shared by all users.
         */
        public static String getString(Context context, String name) {
            return android.provider.Settings.Global.getString(context.getContentResolver(), name);
        }

        public static boolean putString(Context context, String name, String value) {
            // Writing Global settings also needs WRITE_SECURE_SETTINGS; otherwise the call throws
            // SecurityException.
            return android.provider.Settings.Global.putString(context.getContentResolver(), name, value);
        }

        public static int getInt(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            // Throws SettingNotFoundException for a missing or unparsable value; overloads with
            // def return def instead.
            return android.provider.Settings.Global.getInt(context.getContentResolver(), name);
        }

        public static int getInt(Context context, String name, int def) {
            return android.provider.Settings.Global.getInt(context.getContentResolver(), name, def);
        }

        public static boolean putInt(Context context, String name, int value) {
            return android.provider.Settings.Global.putInt(context.getContentResolver(), name, value);
        }

        public static float getFloat(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            return android.provider.Settings.Global.getFloat(context.getContentResolver(), name);
        }

        public static float getFloat(Context context, String name, float def) {
            return android.provider.Settings.Global.getFloat(context.getContentResolver(), name, def);
        }

        public static boolean putFloat(Context context, String name, float value) {
            return android.provider.Settings.Global.putFloat(context.getContentResolver(), name, value);
        }

        public static long getLong(Context context, String name)
                throws android.provider.Settings.SettingNotFoundException {
            return android.provider.Settings.Global.getLong(context.getContentResolver(), name);
        }

        public static long getLong(Context context, String name, long def) {
            return android.provider.Settings.Global.getLong(context.getContentResolver(), name, def);
        }

        public static boolean putLong(Context context, String name, long value) {
            return android.provider.Settings.Global.putLong(context.getContentResolver(), name, value);
        }
    }
}
