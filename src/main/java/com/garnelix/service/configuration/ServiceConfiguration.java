/*
 * Reads and writes Android system properties under two per-module key prefixes, and classifies the
 * device's hardware. One prefix starts with "persist.", so its values survive a reboot; the other
 * does not. Every instance method builds its key by appending "." and a name to one of these
 * prefixes, and holds the instance lock while it runs. Private typed helpers convert values to and
 * from property text and return the caller's default when a read fails or cannot be parsed. Static
 * methods derive hardware facts from Build fields and boot properties, and an override property
 * takes precedence for the hardware model.
 */
package com.garnelix.service.configuration;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.models.control.HwModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceConfiguration {
    public static String NAME_CRASH = "crash";
    public static String NAME_REXCPT = "rexcpt";

    private static final String TAG = "Logi_ServiceConfig";

    private static final String SYSTEM_PROPERTY_SECURITY_FUSED = "ro.boot.securityfused";
    private static final String SYSTEM_PROPERTY_HW_VERSION = "ro.boot.hardware.revision";
    private static final String SYSTEM_PROPERTY_HW_MODEL = "ro.boot.hwmodel";
    private static final String SYSTEM_PROPERTY_OVERRIDE_HW_MODEL = "persist.logi.override.hwmodel";
    private static final String SYSTEM_PROPERTY_BUILD_KEYS = "ro.build.tags";
    private static final String SETTINGS_GLOBAL_DEVELOPER_MODE = "frogger-dev:developer_mode";

    private static final String SYSTEM_PROPERTY_HW_MODEL_KONG = "KAD";
    private static final String SYSTEM_PROPERTY_HW_MODEL_DIDDY = "KDD";
    private static final String SYSTEM_PROPERTY_HW_MODEL_SEGA = "KAG";

    private String mPrefix;
    private String mNonPersistPrefix;


    /**
     * Both prefixes end in the module name, so two instances created with the same module name
     * read and write the same keys.
     */
    public ServiceConfiguration(String moduleName) {
        mPrefix = "persist.logi." + moduleName;
        mNonPersistPrefix = "logi." + moduleName;
    }

    /**
     * Statistics keys sit inside the persistent namespace, so counters survive a reboot.
     */
    private String getStatisticPrefix() {
        return mPrefix + ".stats";
    }

    /**
     * Builds the same keys the typed accessors use: true matches getPropertyInt and its siblings,
     * and false matches the Temp methods.
     */
    synchronized public String getPropertyFullName(String name, boolean persist) {
        if (persist)
            return mPrefix + '.' + name;
        else
            return mNonPersistPrefix + '.' + name;
    }

    /**
     * For the counter "calls", the key is the persistent prefix followed by ".stats.cnt.calls".
     */
    private String getStatisticCounterName(String name) {
        return getStatisticPrefix() + ".cnt." + name;
    }

    /**
     * A missing property reads as the default's decimal text, which parses back to def. Stored
     * non-numeric text throws NumberFormatException, which is caught here, so def is returned.
     */
    private static int getInt(String name, int def) {

        try {
            return Integer.parseInt(SystemProperties.get(name, Integer.toString(def)));
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }

    }

    /**
     * reportSyspropChanged runs the change callbacks registered with SystemProperties. A failed
     * set, for example one refused for lack of permission, is only logged, so the caller gets no
     * signal.
     */
    private static void setInt(String name, int val) {

        try {
            SystemProperties.set(name, Integer.toString(val));
            SystemProperties.reportSyspropChanged();
        } catch (Exception e) {
            Log.e(TAG, "Unable to set property:" + name);
            e.printStackTrace();

        }

    }

    private static long getLong(String name, long def) {

        try {
            return Long.parseLong(SystemProperties.get(name, Long.toString(def)));
        } catch (Exception e) {
            Log.e(TAG, "Unable to get property:" + name);
            e.printStackTrace();
            return def;
        }
    }

    /**
     * Stores the decimal text but does not call reportSyspropChanged.
     */
    private static void setLong(String name, long val) {
        try {
            SystemProperties.set(name, Long.toString(val));
        } catch (Exception e) {
            Log.e(TAG, "Unable to set property:" + name);
            e.printStackTrace();
        }

    }

    /**
     * A missing, empty or whitespace-only value counts as absent and yields def. def may be null,
     * as it is for getHwVersion and getPropertyStringTemp.
     */
    private static String getString(String name, String def) {
        try {
            String resultedString = SystemProperties.get(name, def);
            if (TextUtils.isEmpty(resultedString) || resultedString.trim().length() == 0) {
                return def;
            } else {
                return resultedString;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to get property:" + name);
        }
        return def;

    }

    private static void setString(String name, String val) {
        try {
            SystemProperties.set(name, val);
            SystemProperties.reportSyspropChanged();
        } catch (Exception e) {
            Log.e(TAG, "Unable to set property:" + name);
        }

    }

    /**
     * SystemProperties.getBoolean accepts "1", "y", "yes", "on" and "true" as true, and "0", "n",
     * "no", "off" and "false" as false. Any other text yields def.
     */
    private static boolean getBoolean(String name, boolean def) {
        try {
            return SystemProperties.getBoolean(name, def);
        } catch (Exception e) {
            return def;

        }

    }

    private static void setBoolean(String name, boolean val) {

        try {
            SystemProperties.set(name, Boolean.toString(val));
            SystemProperties.reportSyspropChanged();
        } catch (Exception e) {
            Log.e(TAG, "Unable to set property:" + name);
            e.printStackTrace();

        }

    }

    /**
     * A counter that was never set reads as 0.
     */
    synchronized public int getCounter(String name) {
        return getInt(getStatisticCounterName(name), 0);
    }

    synchronized public void resetCounter(String name) {
        setInt(getStatisticCounterName(name), 0);
    }

    /**
     * The read and the write run under this instance's lock only. A missing counter starts from 0,
     * so its first increment stores 1.
     */
    synchronized public void incrementCounter(String name) {
        setInt(getStatisticCounterName(name), getInt(getStatisticCounterName(name), 0) + 1);
    }

    /**
     * The counter never goes below zero: at 0 this call stores nothing.
     */
    synchronized public void decrementCounter(String name) {
        int counterValue = getInt(getStatisticCounterName(name), 0);
        if (counterValue > 0)
            setInt(getStatisticCounterName(name), counterValue - 1);
    }


    /**
     * The key is the same as getPropertyFullName(name, true), so the value persists across
     * reboots.
     */
    synchronized public int getPropertyInt(String name, int def) {

        return getInt(mPrefix + '.' + name, def);
    }

    synchronized public void setPropertyInt(String name, int val) {
        setInt(mPrefix + '.' + name, val);
    }

    synchronized public long getPropertyLong(String name, long def) {

        return getLong(mPrefix + '.' + name, def);
    }

    synchronized public void setPropertyLong(String name, long val) {
        setLong(mPrefix + '.' + name, val);
    }

    synchronized public String getPropertyString(String name, String def) {

        return getString(mPrefix + '.' + name, def);
    }

    synchronized public void setPropertyString(String name, String val) {
        setString(mPrefix + '.' + name, val);
    }


    /**
     * Temp values use the non-persistent prefix, so they are gone after a reboot. A missing value
     * reads as 0.
     */
    synchronized public int getPropertyIntTemp(String name) {

        return getInt(mNonPersistPrefix + '.' + name, 0);
    }

    synchronized public void setPropertyIntTemp(String name, int val) {
        setInt(mNonPersistPrefix + '.' + name, val);
    }


    /**
     * Returns null, not an empty string, when the value is missing or blank.
     */
    synchronized public String getPropertyStringTemp(String name) {

        return getString(mNonPersistPrefix + '.' + name, null);
    }


    synchronized public void setPropertyBoolean(String name, boolean val) {
        setBoolean(mPrefix + '.' + name, val);
    }

    synchronized public boolean getPropertyBoolean(String name) {
        return getBoolean(mPrefix + '.' + name, false);
    }

    synchronized public boolean getPropertyBoolean(String name, boolean value) {
        return getBoolean(mPrefix + '.' + name, value);
    }


    synchronized public void setPropertyStringTemp(String name, String val) {
        setString(mNonPersistPrefix + '.' + name, val);
    }

    /**
     * A null date is stored as an empty string, and getPropertyDate reads that back as null. The
     * text uses the default locale's date-time style, which drops sub-second precision.
     */
    synchronized public void setPropertyDate(String name, @Nullable Date date) {
        if (date == null) {
            setPropertyString(name, "");
        } else {
            DateFormat format = SimpleDateFormat.getDateTimeInstance();
            setPropertyString(name, format.format(date));
        }
    }

    @Nullable
    synchronized public Date getPropertyDate(String name) {
        // Parsing uses the current default locale, so text written under a different locale can
        // fail to parse. A parse failure is logged and null is returned.
        String dateFormatted = getPropertyString(name, "");
        if (TextUtils.isEmpty(dateFormatted)) {
            return null;
        } else {
            DateFormat format = SimpleDateFormat.getDateTimeInstance();
            Date date = null;
            try {
                date = format.parse(dateFormatted);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse date: " + dateFormatted, e);
            }
            return date;
        }
    }

    /**
     * If the revision property is missing, getHwVersion returns null and the concatenation appends
     * the text "null". For example, the hardware name "x" gives "x.null".
     */
    public static String getHardwareRevision() {
        if (isNxpDevKit()) {
            return Build.HARDWARE;
        }

        return Build.HARDWARE + '.' + getHwVersion();
    }

    public static String getDeviceSerialNumber()
    {
        return Build.getSerial();
    }

    /**
     * Only the exact text "true" counts. A missing property reads as "false".
     */
    public static boolean isSecurityFused() {
        return getString(SYSTEM_PROPERTY_SECURITY_FUSED, "false").equals("true");
    }

    public static String getBuildKeys() {
        return getString(SYSTEM_PROPERTY_BUILD_KEYS, "");
    }

    public static boolean isNxpDevKit() {
        return Build.HARDWARE.equals("freescale");
    }
    /**
     * A missing version reads as the marker "null", which never equals "1.1".
     */
    public static boolean isQcEVB() {
        return Build.HARDWARE.equals("qcom") && getString(SYSTEM_PROPERTY_HW_VERSION, "null").equals("1.1");
    }

    /**
     * Any revision starting with "2." matches, for example "2.0" or "2.3".
     */
    public static boolean isQcEVT() {
        return Build.HARDWARE.equals("qcom") && getString(SYSTEM_PROPERTY_HW_VERSION, "null").startsWith("2.");
    }

    private static String getHwVersion() {
        return getString(SYSTEM_PROPERTY_HW_VERSION, null);
    }

    /**
     * Only the major number before the first dot is compared. "3.1" gives 3, which returns true,
     * and "2.5" returns false. A value of "." splits into an empty array, hence the length check.
     * A non-numeric major such as "a.1" is caught and returns false.
     */
    public static boolean isHwRevPostEVT2() {
        if (!Build.HARDWARE.equals("qcom") || (getHwModel() != HwModel.Kong && getHwModel() != HwModel.Diddy)) {
            return false;
        }

        String hwVer = getHwVersion();
        if (TextUtils.isEmpty(hwVer)) {
            return false;
        }

        String[] versions = hwVer.split("[.]");
        try {
            return versions.length != 0 && Integer.parseInt(versions[0]) > 2;
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException", e);
            return false;
        }
    }

    /**
     * Because getString already maps blank text to "", the emptiness check is enough to tell
     * whether an override is set. A non-empty override hides the boot property completely.
     */
    public static HwModel getHwModel() {
        String overrideModel = getString(SYSTEM_PROPERTY_OVERRIDE_HW_MODEL, "");
        if (!TextUtils.isEmpty(overrideModel)) {
            return stringToHwModel(overrideModel);
        }

        return stringToHwModel(getString(SYSTEM_PROPERTY_HW_MODEL, ""));
    }

    /**
     * Empty or unknown codes fall back to Kong, so callers never receive null. An override of
     * "XYZ" therefore yields Kong.
     */
    private static HwModel stringToHwModel(String modelStr) {
        if (TextUtils.isEmpty(modelStr)) {
            return HwModel.Kong;
        }

        switch (modelStr) {
            case SYSTEM_PROPERTY_HW_MODEL_KONG:
                return HwModel.Kong;
            case SYSTEM_PROPERTY_HW_MODEL_DIDDY:
                return HwModel.Diddy;
            case SYSTEM_PROPERTY_HW_MODEL_SEGA:
                return HwModel.Sega;
            default:
                return HwModel.Kong;
        }
    }

    /**
     * Follows getHwModel, so setting the override property also changes this result and
     * isStmZFAvailable.
     */
    public static boolean isSwZoomFocus() {
        return getHwModel() == HwModel.Diddy;
    }

    public static boolean isStmZFAvailable() {
        return getHwModel() == HwModel.Kong;
    }

    /**
     * The prefix check is case-sensitive.
     */
    public static boolean isEngVersion() {
        return Build.VERSION.INCREMENTAL.startsWith("eng");
    }

    /**
     * An absent setting throws SettingNotFoundException and yields false. Any stored value other
     * than 1 also yields false.
     */
    public static boolean isDeveloperMode(Context context) {
        try {
            return 1 == Settings.Global.getInt(context.getContentResolver(), SETTINGS_GLOBAL_DEVELOPER_MODE);
        } catch (Settings.SettingNotFoundException ignored) {
            return false;
        }
    }
}
