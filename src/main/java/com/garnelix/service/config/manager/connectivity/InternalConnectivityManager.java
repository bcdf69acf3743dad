/*
 * Builds the device's Wi-Fi and Ethernet network entries from Secure settings and live
 * ConnectivityManager data, and publishes them with the Wi-Fi on/off flag through the device info
 * manager. start registers a Secure-settings ContentObserver and a NetworkCallback from a task
 * posted on mHandler, and both funnel into checkNetworks. checkNetworks debounces on a shared
 * token and one second later rebuilds the whole state: first one builder per network type from
 * settings, then an overlay of live link data from the first network whose interface name starts
 * with "wlan" or "eth". Live DNS, gateway and address values fill only slots the settings left
 * empty, while a live network always marks its entry CONNECTED and active. stop unregisters both
 * listeners on mHandler and stops the firewall manager that start started with the same context.
 */
package com.garnelix.service.config.manager.connectivity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import com.garnelix.syncdatamodel.model.device.network.DeviceNetwork;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkIpInfo;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkProperties;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkProxy;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkProxyType;
import com.garnelix.syncdatamodel.model.device.network.DeviceNetworkStatus;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Lint checks for missing permission and API level are suppressed for the whole class, so calls
 * such as getAllNetworks, getConnectionInfo and registerNetworkCallback are not flagged here.
 */
@SuppressLint({ "MissingPermission", "NewApi" })
public class InternalConnectivityManager extends BaseInternalSourcedManager<Context> {

    // Root of the Secure settings table; the observer is registered on it with descendants
    // enabled, so a change to any Secure key arrives with that key as the URI's last path segment.
    private static final String SETTINGS_URL = "content://settings/secure/";
    // Passed to postDelayed and to removeCallbacksAndMessages in checkNetworks; Handler matches
    // the token by identity, so this one shared instance lets each new request cancel the pending
    // one.
    private static final Object CONNECTIVITY_TOKEN = new Object();

    // Secure setting keys read for the Wi-Fi entry; every key here except WIFI_TIMESTAMP_KEY is
    // also listed in the observer's switch, so a change to any of them schedules a refresh.
    public interface WifiConfig {
        String WIFI_ENABLED = "wifi_enabled";
        String WIFI_AP_NAME = "wifi_ap_name";
        String WIFI_CONFIGURATION_TYPE = "wifi_configuration_type";
        String WIFI_SECURITY_TYPE = "wifi_security_type";

        /**
         * Key which stores proxy PAC address info for Wi-Fi.
         */
        String PROXY_PAC = "wifi_proxy_pac_address";

        /**
         * Key which stores proxy host address info for Wi-Fi.
         */
        String PROXY_SERVER = "wifi_proxy_host_name";

        /**
         * Key which stores proxy port info for Wi-Fi.
         */
        String PROXY_PORT = "wifi_proxy_port";

        /**
         * Key which stores proxy unused sites for Wi-Fi.
         */
        String PROXY_UNUSED_SITES = "wifi_proxy_unused_sites";

        /**
         * Key which stores WiFi IP Setting router info for Wi-Fi.
         */
        String WIFI_IP_SETTING_ROUTER = "wifi_ip_router";

        /**
         * Key which stores WiFi IP Setting prefix info for Wi-Fi.
         */
        String WIFI_IP_SETTING_PREFIX = "wifi_ip_prefix";

        /**
         * Key which stores WiFi IP Setting DNS1 info for Wi-Fi.
         */
        String WIFI_IP_SETTING_DNS1 = "wifi_ip_dns1";

        /**
         * Key which stores WiFi IP Setting DNS2 info for Wi-Fi.
         */
        String WIFI_IP_SETTING_DNS2 = "wifi_ip_dns2";

        /**
         * Key which stores WiFi IS from unlisted network info for Wi-Fi.
         */
        String WIFI_IS_FROM_UNLISTED_NETWORK = "is_from_unlisted_network";

        /**
         * Key which stores WiFi network BSSID info for Wi-Fi.
         */
        String WIFI_NETWORK_BSSID = "wifi_network_bssid";

        /**
         * Key which stores IPv4 addresses info for Wi-Fi.
         */
        String IPV4 = "wifi_ipv4_address";

        /**
         * Key which stores IPv6 addresses info for Wi-Fi.
         */
        String IPV6 = "wifi_ipv6_address";

        /**
         * Key which stores IS_DHCP info for Wi-Fi.
         */
        String IS_DHCP = "wifi_dhcp_or_manual";

        /**
         * Key which stores IS_IPV4 info for Wi-Fi.
         */
        String IS_IPV4 = "wifi_manual_ipv4_or_ipv6";

        /**
         * Key passed to TimestampUtil for the Wi-Fi entry's last-change timestamp; it is not in
         * the observer's switch, so writing it alone never schedules checkNetworks.
         */
        String WIFI_TIMESTAMP_KEY = "cfg_wifi_static";
    }

    // Secure setting keys read for the Ethernet entry; all of them except ETHERNET_TIMESTAMP_KEY
    // appear in the observer's switch, and the key strings differ from the Wi-Fi ones, which keeps
    // the switch labels distinct.
    public interface EthernetConfig {

        /**
         * Key which stores boolean if the Ethernet interface is enabled in the device
         * settings.
         */
        String ETHERNET_ENABLED = "ethernet_enabled";

        /**
         * Key which stores boolean info - user decide manual config or not.
         */
        String ETHERNET_MANUAL_CONFIG = "ethernet_manual_configure";

        /**
         * Key which stores string info - what is ip address for manual ethernet
         * configuration.
         */
        String ETHERNET_MANUAL_CONFIG_IP = "ethernet_manual_configure_IP";

        /**
         * Key which stores string info - what is mask for manual ethernet configuration.
         */
        String ETHERNET_MANUAL_CONFIG_MASK = "ethernet_manual_configure_mask";

        /**
         * Key which stores string info - what is DNS for manual ethernet configuration.
         */
        String ETHERNET_MANUAL_CONFIG_DNS = "ethernet_manual_configure_DNS";

        /**
         * Key passed to TimestampUtil for the Ethernet entry's last-change timestamp, both from
         * settings and after the live overlay; like the Wi-Fi key it does not trigger a refresh.
         */
        String ETHERNET_TIMESTAMP_KEY = "cfg_ethernet_static";

        /**
         * Key which stores boolean if the Ethernet proxy is enabled in the device
         * settings.
         */
        String IS_PROXY_CONFIGURED = "is_proxy_configured";

        /**
         * Key which stores boolean if the Ethernet PAC proxy is enabled in the device
         * settings.
         */
        String IS_PROXY_TYPE_PAC = "is_proxy_type_pac";

        /**
         * Key which stores proxy PAC address if the Ethernet PAC proxy is enabled in the
         * device settings.
         */
        String PROXY_PAC = "proxy_pac_address";

        /**
         * Key which stores proxy host address if the Ethernet proxy is enabled in the
         * device settings.
         */
        String PROXY_SERVER = "proxy_server_address";

        /**
         * Key which stores proxy port if the Ethernet proxy is enabled in the device
         * settings.
         */
        String PROXY_PORT = "proxy_port";
    }

    // Lifecycle follows this manager's: started in start with the same Context and stopped in stop
    // before the listeners are removed.
    private FirewallManager firewallManager = new FirewallManager();

    public InternalConnectivityManager(@NonNull Handler handler, @NonNull IDeviceInfoManager deviceInfoManager,
            @NonNull IDeviceListener deviceListener) {
        // Field initializers such as mSecureObserver run after this super call returns, so the
        // observer is built with whatever mHandler holds once the base constructor is done.
        super(handler, deviceInfoManager, deviceListener);
    }

    @Override
    public void start(@NonNull Context source) {
        // The base start runs first; the registrations below are posted to mHandler, so they and
        // the first checkNetworks run on that handler's thread, not the caller's.
        super.start(source);

        firewallManager.start(source);

        mHandler.post(() -> {
            ContentResolver contentResolver = source.getContentResolver();
            Uri secureSettingsURI = Uri.parse(SETTINGS_URL);
            // Descendant notifications are on so every Secure key change is delivered; onChange
            // does the filtering by key name.
            contentResolver.registerContentObserver(secureSettingsURI, true, mSecureObserver);

            // Subscribe for network changes.
            ConnectivityManager connectivityManager = (ConnectivityManager) source
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // A request with no added transport or capability is used only as a trigger; the
                // callback ignores the Network it is handed and always rescans all networks.
                NetworkRequest networkRequest = new NetworkRequest.Builder().build();
                connectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);

                // Schedules an initial snapshot right after registering, so state is published
                // even if no setting or network changes later.
                checkNetworks();
            } else {
                Log.e(getTag(), "connectivityManager is NULL.");
            }
        });
    }

    @Override
    public void stop() {
        // mSource is captured before super.stop() runs, because the posted unregistration executes
        // later on mHandler, after the base stop has already returned.
        Context context = mSource;

        firewallManager.stop();

        if (context != null) {
            // Unregistering is posted to the same handler the registration was posted to, so it is
            // queued behind a registration that has not run yet.
            mHandler.post(() -> {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.unregisterContentObserver(mSecureObserver);
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(mNetworkCallback);
                }
            });
        }
        super.stop();
    }

    @NonNull
    private final ContentObserver mSecureObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            String lastUriSegment = uri.getLastPathSegment();
            Log.v(getTag(), "Setting changed " + uri.toString());

            if (!TextUtils.isEmpty(lastUriSegment)) {
                // All listed Wi-Fi and Ethernet keys fall through to one checkNetworks call; there
                // is no default, so unrelated Secure keys are ignored.
                switch (lastUriSegment) {
                    case WifiConfig.WIFI_ENABLED:
                    case WifiConfig.WIFI_AP_NAME:
                    case WifiConfig.WIFI_CONFIGURATION_TYPE:
                    case WifiConfig.WIFI_SECURITY_TYPE:
                    case WifiConfig.WIFI_IP_SETTING_ROUTER:
                    case WifiConfig.WIFI_IP_SETTING_PREFIX:
                    case WifiConfig.WIFI_IP_SETTING_DNS1:
                    case WifiConfig.WIFI_IP_SETTING_DNS2:
                    case WifiConfig.WIFI_IS_FROM_UNLISTED_NETWORK:
                    case WifiConfig.WIFI_NETWORK_BSSID:
                    case WifiConfig.IPV4:
                    case WifiConfig.IPV6:
                    case WifiConfig.IS_DHCP:
                    case WifiConfig.IS_IPV4:
                    case WifiConfig.PROXY_PAC:
                    case WifiConfig.PROXY_SERVER:
                    case WifiConfig.PROXY_UNUSED_SITES:
                    case WifiConfig.PROXY_PORT:

                    case EthernetConfig.ETHERNET_ENABLED:
                    case EthernetConfig.ETHERNET_MANUAL_CONFIG:
                    case EthernetConfig.ETHERNET_MANUAL_CONFIG_IP:
                    case EthernetConfig.ETHERNET_MANUAL_CONFIG_MASK:
                    case EthernetConfig.ETHERNET_MANUAL_CONFIG_DNS:
                    case EthernetConfig.IS_PROXY_CONFIGURED:
                    case EthernetConfig.IS_PROXY_TYPE_PAC:
                    case EthernetConfig.PROXY_PAC:
                    case EthernetConfig.PROXY_SERVER:
                    case EthernetConfig.PROXY_PORT:
                        // Fill the networks with the settings information.
                        checkNetworks();
                }
            }
        }
    };

    /**
     * A method return Preferences for the Ethernet connection get from the settings.
     *
     * @return settings result for the Ethernet
     */

    @NonNull
    private DeviceNetwork.Builder getEthernetNetworkFromTheSettingsBuilder(@NonNull ConnectivityManager connectivityManager) {
        // Fills the Ethernet builder from Secure settings only; fields are set just when the
        // manual-config flag reads "true" and a manual IP exists, otherwise the builder carries
        // only its ETHERNET type and is later filled, if at all, from the live "eth" network.
        Context context = mSource;
        DeviceNetwork.Builder deviceNetworkBuilder = new DeviceNetwork.Builder(DeviceNetwork.DeviceNetworkType.ETHERNET);
        DeviceNetworkIpInfo.Builder deviceNetworkIpInfoV4Builder = deviceNetworkBuilder
                .getDeviceNetworkIpInfoV4Builder();
        DeviceNetworkIpInfo.Builder deviceNetworkIpInfoV6Builder = deviceNetworkBuilder
                .getDeviceNetworkIpInfoV6Builder();
        DeviceNetworkProxy.Builder deviceNetworkProxyBuilder = deviceNetworkBuilder.getDeviceNetworkProxyBuilder();
        DeviceNetworkProperties.Builder deviceNetworkPropertiesBuilder = deviceNetworkBuilder
                .getDeviceNetworkPropertiesBuilder();

        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();

            if (contentResolver != null) {
                String ipAddress;
                String subnet;
                String defaultGateway;
                String[] dns;
                String manualSubnet;
                String manualDns;

                String useManualConfig = Settings.Secure.getString(contentResolver,
                        EthernetConfig.ETHERNET_MANUAL_CONFIG);
                String manualIpAddress = Settings.Secure.getString(contentResolver,
                        EthernetConfig.ETHERNET_MANUAL_CONFIG_IP);
                // String.valueOf(true) is "true", so "TRUE" or "True" also match while a missing
                // setting does not; an empty manual IP passes this test but is then skipped by the
                // isEmpty check on the address.
                if (String.valueOf(true).equalsIgnoreCase(useManualConfig) && manualIpAddress != null) {
                    manualSubnet = Settings.Secure.getString(contentResolver,
                            EthernetConfig.ETHERNET_MANUAL_CONFIG_MASK);
                    manualDns = Settings.Secure.getString(contentResolver, EthernetConfig.ETHERNET_MANUAL_CONFIG_DNS);

                    Network[] networks = connectivityManager.getAllNetworks();
                    boolean isConnected = networks != null && Arrays.stream(networks).anyMatch(network -> {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        return linkProperties != null && linkProperties.getLinkAddresses().stream()
                                .anyMatch(linkAddress -> manualIpAddress
                                        .equalsIgnoreCase(linkAddress.getAddress().getHostAddress()));
                    });

                    ipAddress = manualIpAddress;
                    defaultGateway = null;
                    // The single manual DNS setting becomes the only element, so it can only land
                    // in the DNS1 slot of the family isIpV4 picks.
                    dns = new String[] { manualDns };
                    subnet = manualSubnet;

                    // Manual configuration is reported as STATIC for both families even though
                    // only one of them gets the address.
                    deviceNetworkIpInfoV4Builder.setType(DeviceNetworkIpInfo.Type.STATIC);
                    deviceNetworkIpInfoV6Builder.setType(DeviceNetworkIpInfo.Type.STATIC);

                    if (!TextUtils.isEmpty(ipAddress)) {
                        if (isIpV4(ipAddress)) {
                            deviceNetworkIpInfoV4Builder.setAddress(ipAddress);
                        } else {
                            deviceNetworkIpInfoV6Builder.setAddress(ipAddress);
                        }
                    }

                    if (!TextUtils.isEmpty(subnet)) {
                        // The same mask string is given to both families, since the setting does
                        // not say which family it belongs to.
                        deviceNetworkIpInfoV4Builder.setSubnetMask(subnet);
                        deviceNetworkIpInfoV6Builder.setSubnetMask(subnet);
                    }

                    if (!TextUtils.isEmpty(defaultGateway)) {
                        if (isIpV4(defaultGateway)) {
                            deviceNetworkIpInfoV4Builder.setGateway(defaultGateway);
                        } else {
                            deviceNetworkIpInfoV6Builder.setGateway(defaultGateway);
                        }
                    }

                    if (dns != null) {
                        if (dns.length > 0 && !TextUtils.isEmpty(dns[0])) {
                            if (isIpV4(dns[0])) {
                                deviceNetworkIpInfoV4Builder.setDns1(dns[0]);
                            } else {
                                deviceNetworkIpInfoV6Builder.setDns1(dns[0]);
                            }
                        }

                        if (dns.length > 1 && !TextUtils.isEmpty(dns[1])) {
                            if (isIpV4(dns[1])) {
                                deviceNetworkIpInfoV4Builder.setDns2(dns[1]);
                            } else {
                                deviceNetworkIpInfoV6Builder.setDns2(dns[1]);
                            }
                        }
                    }

                    String useProxy = Settings.Secure.getString(contentResolver, EthernetConfig.IS_PROXY_CONFIGURED);
                    // Proxy type follows three cases: flag not "true" gives NONE; flag "true" with
                    // host and a numeric port gives MANUAL, e.g. "8080"; flag "true" with a
                    // missing host or port, or a port like "80a", gives AUTO. The PAC keys are not
                    // read here.
                    boolean isProxy = String.valueOf(true).equalsIgnoreCase(useProxy);

                    if (isProxy) {
                        String proxyHost = Settings.Secure.getString(contentResolver, EthernetConfig.PROXY_SERVER);
                        String proxyPort = Settings.Secure.getString(contentResolver, EthernetConfig.PROXY_PORT);

                        if (!TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
                            try {
                                int port = Integer.parseInt(proxyPort);

                                deviceNetworkProxyBuilder.setType(DeviceNetworkProxyType.MANUAL);
                                deviceNetworkProxyBuilder.setServer(proxyHost);
                                deviceNetworkProxyBuilder.setPort(port);
                            } catch (NumberFormatException e) {
                                deviceNetworkProxyBuilder.setType(DeviceNetworkProxyType.AUTO);
                                Log.e(getTag(), e.getLocalizedMessage(), e);
                            }
                        } else {
                            deviceNetworkProxyBuilder.setType(DeviceNetworkProxyType.AUTO);
                        }
                    } else {
                        deviceNetworkProxyBuilder.setType(DeviceNetworkProxyType.NONE);
                    }
                    // The timestamp is taken after the IP and proxy builders hold their final
                    // values, since it is computed from snapshots of them; status is set
                    // afterwards and is not among the values passed on.
                    long timeStamp = getTimestampFromBuilders(contentResolver, EthernetConfig.ETHERNET_TIMESTAMP_KEY,
                            deviceNetworkPropertiesBuilder, deviceNetworkIpInfoV4Builder, deviceNetworkIpInfoV6Builder,
                            deviceNetworkProxyBuilder);
                    // Settings alone always report DISCONNECTED, whatever isConnected says; only
                    // fillDeviceNetworkFromActiveNetwork raises the status to CONNECTED when a
                    // matching live interface exists.
                    deviceNetworkPropertiesBuilder.setStatus(DeviceNetworkStatus.DISCONNECTED);
                    deviceNetworkPropertiesBuilder.setIsActive(isConnected);
                    deviceNetworkPropertiesBuilder.setLastChangesTimestamp(timeStamp);
                }
            }
        }

        // build() here is called only to log a snapshot; the builder itself is returned so
        // checkNetworks can keep filling it.
        Log.d(getTag(), "Gathered from a ethernet settings " + deviceNetworkBuilder.build());

        return deviceNetworkBuilder;
    }

    /**
     * A method return Preferences for the Wi-Fi connection get from the settings.
     *
     * @return settings result for the Wi-Fi
     */
    @NonNull
    private DeviceNetwork.Builder getWiFiNetworkFromTheSettingsBuilder(@NonNull ConnectivityManager connectivityManager) {
        // Fills the Wi-Fi builder from WifiManager and Secure settings; unlike the Ethernet path,
        // the SSID and the timestamp are set whenever a resolver exists, while the IP, DNS,
        // router, security and proxy fields need a manual IP.
        Context context = mSource;
        DeviceNetwork.Builder deviceNetworkBuilder = new DeviceNetwork.Builder(DeviceNetwork.DeviceNetworkType.WIFI);
        DeviceNetworkIpInfo.Builder deviceNetworkIpInfoV4Builder = deviceNetworkBuilder
                .getDeviceNetworkIpInfoV4Builder();
        DeviceNetworkIpInfo.Builder deviceNetworkIpInfoV6Builder = deviceNetworkBuilder
                .getDeviceNetworkIpInfoV6Builder();
        DeviceNetworkProxy.Builder deviceNetworkProxyBuilder = deviceNetworkBuilder.getDeviceNetworkProxyBuilder();
        DeviceNetworkProperties.Builder deviceNetworkPropertiesBuilder = deviceNetworkBuilder
                .getDeviceNetworkPropertiesBuilder();

        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager is treated like disabled Wi-Fi, giving DISABLED; this status
            // is set before the resolver is checked, so it applies even when settings cannot be
            // read.
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                deviceNetworkPropertiesBuilder.setStatus(DeviceNetworkStatus.DISCONNECTED);
            } else {
                deviceNetworkPropertiesBuilder.setStatus(DeviceNetworkStatus.DISABLED);
            }

            if (contentResolver != null) {
                String ipAddress;
                String dhcpOrManual = Settings.Secure.getString(contentResolver, WifiConfig.IS_DHCP);
                // Only "true" (any case) means DHCP, so a missing IS_DHCP setting leads to STATIC
                // below.
                boolean isUseDhcp = String.valueOf(true).equalsIgnoreCase(dhcpOrManual);
                String manualIpV4 = Settings.Secure.getString(contentResolver, WifiConfig.IPV4);
                String manualIpV6 = Settings.Secure.getString(contentResolver, WifiConfig.IPV6);
                String apName = Settings.Secure.getString(contentResolver, WifiConfig.WIFI_AP_NAME);
                String securityType = Settings.Secure.getString(contentResolver, WifiConfig.WIFI_SECURITY_TYPE);
                String router = Settings.Secure.getString(contentResolver, WifiConfig.WIFI_IP_SETTING_ROUTER);
                String dns1 = Settings.Secure.getString(contentResolver, WifiConfig.WIFI_IP_SETTING_DNS1);
                String dns2 = Settings.Secure.getString(contentResolver, WifiConfig.WIFI_IP_SETTING_DNS2);
                String proxyHost = Settings.Secure.getString(contentResolver, WifiConfig.PROXY_SERVER);
                String proxyPort = Settings.Secure.getString(contentResolver, WifiConfig.PROXY_PORT);

                // The IPv4 setting wins; the IPv6 setting is used only when the IPv4 one is null
                // or empty.
                if (!TextUtils.isEmpty(manualIpV4)) {
                    ipAddress = manualIpV4;
                } else {
                    ipAddress = manualIpV6;
                }

                if (!TextUtils.isEmpty(apName)) {
                    deviceNetworkPropertiesBuilder.setSsid(apName);
                }

                // A final copy is needed because the lambda below cannot capture ipAddress, which
                // is assigned in two branches.
                final String ipAddr = ipAddress;
                boolean isConnected = false;

                if (!TextUtils.isEmpty(ipAddress)) {
                    // Active means some network currently has this exact address text as a link
                    // address, compared ignoring case, the same rule as for Ethernet.
                    isConnected = Arrays.stream(connectivityManager.getAllNetworks()).anyMatch(network -> {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        return linkProperties != null && linkProperties.getLinkAddresses().stream().anyMatch(
                                linkAddress -> ipAddr.equalsIgnoreCase(linkAddress.getAddress().getHostAddress()));
                    });

                    if (isUseDhcp) {
                        deviceNetworkIpInfoV4Builder.setType(DeviceNetworkIpInfo.Type.DHCP);
                        deviceNetworkIpInfoV6Builder.setType(DeviceNetworkIpInfo.Type.DHCP);
                    } else {
                        deviceNetworkIpInfoV4Builder.setType(DeviceNetworkIpInfo.Type.STATIC);
                        deviceNetworkIpInfoV6Builder.setType(DeviceNetworkIpInfo.Type.STATIC);
                    }

                    if (!TextUtils.isEmpty(ipAddress)) {
                        if (isIpV4(ipAddress)) {
                            deviceNetworkIpInfoV4Builder.setAddress(ipAddress);
                        } else {
                            deviceNetworkIpInfoV6Builder.setAddress(ipAddress);
                        }
                    }

                    if (!TextUtils.isEmpty(router)) {
                        if (isIpV4(router)) {
                            deviceNetworkIpInfoV4Builder.setGateway(router);
                        } else {
                            deviceNetworkIpInfoV6Builder.setGateway(router);
                        }
                    }

                    if (!TextUtils.isEmpty(dns1)) {
                        if (isIpV4(dns1)) {
                            deviceNetworkIpInfoV4Builder.setDns1(dns1);
                        } else {
                            deviceNetworkIpInfoV6Builder.setDns1(dns1);
                        }
                    }

                    if (!TextUtils.isEmpty(dns2)) {
                        if (isIpV4(dns2)) {
                            deviceNetworkIpInfoV4Builder.setDns2(dns2);
                        } else {
                            deviceNetworkIpInfoV6Builder.setDns2(dns2);
                        }
                    }

                    if (!TextUtils.isEmpty(securityType)) {
                        deviceNetworkPropertiesBuilder.setSecurity(securityType);
                    }

                    try {
                        // Both host and port must be present for MANUAL; otherwise NONE, and an
                        // unparsable port also gives NONE here, whereas the Ethernet path falls
                        // back to AUTO in that case.
                        if (!TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
                            deviceNetworkProxyBuilder.setType(DeviceNetworkProxyType.MANUAL);
                            deviceNetworkProxyBuilder.setServer(proxyHost);
                            deviceNetworkProxyBuilder.setPort(Integer.parseInt(proxyPort));
                        } else {
                            deviceNetworkProxyBuilder.setType(DeviceNetworkProxyType.NONE);
                        }
                    } catch (Exception ex) {
                        deviceNetworkProxyBuilder.setType(DeviceNetworkProxyType.NONE);
                        Log.e(getTag(), "deviceNetworkProxy invalid port");
                    }
                }
                // Computed even when no IP setting exists, in which case the snapshot holds only
                // the SSID and default builder values; isActive then stays false.
                long timeStamp = getTimestampFromBuilders(contentResolver, WifiConfig.WIFI_TIMESTAMP_KEY,
                        deviceNetworkPropertiesBuilder, deviceNetworkIpInfoV4Builder, deviceNetworkIpInfoV6Builder,
                        deviceNetworkProxyBuilder);
                deviceNetworkPropertiesBuilder.setLastChangesTimestamp(timeStamp);
                deviceNetworkPropertiesBuilder.setIsActive(isConnected);
            }
        }

        Log.d(getTag(), "Gathered from a wi-fi settings " + deviceNetworkBuilder.build());

        return deviceNetworkBuilder;
    }

    private long getTimestampFromBuilders(@NonNull ContentResolver cr, @NonNull String key,
            @NonNull DeviceNetworkProperties.Builder deviceNetworkPropertiesBuilder,
            @NonNull DeviceNetworkIpInfo.Builder ipInfoV4Builder,
            @NonNull DeviceNetworkIpInfo.Builder ipInfoV6Builder,
            @NonNull DeviceNetworkProxy.Builder deviceNetworkProxyBuilder) {
        // Builds immutable snapshots of the four builders and hands the proxy, both IP infos, SSID
        // and security to TimestampUtil under the given key; status, signal and frequency are not
        // passed, so they never affect the result. Callers invoke it after setting the fields they
        // want included.
        DeviceNetworkProperties deviceNetworkProperties = deviceNetworkPropertiesBuilder.build();
        DeviceNetworkProxy proxy = deviceNetworkProxyBuilder.build();
        DeviceNetworkIpInfo ipInfoV4 = ipInfoV4Builder.build();
        DeviceNetworkIpInfo ipInfoV6 = ipInfoV6Builder.build();

        return TimestampUtil.getLastChangedTimestamp(cr, key, proxy, ipInfoV4, ipInfoV6, deviceNetworkProperties.getSsid(),
                deviceNetworkProperties.getSecurity());
    }

    private Boolean isIpV4(@NonNull String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            if (address instanceof Inet4Address) {
                return true;
            } else if (address instanceof Inet6Address) {
                return false;
            }
        } catch (UnknownHostException e) {
            Log.e(getTag(), "Cannot parse IP-address.", e);
        }

        // Anyway return IPV6 like a NON IPV4
        return false;
    }

    private void checkNetworks() {
        // Debounce: any pending run is cancelled and a new one is queued 1000 ms out, so calls at
        // 0, 300 and 900 ms produce a single run at about 1900 ms.
        mHandler.removeCallbacksAndMessages(CONNECTIVITY_TOKEN);
        mHandler.postDelayed(() -> {
            Log.e(getTag(), "Checking networks");

            Context context = mSource;

            if (context != null) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    // Every run starts from a fresh state builder; the Wi-Fi enabled flag and its
                    // timestamp are added even when the ConnectivityManager is missing, and they
                    // are still published.
                    DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();
                    addWiFiBTOnOfInfo(cr, stateBuilder);
                    // Clearing before the two addNetwork calls lets the entries added below
                    // replace whatever networks the builder would otherwise carry.
                    stateBuilder.clearNetworks();
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        // Settings builders are made first, because the live overlay only fills
                        // their empty DNS, gateway and address slots, so manual values take
                        // precedence over live ones.
                        DeviceNetwork.Builder ethernetFromSettings = getEthernetNetworkFromTheSettingsBuilder(connectivityManager);
                        DeviceNetwork.Builder wiFiFromSettings = getWiFiNetworkFromTheSettingsBuilder(connectivityManager);

                        Network[] networks = connectivityManager.getAllNetworks();

                        if (networks != null) {
                            // Matches by interface name only and takes the first match in
                            // getAllNetworks order; other "wlan" networks are ignored.
                            Network wlanNetwork = findNetworkByPrefix(connectivityManager, networks, "wlan");

                            if (wlanNetwork != null) {
                                // The connected SSID from WifiInfo replaces the settings SSID
                                // before the overlay runs, so the overlay's timestamp is computed
                                // with the live SSID.
                                addConnectedWiFiInfo(context, wiFiFromSettings.getDeviceNetworkPropertiesBuilder());
                                fillDeviceNetworkFromActiveNetwork(cr, connectivityManager, wlanNetwork,
                                        wiFiFromSettings, WifiConfig.WIFI_TIMESTAMP_KEY);
                            }

                            Network ethNetwork = findNetworkByPrefix(connectivityManager, networks, "eth");

                            if (ethNetwork != null) {
                                fillDeviceNetworkFromActiveNetwork(cr, connectivityManager, ethNetwork,
                                        ethernetFromSettings, EthernetConfig.ETHERNET_TIMESTAMP_KEY);
                            }
                        }
                        // Ethernet is added before Wi-Fi, and both entries are added on every run
                        // with a ConnectivityManager, even when neither type is configured or
                        // connected.
                        stateBuilder.addNetwork(ethernetFromSettings.build());
                        stateBuilder.addNetwork(wiFiFromSettings.build());
                    } else {
                        Log.e(getTag(), "connectivityManager is null");
                    }

                    updateDeviceAndNotify(stateBuilder);
                } catch (Exception e) {
                    Log.e(getTag(), "Address collection failed.", e);
                }
            }
        }, CONNECTIVITY_TOKEN, 1000);
    }

    private void fillDeviceNetworkFromActiveNetwork(@NonNull ContentResolver cr,
            @NonNull ConnectivityManager connectivityManager, @NonNull Network network,
            @NonNull DeviceNetwork.Builder networkFromSettingsBuilder, @NonNull String timestampKey) {
        // A null result, e.g. a network that disappeared between listing and this call, leaves the
        // settings builder untouched, so that entry keeps its settings-only status.
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

        if (linkProperties == null) {
            Log.v(getTag(), "linkProperties || networkCapabilities is null");
            return;
        }

        DeviceNetworkIpInfo.Builder ipInfoV4Builder = networkFromSettingsBuilder.getDeviceNetworkIpInfoV4Builder();
        DeviceNetworkIpInfo.Builder ipInfoV6Builder = networkFromSettingsBuilder.getDeviceNetworkIpInfoV6Builder();
        DeviceNetworkProperties.Builder deviceNetworkPropertiesBuilder = networkFromSettingsBuilder
                .getDeviceNetworkPropertiesBuilder();
        DeviceNetworkProxy.Builder deviceNetworkProxyBuilder = networkFromSettingsBuilder.getDeviceNetworkProxyBuilder();

        String proxyHost;
        int proxyPort;
        ProxyInfo httpProxy;
        httpProxy = linkProperties.getHttpProxy();

        // A live proxy host and port overwrite the settings values, but the proxy type is left as
        // settings decided, e.g. NONE with a live host still has NONE as its type.
        if (httpProxy != null) {
            proxyHost = httpProxy.getHost();
            proxyPort = httpProxy.getPort();

            if (!TextUtils.isEmpty(proxyHost)) {
                deviceNetworkProxyBuilder.setServer(proxyHost);
                deviceNetworkProxyBuilder.setPort(proxyPort);
            }
        }

        List<InetAddress> dnsAddresses = linkProperties.getDnsServers();

        // Each DNS server goes into the first empty slot of its family; servers beyond two per
        // family, or after settings filled both slots, are dropped.
        for (InetAddress dnsAddress : dnsAddresses) {
            String address = dnsAddress.getHostAddress();

            if (!TextUtils.isEmpty(address)) {
                if (dnsAddress instanceof Inet4Address) {
                    if (ipInfoV4Builder.isDns1Empty()) {
                        ipInfoV4Builder.setDns1(address);
                    } else if (ipInfoV4Builder.isDns2Empty()) {
                        ipInfoV4Builder.setDns2(address);
                    }
                } else if (dnsAddress instanceof Inet6Address) {
                    if (ipInfoV6Builder.isDns1Empty()) {
                        ipInfoV6Builder.setDns1(address);
                    } else if (ipInfoV6Builder.isDns2Empty()) {
                        ipInfoV6Builder.setDns2(address);
                    }
                }
            }
        }

        List<RouteInfo> routers = linkProperties.getRoutes();

        if (!routers.isEmpty()) {
            // Routes are scanned from last to first and a gateway is kept only while the family
            // slot is empty, so the gateway of the last route in the list wins; address strings of
            // three characters or fewer are skipped.
            for (int i = routers.size() - 1; i >= 0; i--) {
                RouteInfo routInfo = routers.get(i);
                InetAddress inetAddress = routInfo.getGateway();

                if (inetAddress != null) {
                    String address = inetAddress.getHostAddress();

                    if (!TextUtils.isEmpty(address) && address.length() > 3) {
                        if (inetAddress instanceof Inet4Address) {
                            if (ipInfoV4Builder.isGatewayEmpty()) {
                                ipInfoV4Builder.setGateway(address);
                            }
                        } else if (inetAddress instanceof Inet6Address) {
                            if (ipInfoV6Builder.isGatewayEmpty()) {
                                ipInfoV6Builder.setGateway(address);
                            }
                        }
                    }
                }
            }
        }

        List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
        // Counts address slots filled in this loop; with one slot per family it reaches 2 only
        // when both families were empty, and then the loop stops early.
        int added = 0;

        for (LinkAddress linkAdr : linkAddresses) {
            InetAddress inetAddress = linkAdr.getAddress();

            if (inetAddress != null) {
                String address = inetAddress.getHostAddress();

                if (!TextUtils.isEmpty(address)) {
                    if (inetAddress instanceof Inet4Address) {
                        if (ipInfoV4Builder.isAddressEmpty()) {
                            ipInfoV4Builder.setAddress(address);
                            added++;
                        }
                    } else if (inetAddress instanceof Inet6Address) {
                        if (ipInfoV6Builder.isAddressEmpty()) {
                            ipInfoV6Builder.setAddress(address);
                            added++;
                        }
                    }
                }
            }

            if (added == 2) {
                break;
            }
        }

        // A live matching interface always marks the entry CONNECTED and active, overriding the
        // settings values, and the timestamp is recomputed after the overlay with the same key.
        deviceNetworkPropertiesBuilder.setStatus(DeviceNetworkStatus.CONNECTED);

        long timeStamp = getTimestampFromBuilders(cr, timestampKey, deviceNetworkPropertiesBuilder, ipInfoV4Builder,
                ipInfoV6Builder, deviceNetworkProxyBuilder);
        deviceNetworkPropertiesBuilder.setIsActive(true);
        deviceNetworkPropertiesBuilder.setLastChangesTimestamp(timeStamp);

        Log.d(getTag(), "Gathered from active network " + networkFromSettingsBuilder.build());
    }

    @Nullable
    private Network findNetworkByPrefix(@NonNull ConnectivityManager connectivityManager, @NonNull Network[] networks,
            @NonNull String prefix) {
        // Capabilities are fetched only for the verbose log; the filter keeps networks whose
        // interface name starts with the prefix, e.g. "wlan0" for "wlan", and returns null when
        // none matches.
        Optional<Network> optionalNetwork = Arrays.stream(networks).filter(network -> {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

            Log.v(getTag(),
                    "Cap & prop:" + String.valueOf(networkCapabilities) + " " + String.valueOf(linkProperties));

            return (linkProperties != null) && (!TextUtils.isEmpty(linkProperties.getInterfaceName()))
                    && linkProperties.getInterfaceName().startsWith(prefix);
        }).findFirst();

        return optionalNetwork.orElse(null);
    }

    // Availability, loss and unavailability all just request a refresh; checkNetworks posts the
    // actual work to mHandler and ignores which Network was reported.
    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            Log.e(getTag(), "NetworkCallback onAvailable");
            checkNetworks();
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            Log.e(getTag(), "NetworkCallback onLost");
            checkNetworks();
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Log.e(getTag(), "NetworkCallback onUnavailable");
            checkNetworks();
        }
    };

    private void addWiFiBTOnOfInfo(ContentResolver cr, @NonNull DeviceInfoManager.StateBuilder stateBuilder) {
        // Only the string "true", in any case, means enabled; a missing setting reads as false.
        boolean isWiFiEnabled = String.valueOf(true)
                .equalsIgnoreCase(Settings.Secure.getString(cr, InternalConnectivityManager.WifiConfig.WIFI_ENABLED));
        // The timestamp lookup is keyed by the property's value and given the current flag; both
        // results are stored as strings, "true"/"false" and the decimal timestamp.
        final long wiFiTimestamp = TimestampUtil.getLastChangedTimestamp(cr, DeviceProperty.WI_FI_TIMESTAMP.value,
                isWiFiEnabled);
        stateBuilder.setProperty(DeviceProperty.WI_FI_ENABLED, String.valueOf(isWiFiEnabled));
        stateBuilder.setProperty(DeviceProperty.WI_FI_TIMESTAMP, String.valueOf(wiFiTimestamp));
    }

    @SuppressLint("WifiManagerPotentialLeak")
    private void addConnectedWiFiInfo(@NonNull Context context, DeviceNetworkProperties.Builder builder) {
        // Reads the current connection from WifiManager; if the manager or its connection info is
        // null the settings-derived SSID is kept and no signal or frequency is set.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();

                if (!TextUtils.isEmpty(ssid)) {
                    // Strips surrounding quotes, e.g. "\"Office\"" and "\"Office" both become
                    // Office; a lone quote character has length 1, matches no branch and is kept
                    // as is.
                    if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    } else if (ssid.startsWith("\"") && ssid.length() > 1) {
                        ssid = ssid.substring(1);
                    } else if (ssid.endsWith("\"") && ssid.length() > 1) {
                        ssid = ssid.substring(0, ssid.length() - 1);
                    }
                    builder.setSsid(ssid);
                }

                // RSSI is stored as given, and the frequency as text with a unit, e.g. 2412
                // becomes "2412 MHz".
                builder.setSignal(wifiInfo.getRssi());

                int wiFiFrequency = wifiInfo.getFrequency();
                builder.setFrequency(wiFiFrequency + " " + "MHz");
            }
        }
    }
}
