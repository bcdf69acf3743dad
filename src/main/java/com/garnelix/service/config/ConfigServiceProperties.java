/*
 * Declares system property keys for the configuration service, each annotated with what it
 * controls and its value type, for example "proxy.port" holds an int port for the firewall proxy.
 */
package com.garnelix.service.config;

import com.garnelix.service.utils.SystemProperty;

public class ConfigServiceProperties {
    @SystemProperty(description = "Show detailed large logs (JSON, etc) from the CfgService, SyncAgent, boolean, [true, false]")
    public static final String PROP_SHOW_DETAILED_LOG = "cfg-detailed-logs";
    @SystemProperty(description = "Proxy port for the firewall, int")
    public static final String PROP_PROXY_FIRWALL_PORT_CONFIG = "proxy.port";
    @SystemProperty(description = "Proxy host for the firewall, IP or hostname")
    public static final String PROP_PROXY_FIRWALL_HOST_CONFIG = "proxy.host";
}
