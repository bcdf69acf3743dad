/*
 * Copies the global http_proxy setting into the "cfg" ServiceConfiguration as proxy.host and
 * proxy.port. start keeps the context, watches every global setting with a content observer and
 * applies the current value once. The observer ignores changes to any other key. A parsable
 * host:port is written as given, and anything else writes "none" to both properties. stop
 * unregisters the observer.
 */
package com.garnelix.service.config.manager.connectivity;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.garnelix.service.configuration.ServiceConfiguration;

public class FirewallManager {
    private static final String TAG = "Logi_CfgS_" + FirewallManager.class.getSimpleName();
    private static final String PROXY_SETTINGS_KEY = "http_proxy";
    private static final String PROXY_URI_PATH = "/global/" + PROXY_SETTINGS_KEY;

    private final Handler mHandler = new Handler();
    private Context mContext;
    private final ServiceConfiguration mServiceConfiguration = new ServiceConfiguration("cfg");
    private ContentObserver mContentObserver;

    public void start(Context context) {
        mContext = context;
        mContentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The observer is registered on the whole Global URI with descendants, so changes
                // to every other global key land here and are dropped.
                if (!PROXY_URI_PATH.equals(uri.getPath())) {
                    return;
                }
               applyProxySettingsToFirewall();
            }
        };
        mContext.getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, mContentObserver);
        // Applies the value that was already set before the observer was registered.
        applyProxySettingsToFirewall();
    }

    private void applyProxySettingsToFirewall() {
        String newProxy = Settings.Global.getString(mContext.getContentResolver(), PROXY_SETTINGS_KEY);

        Log.d(TAG, "Proxy update: " + newProxy);
        Pair<String, String> hostAndPort = checkValidHostAndPort(newProxy);
        if (hostAndPort != null) {
            Log.d(TAG, "Proxy setting accepted");
            mServiceConfiguration.setPropertyString("proxy.host", hostAndPort.first);
            mServiceConfiguration.setPropertyString("proxy.port", hostAndPort.second);
        } else {
            // Also reached for malformed values such as "host:abc", not only when the setting is
            // empty.
            Log.d(TAG, "Proxy is unset");
            mServiceConfiguration.setPropertyString("proxy.host", "none");
            mServiceConfiguration.setPropertyString("proxy.port", "none");
        }
    }

    private Pair<String, String> checkValidHostAndPort(String newProxy) {
        if (!TextUtils.isEmpty(newProxy) && newProxy.contains(":")) {
            String[] args = newProxy.split(":");
            if (args.length < 2) {
                return null;
            }
            String ip = args[0];
            String port = args[1];
            try {
                Integer.parseInt(port);
                return new Pair<>(ip, port);
            } catch (NumberFormatException ignore) {  }
        }
        return null;
    }

    public void stop() {
        if (mContext != null && mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            // Clearing the field makes a second call to stop do nothing.
            mContentObserver = null;
        }
    }
}
