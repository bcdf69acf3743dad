/*
 * Static helpers that query and control the Android device: Wi-Fi MAC and first non-loopback IP
 * from java.net interfaces, the first USB device's product ID, the Bluetooth address from secure
 * settings, total RAM in whole gigabytes, and power and Wi-Fi actions through system services.
 * Each helper looks up its service or interface list on every call and keeps no state. A missing
 * system service is logged and reported as null, zero or false.
 */
package com.garnelix.service.config.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class DeviceUtil {
    private DeviceUtil() throws IllegalAccessException {
        throw new IllegalAccessException("Shouldn't be instantiated");
    }

    private static final String TAG = "Logi_CfgS_" + DeviceUtil.class.getSimpleName();

    private static final String SECURE_SETTINGS_BLUETOOTH_ADDRESS = "bluetooth_address";

    /**
     * The int product 1073741824 fits in an int and is widened to double, so the division in
     * getMemoryInGygabytes is floating point.
     */
    private static final double BYTES_IN_GIGABYTE = 1024 * 1024 * 1024;  // --- 1.073.741.824

    //--------   WLAN0   ---------
    @NonNull
    public static String getMacAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                List<NetworkInterface> all = Collections.list(networkInterfaces);
                // Only the interface named wlan0, compared case-insensitively, is used, and the
                // first match returns; the fixed fallback at the end covers both no such interface
                // and a SocketException.
                for (NetworkInterface nif : all) {
                    // --- support only wifi mac
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder result = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X on a Byte prints two uppercase hex digits, with negative bytes
                        // taken modulo 256, so -1 gives "FF"; each is followed by a colon that the
                        // next step trims, turning "AA:BB:" into "AA:BB".
                        result.append(String.format("%02X:", b));
                    }

                    if (result.length() > 0) {
                        result.deleteCharAt(result.length() - 1);
                    }
                    return result.toString();
                }
            }
        } catch ( SocketException ex ) {
            Log.e(TAG,"SocketException on getMacAddress", ex);
        }
        return "02:00:00:00:00:00";
    }

    // ---- returns the PID of the first attached USB device
    @Nullable
    public static Integer getUsbPid(@NonNull Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {

            //--------  PID  -----------
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Log.d(TAG, "USB FOUND: " + deviceList.size());
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            // The loop returns on its first pass, so only one device is read from the HashMap's
            // unordered values; null is returned when the list is empty or the manager is missing.
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                return device.getProductId();
            }
        } else {
            Log.e(TAG, "UsbManager is NULL. PID Unknown");
        }
        return null;
    }

    @Nullable
    public static String getBleMacAddress(@NonNull Context context) {
        // Returns null when the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), SECURE_SETTINGS_BLUETOOTH_ADDRESS);
    }

    public static double getMemoryInGygabytes(@NonNull Context context) {
        // ---- round to Math.floor()

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            // Floors total memory to whole binary gigabytes; for example, 4,000,000,000 bytes is
            // about 3.73 and gives 3.0.
            return Math.floor(memoryInfo.totalMem / BYTES_IN_GIGABYTE);
        }
        return 0;
    }

    public static @Nullable String getIpAddress() {

        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : networkInterfaces) {
                List<InetAddress> addressList = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addressList) {
                    // Interfaces and addresses are taken in enumeration order, and the first
                    // non-loopback address wins, whether IPv4 or IPv6.
                    if (!addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        int ipV6Index = ip.indexOf("%");
                        // A scope suffix after the first %, as in "fe80::1%wlan0", is cut, leaving
                        // "fe80::1".
                        if (ipV6Index > 0) {
                            ip = ip.substring(0, ipV6Index);
                        }

                        if (!TextUtils.isEmpty(ip)){
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG,"SocketException on getIpAddress", ex);
        }

        Log.e(TAG, "IP ADDRESS IS NULL");
        return null;
    }

    @SuppressLint("NewApi")
    public static boolean rebootDevice(@NonNull Context context){
        // Both power helpers return false only when the PowerManager is missing; the reboot or
        // shutdown request itself gives no status back to the caller.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(pm != null){
            Log.e(TAG, "trigger the device reboot");
            pm.reboot(null);
            return true;
        }
        Log.e(TAG, "rebootDevice PowerManager is NULL");
        return false;
    }

    @SuppressLint("NewApi")
    public static boolean shutdownDevice(@NonNull Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(pm != null){
            Log.e(TAG, "trigger the device shutdown");
            pm.shutdown(false, "userrequested", false);
            return true;
        }
        Log.e(TAG, "shutdownDevice PowerManager is NULL");
        return false;
    }

    @SuppressLint("MissingPermission")
    public static boolean switchWiFiState(@NonNull Application application, boolean isEnabled){
        // the action is fired always, regardless of the current WiFi state
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            Log.v(TAG, "switchWiFiState " + isEnabled);
            // True means only that a WifiManager was found; the boolean returned by setWifiEnabled
            // is ignored.
            wifiManager.setWifiEnabled(isEnabled);
            return true;
        }
        Log.e(TAG, "switchWiFiState: WifiManager is NULL.");
        return false;
    }
}
