/*
 * Wi-Fi and routing helpers built on WifiManager, ConnectivityManager and DNS. The Wi-Fi getters
 * return a neutral default (empty string, -1 or UNINITIALIZED) when the service or connection info
 * is unavailable. extractHostAddressFromUrl reduces a URL to a bare host, and lookupHost resolves
 * that host to a packed int address. checkRouteToHost and forceMobileConnectionForAddress use both
 * to test or request a route. forceMobileConnectionForAddress first enables the mobile network's
 * enableHIPRI feature and polls until it connects.
 */
package com.vallera.podifi.android.lib.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class NetworkUtils {

	private static final String TAG = NetworkUtils.class.getSimpleName();
	
	/**
	 * Used as the sleep between mobile-state polls in forceMobileConnectionForAddress; with up to
	 * 30 polls the wait stays near 30 seconds at most.
	 */
	private static final int CHECK_ADDRESS_REACHABLE_TIMEOUT_MS = 1000;

	public static String getConnectedNetworkSsid(Context context) {
		String ssid = "";
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				// A null SSID becomes an empty string, and the empty default also covers missing
				// info and exceptions, so this method never returns null.
				ssid = (wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "");
			}
		}
		catch (Exception exp) {
			Log.e(TAG, "Exception when getting network ssid", exp);
		}
		return ssid;
	}
	
	public static String getConnectedNetworkBssid(Context context) {
		String bssid = "";
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				bssid = (wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "");
			}
		}
		catch (Exception exp) {
			Log.e(TAG, "Exception when getting network bssid", exp);
		}
		return bssid;
	}
	
	public static int getConnectedNetworkRssi(Context context) {
		// -1 remains when the connection info is missing or an exception occurs.
		int rssi = -1;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				rssi = wifiInfo.getRssi();
			}
		}
		catch (Exception exp) {
			Log.e(TAG, "Exception when getting network rssi", exp);
		}
		return rssi;
	}
	
	public static SupplicantState getNetworkSupplicantState(Context context) {
		SupplicantState suppState = SupplicantState.UNINITIALIZED;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// There is no null check here: a null WifiInfo throws, the exception is caught, and
			// UNINITIALIZED is returned.
			suppState = wifiInfo.getSupplicantState();
		} catch (Exception exp) {
			Log.e(TAG, "Exception when getting network ssid", exp);
		}
		return suppState;
	}
	
	/**
	 * Returns -1 when the name cannot be resolved.
	 */
	public static int lookupHost(String hostname_url_port) {
		String hostname = extractHostAddressFromUrl(hostname_url_port);
		InetAddress inetAddress;
		
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			Log.e(TAG, "Unknown host exception for:" + hostname, e);
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8
				| (addrBytes[0] & 0xff));
		return addr;
	}


	public static String extractHostAddressFromUrl(String url_port_or_hostname) {
		final int protocolEndIndex = url_port_or_hostname.indexOf("://");
		String urlWithoutProtocol = (protocolEndIndex > 0 ?
				urlWithoutProtocol = url_port_or_hostname.substring(protocolEndIndex + 3) : url_port_or_hostname);
		int pos = urlWithoutProtocol.indexOf(':');
		String processedString = (pos >= 0 ? urlWithoutProtocol.substring(0, pos) : urlWithoutProtocol);
		pos = processedString.indexOf('/');
		processedString = (pos >= 0 ? processedString.substring(0, pos) : processedString);
		pos = processedString.indexOf('?');
		processedString = (pos >= 0 ? processedString.substring(0, pos) : processedString);
		return processedString;
	}
	
	public static boolean checkRouteToHost(Context context, String url_hostname_port, int port) {
		boolean routeExists = false;
		try {
			final String extractedHostName = extractHostAddressFromUrl(url_hostname_port);
			final int hostAddress = lookupHost(extractedHostName);
			Log.d(TAG, "Checking route to host:" + url_hostname_port + " int:" + hostAddress);
			ConnectivityManager connMgr = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// Any failure lands in the catch and yields false, including no active network (null
			// info) or a socket that does not connect within one second.
			int networkType = connMgr.getActiveNetworkInfo().getType();
			//On WiFi, check the route by opening a socket connection to the host
			Log.d(TAG, "Network type is:" + networkType);
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				// Connects by host name rather than the packed int and closes at once; a connect
				// that completes within 1000 ms counts as a route.
				SocketAddress sockAddress = new InetSocketAddress(extractedHostName, port);
				Socket socket = new Socket();
				socket.connect(sockAddress, 1000);
				socket.close();
				routeExists = true;
			} else {
				routeExists = connMgr.requestRouteToHost(networkType, hostAddress);
			}
		} catch (Exception exp) {
			routeExists = false;
		}
		Log.d(TAG, "Route exists:" + routeExists);
		return routeExists;
	}
	
	public static boolean forceMobileConnectionForAddress(Context context, String url_hostname_port) {
		
		boolean resultBool = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (null == connectivityManager) {
			Log.d(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
		} else {
			// Is the mobile network already connected or connecting?
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (null == mobileInfo) {
				Log.d(TAG, "No mobile network on this device, cannot try to force a mobile connection");
				return resultBool;
			}
			NetworkInfo.State state = mobileInfo.getState();
			Log.d(TAG, "TYPE_MOBILE network state: " + state);
		
			// Already connected or connecting counts as success without requesting a route.
			if ((state.compareTo(NetworkInfo.State.CONNECTED) == 0) || (state.compareTo(NetworkInfo.State.CONNECTING) == 0)) {
				resultBool = true;
			} else {
				int resultInt = -1;

				String feature = "enableHIPRI";

				resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
								feature);

				Log.d(TAG, "startUsingNetworkFeature for " + feature + " result: "+ resultInt);

				// -1 is treated as failure and 0 as the feature already being active; any other
				// value goes on to request a route to the host.
				if (-1 == resultInt) {
					Log.e(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
				} else {
					if (resultInt == 0) {
						Log.d(TAG, "No need to perform additional network settings");
						resultBool = true;
					} else {
						
						String hostName = extractHostAddressFromUrl(url_hostname_port);

                        Log.d(TAG, "Source address: " + url_hostname_port);
                        Log.d(TAG, "Destination host address to route: " + hostName);

                        // Extraction can yield nothing, e.g. "://x" is not stripped (marker at
                        // index 0) and is then cut at its colon to ""; the raw input is resolved
                        // instead.
                        if (TextUtils.isEmpty(hostName)) {
                            hostName = url_hostname_port;
                        }
						int hostAddress = lookupHost(hostName);
						
						Log.d(TAG, "Host address:" + hostAddress);
						
						// Polls the mobile state up to 30 times, sleeping one second after each
						// reading that is not CONNECTED. It stops early on CONNECTED or on
						// interrupt, and the route is requested afterwards in every case.
						if (-1 != hostAddress) {
							
							//Wait for the mobile connection
							for (int cn = 0; cn < 30; cn ++) {
								try {
									final NetworkInfo.State networkState = 
											connectivityManager.getNetworkInfo(
													ConnectivityManager.TYPE_MOBILE).getState();
									if (networkState.compareTo(NetworkInfo.State.CONNECTED) != 0) {
										if (networkState.compareTo(NetworkInfo.State.CONNECTING) == 0) {
											Log.d(TAG, "MOBILE IS NOW CONNECTING");
										} else {
											Log.d(TAG, "MObile STATE IS:" + networkState);
										}
										Thread.sleep(CHECK_ADDRESS_REACHABLE_TIMEOUT_MS);
									} else {
										Log.d(TAG, "MOBILE IS NOW CONNECTED");
										break;
									}
								} catch (InterruptedException exp) {
									break;
								}
							}
							resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE,
									hostAddress);
							Log.d(TAG, "requestRouteToHost result: " + resultBool);
							if (!resultBool) {
								Log.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
							}
						} else {
							Log.e(TAG, "Wrong host address transformation, result was -1");
						}
					}
				}
			}
		}
		
		return resultBool;
	}
}
