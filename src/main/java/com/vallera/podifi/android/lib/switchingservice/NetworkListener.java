package com.vallera.podifi.android.lib.switchingservice;

import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;

import java.util.List;

/**
 * Listens for events
 * 
 */

public interface NetworkListener {
	/**
	 * Called when the wifi network changes state.
	 * 
	 * @param ssid
	 *            the ssid of the network that changed.
	 * @param state
	 *            the new wifi state.
	 */
	void onNetworkStateChanged(String ssid, SupplicantState state);

	/**
	 * Called when wifi networks are in range
	 * 
	 * @param scanResults
	 *            the scan results that were seen (could be empty)
	 */
	void onNetworksInRange(List<ScanResult> scanResults);

	/**
	 * Called when the network is connected.
	 */
	void onNetworkConnected();

	/**
	 * Called when the network is disconnected
	 */
	void onNetworkDisconnected();

	/**
	 * Called when wifi is enabled
	 */
	void onWifiEnabled();

	/**
	 * Called when wifi is starting to enable
	 */
	void onWifiEnabling();

	/**
	 * Called when wifi is disabled
	 */
	void onWifiDisabled();

	/**
	 * Called when wifi is connected. Includes the ssid that was connected to.
	 * This does not necessarily mean that you are connected to the network. Search for 
	 * network connected events for that.
	 * 
	 * @param ssid
	 *            ssid of the network
	 */
	void onWifiConnected(String ssid);

	/**
	 * Called when the wifi was disconnected.
	 */
	void onWifiDisconnected();

	/**
	 * Called when mobile data is enabled and connected
	 */
	void onMobileDataConnected();
}
