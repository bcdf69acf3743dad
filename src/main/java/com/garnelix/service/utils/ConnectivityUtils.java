/*
 * Reports whether the active network claims internet capability. It checks in turn that an active
 * network exists, that its capabilities can be read and that they include NET_CAPABILITY_INTERNET;
 * each failed check logs an error and returns false.
 */
package com.garnelix.service.utils;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;

public final class ConnectivityUtils {
    private static final String TAG = "Logi_CONNECTIVITY";

    private ConnectivityUtils() {
    }

    public static boolean isConnectionAvailable(@NonNull ConnectivityManager connectivityManager) {
        Network networkObj = connectivityManager.getActiveNetwork();
        if (networkObj == null) {
            Log.e(TAG, "Network connection unavailable");
            return false;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(networkObj);
        if (networkCapabilities == null) {
            Log.e(TAG, "No network capabilities");
            return false;
        }
        // This capability says the network is meant to reach the internet, not that access has
        // been validated.
        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            Log.e(TAG, "Network connection unavailable");
            return false;
        }
        return true;
    }
}
