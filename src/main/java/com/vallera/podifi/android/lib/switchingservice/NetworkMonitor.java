/*
 * Receives Android wifi and connectivity broadcasts and turns them into calls on every registered
 * NetworkListener, choosing the branch by the intent action in onReceive. The WifiManager is
 * fetched lazily on the first broadcast and then reused by the rescan step, disconnectFromHotspot
 * and removePredefinedNetworks, so those two methods rely on onReceive having run at least once.
 * Scanning is driven by a flag: startScanning issues one scan and, when continuous, each later
 * scan-results broadcast starts the next one until stopScanning clears it.
 */
package com.vallera.podifi.android.lib.switchingservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for events from the android system broadcaster and informs listeners
 * of events.
 * 
 */
public class NetworkMonitor extends BroadcastReceiver {

	private static final String TAG = NetworkMonitor.class.getSimpleName();

	/**
	 * Copy-on-write, so each notification loop iterates a snapshot and a listener may register or
	 * remove listeners from inside a callback.
	 */
	private final CopyOnWriteArrayList<NetworkListener> networkListeners = new CopyOnWriteArrayList<NetworkListener>();

	private WifiManager wifiManager;

	/**
	 * Written under the monitor by startScanning and stopScanning but read on the broadcast thread
	 * without it; volatile makes a stop visible to the next results broadcast.
	 */
	private volatile boolean isScanning = false;

	/**
	 * Adds a listener
	 * 
	 * @param listener
	 *            to be added
	 */
	public void addNetworkListener(NetworkListener listener) {
		// addIfAbsent compares with equals, so registering the same listener twice still gives one
		// callback per event.
		this.networkListeners.addIfAbsent(listener);
	}

	/**
	 * Removes listener
	 * 
	 * @param listener
	 */
	public void removeNetworkListener(NetworkListener listener) {
		this.networkListeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Taken from the first context that delivers a broadcast and kept for the monitor's
			// lifetime.
			if (wifiManager == null) {
				wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
			}
			String action = intent.getAction();
			Log.d(TAG, "Action:" + action);
			if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				SupplicantState suppState = (SupplicantState) intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				Log.d(TAG,
						"Supplicant state changes, new state:"
								+ suppState.name());
				// Only the three association steps are forwarded; every other supplicant state is
				// dropped here.
				switch (suppState) {
				case ASSOCIATING:
				case ASSOCIATED:
				case COMPLETED:
					// The SSID comes from the current connection info, not from the intent; when
					// it is null no listener is called.
					String ssid = wifiManager.getConnectionInfo().getSSID();
					if (ssid != null) {
						for (NetworkListener listener : networkListeners) {
							listener.onNetworkStateChanged(ssid, suppState);
						}
					} else {
						Log.d(TAG, "Got state change:" + suppState
								+ " but ssid is null");
					}
					break;
				default:
					break;
				}
			} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				Log.d(TAG, "Received results from wifi scan, isscanning:"
						+ isScanning);
				List<ScanResult> scanResults = wifiManager.getScanResults();
				// An empty list replaces a missing result, so listeners always receive a non-null
				// list.
				if (scanResults == null) {
					scanResults = Collections.emptyList();
				}
				for (NetworkListener listener : networkListeners) {
					listener.onNetworksInRange(scanResults);
				}
				// One startScan produces one results broadcast, which starts the next scan here,
				// keeping a continuous scan running until the flag is cleared.
				if (isScanning) {
					Log.d(TAG, "Executing scan");
					wifiManager.startScan();
				}
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Log.d(TAG, "Wifi State changed action");
				// A missing extra defaults to WIFI_STATE_UNKNOWN, which is only logged; DISABLING
				// is also only logged, so listeners hear only of disabled, enabling and enabled.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				String message;
				switch (state) {
				case WifiManager.WIFI_STATE_DISABLING:
					message = "Disabling";
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					message = "Disabled";
					for (NetworkListener listener : networkListeners) {
						listener.onWifiDisabled();
					}
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					message = "Enabling";
					for (NetworkListener listener : networkListeners) {
						listener.onWifiEnabling();
					}
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					message = "Enabled";
					for (NetworkListener listener : networkListeners) {
						listener.onWifiEnabled();
					}
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					message = "Unknown";
					break;
				default:
					message = "Unknown state:" + state;
					break;
				}
				Log.d(TAG, "WifiConnectorImpl state changed:" + message);
			} else if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo nwInfo = (NetworkInfo) intent.getExtras().get(
						WifiManager.EXTRA_NETWORK_INFO);
				Log.d(TAG,
						"Network state changed (state): " + nwInfo.getState()
								+ " (detail):"
								+ nwInfo.getDetailedState().name());
				DetailedState detailedNwState = nwInfo.getDetailedState();
				// Connected is reported only when the coarse and detailed states are both
				// CONNECTED; any other pairing sends nothing.
				if (nwInfo.getState() == State.CONNECTED
						&& detailedNwState == DetailedState.CONNECTED) {
					Log.d(TAG,
							"Network BSSID:"
									+ intent.getStringExtra(WifiManager.EXTRA_BSSID));
					for (NetworkListener listener : networkListeners) {
						listener.onNetworkConnected();
					}
				}
				if (nwInfo.getState() == State.DISCONNECTED) {
					for (NetworkListener listener : networkListeners) {
						listener.onNetworkDisconnected();
					}
				}
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d(TAG, "Connectivity action");
				// When no network at all is available the event is only logged; no disconnect
				// callback comes from this branch.
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity) {
					Log.d(TAG, "Connectivity action, No networks are available!");
				} else {
					if (intent.getBooleanExtra(
							ConnectivityManager.EXTRA_IS_FAILOVER, false)) {
						Log.d(TAG, "Connectivity action, is failover");
					}
					NetworkInfo nwInfo = (NetworkInfo) intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (nwInfo.isAvailable() && nwInfo.isConnected()) {
						if (nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							// Each listener gets onNetworkConnected, then onWifiConnected, with
							// the SSID read again per listener; onNetworkConnected may also arrive
							// from the network-state branch for the same connection.
							for (NetworkListener listener : networkListeners) {
								String ssid = wifiManager.getConnectionInfo()
										.getSSID();
								Log.d(TAG, "Sending onWifiConnected(" + ssid
										+ ")");
								listener.onNetworkConnected();
								listener.onWifiConnected(ssid);
							}
						} else if (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							// Mobile data follows the same order: onNetworkConnected, then
							// onMobileDataConnected.
							for (NetworkListener listener : networkListeners) {
								Log.d(TAG, "Sending mobile data enabled");
								listener.onNetworkConnected();
								listener.onMobileDataConnected();
							}
							Log.d(TAG,
									"Mobile connection is available and connected");
						} else {
							Log.d(TAG, "Unknown network type:" + nwInfo);
						}
					} else {
						Log.d(TAG, "Network not connected or available");
					}
				}
			} else {
				Log.d(TAG, "Unhandled Action:" + intent.getAction());
			}
		} catch (Exception exp) {
			// Exceptions from any branch, including a listener's, are logged and not rethrown;
			// listeners later in that loop are skipped for that broadcast.
			Log.w(TAG, "Exception in onReceive()", exp);
		}
		Log.d(TAG, "Finished handle");
	}

	/**
	 * Disconnects from the current hot spot
	 */
	public void disconnectFromHotspot() {
		boolean result = this.wifiManager.disconnect();
		Log.d(TAG, "Disconnecting from hotspot:" + result);
	}

	/**
	 * Removes all predefined networks
	 */
	public void removePredefinedNetworks() {
		List<WifiConfiguration> configNws = wifiManager
				.getConfiguredNetworks();
		// null while wifi is turned off
		if (configNws == null) {
			return;
		}
		// Removes every configured network, not only ones added by this code, and ignores the
		// result of each removeNetwork.
		for (WifiConfiguration nw : configNws) {
			wifiManager.removeNetwork(nw.networkId);
		}
	}


	/**
	 * The argument starts the first scan, while rescans in onReceive use the field. While a
	 * continuous scan is active a call does nothing; a null argument starts nothing and leaves the
	 * flag unchanged.
	 */
	public synchronized void startScanning(WifiManager wifiManager,
			boolean continuous) {
		Log.d(TAG, "START - starting scanning, continuous:" + continuous);

		if (!isScanning) {
			if (wifiManager != null) {
				wifiManager.startScan();
				// With continuous false the flag stays false, so the single scan's results start
				// no further scan and the next call can scan again at once.
				isScanning = continuous;
			}
		}
	}

	public synchronized void stopScanning() {
		Log.d(TAG, "STOP - Scanning is stopped");
		// A scan already requested still completes and its results still reach listeners, but no
		// further scan is started.
		isScanning = false;
	}
}
