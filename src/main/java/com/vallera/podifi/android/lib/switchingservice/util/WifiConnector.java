package com.vallera.podifi.android.lib.switchingservice.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Adds, enables and forgets Wi-Fi network configurations.
 */
public interface WifiConnector {

    /**
     * @return the stored configuration whose SSID matches, quoted or not, or null
     */
    WifiConfiguration getConfigurationBySsid(WifiManager wifiManager, String ssid);

    /**
     * Removes the configuration; with save set the change is also saved.
     */
    boolean forgetWifiConfiguration(WifiManager wifiManager, WifiConfiguration config, boolean save);

    /**
     * Disables the configuration so it is not chosen automatically. Returns false for a null
     * config.
     */
    boolean disablePreferredNetworkForHotspot(WifiManager wifiManager, WifiConfiguration config);

    /**
     * Enables config, disabling the others, then reassociates or reconnects. config must not be
     * null.
     */
    boolean connectToConfiguredNetwork(Context ctx, WifiManager wifiManager, WifiConfiguration config,
                                       ScanResult scanResult, boolean reassociate);

    /**
     * Adds a configuration for the scanned network (open when password is null) and connects to
     * it, keeping at most numOpenNetworksKept open configurations.
     */
    boolean connectToNewNetwork(Context ctx, WifiManager wifiManager, ScanResult scanResult,
                                String password, int numOpenNetworksKept);
}
