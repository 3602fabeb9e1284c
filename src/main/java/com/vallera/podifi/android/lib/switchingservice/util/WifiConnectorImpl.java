/*
 * Implements WifiConnector directly on WifiManager's list of configured networks. It looks up
 * networks by SSID, removes or disables them, enables an existing one, or builds a new open or
 * WPA-PSK configuration from a scan result and connects to it. Before an open network is added,
 * removeSurplusOpenNetworks prunes the lowest-priority open configurations so the total stays
 * within the caller's limit. Most methods return the manager's boolean result, and a null
 * configuration makes the remove and disable methods return false.
 */
package com.vallera.podifi.android.lib.switchingservice.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.vallera.podifi.android.lib.common.util.WifiUtils;

import java.util.List;

/**
 * WifiConnector on top of WifiManager's configured networks.
 */
public class WifiConnectorImpl implements WifiConnector {

    private static final String TAG = WifiConnectorImpl.class.getSimpleName();

    @Override
    public WifiConfiguration getConfigurationBySsid(final WifiManager wifiManager, final String ssid) {
        // A null SSID returns null before quoting, so WifiUtils.quoted is never given null from
        // this side.
        if (ssid == null) {
            return null;
        }
        // Both the argument and each stored SSID go through WifiUtils.quoted. This lets a quoted
        // and an unquoted form of the same name match.
        String quotedSsid = WifiUtils.quoted(ssid);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null, for example while Wi-Fi is off. That case falls
        // through to null.
        if (configs != null) {
            // The first matching configuration wins. Later duplicates with the same SSID are never
            // returned.
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(WifiUtils.quoted(config.SSID))) {
                    return config;
                }
            }
        }
        return null;
    }

    @Override
    public boolean forgetWifiConfiguration(final WifiManager wifiManager, final WifiConfiguration config,
                                           final boolean save) {
        if (config == null) {
            return false;
        }
        // The configuration is saved only after a successful remove. A failed remove returns false
        // without saving, and the logged result is the final one.
        boolean success = wifiManager.removeNetwork(config.networkId);
        if (success && save) {
            success = wifiManager.saveConfiguration();
        }
        Log.d(TAG, "Forgot " + config.SSID + ":" + success);
        return success;
    }

    @Override
    public boolean disablePreferredNetworkForHotspot(final WifiManager wifiManager, final WifiConfiguration config) {
        // Short-circuits, so a null config returns false without calling the manager.
        return config != null && wifiManager.disableNetwork(config.networkId);
    }

    @Override
    public boolean connectToConfiguredNetwork(final Context ctx, final WifiManager wifiManager,
                                              final WifiConfiguration config, final ScanResult scanResult,
                                              final boolean reassociate) {
        // Enables the network with disableOthers set to true, so the other configured networks are
        // disabled. If enabling fails, the method returns at once without reconnecting.
        if (!wifiManager.enableNetwork(config.networkId, true)) {
            return false;
        }
        // reassociate reconnects even when already associated, while reconnect acts only when
        // disconnected. The caller picks which via the flag.
        return reassociate ? wifiManager.reassociate() : wifiManager.reconnect();
    }

    @Override
    public boolean connectToNewNetwork(final Context ctx, final WifiManager wifiManager,
                                       final ScanResult scanResult, final String password,
                                       final int numOpenNetworksKept) {
        WifiConfiguration config = new WifiConfiguration();
        // String SSIDs must be quoted in a WifiConfiguration. Setting BSSID ties the new
        // configuration to the scanned access point.
        config.SSID = WifiUtils.quoted(scanResult.SSID);
        config.BSSID = scanResult.BSSID;
        // A null password means an open network, and only this branch prunes old open
        // configurations.
        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // Passes numOpenNetworksKept - 1 to leave room for the one about to be added. For
            // example, a limit of 3 keeps at most 2 old open configurations, so there are 3 after
            // addNetwork. A limit of 0 or 1 gives a keep of at most 0, so every old open
            // configuration is removed.
            removeSurplusOpenNetworks(wifiManager, numOpenNetworksKept - 1);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // The passphrase is quoted because WifiConfiguration reads a quoted preSharedKey as an
            // ASCII passphrase.
            config.preSharedKey = WifiUtils.quoted(password);
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 when the configuration is rejected. In that case nothing is
        // enabled, though any open configurations already pruned stay removed.
        if (networkId == -1) {
            Log.w(TAG, "Could not add network " + config.SSID);
            return false;
        }
        // The && means reconnect runs only if enableNetwork succeeded.
        return wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect();
    }

    /**
     * Removes the open configurations with the lowest priority until at most keep remain.
     */
    private void removeSurplusOpenNetworks(final WifiManager wifiManager, final int keep) {
        // This is a fresh list from the manager, so the removals below change a local copy of the
        // view, not the caller's data.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        // Counts only configurations with key management NONE. Secured ones are never candidates
        // for removal.
        int open = 0;
        for (WifiConfiguration config : configs) {
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                open++;
            }
        }
        // Negative keep values are clamped to 0. Each pass finds the open configuration with the
        // smallest priority, taking the first one on a tie, and drops it from the local list so
        // the next pass cannot pick it again. It then removes it from the manager. For example,
        // open priorities 5, 1 and 3 with keep 1 remove priority 1, then 3.
        while (open > Math.max(keep, 0)) {
            WifiConfiguration lowest = null;
            for (WifiConfiguration config : configs) {
                if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                        && (lowest == null || config.priority < lowest.priority)) {
                    lowest = config;
                }
            }
            configs.remove(lowest);
            wifiManager.removeNetwork(lowest.networkId);
            open--;
        }
    }
}
