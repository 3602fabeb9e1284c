/*
 * Contract for the Bluetooth LE link to a pod: connect with or without a timeout, disconnect,
 * query the connection state, and a synchronous send that returns the reply bytes, as
 * BtLePodClient uses them. The four ACTION constants are fixed strings for connect, connected,
 * disconnect and disconnected.
 */
package com.vallera.podifi.android.lib.pod.comms;

public interface BtLePodManager {
	public static final String ACTION_BTLE_POD_CONNECT = "com.vallera.podifi.android.lib.pod.comms.BtLePodManager.BTLE_POD_CONNECT";
	public static final String ACTION_BTLE_POD_CONNECTED = "com.vallera.podifi.android.lib.pod.comms.BtLePodManager.BTLE_POD_CONNECTED";

	public static final String ACTION_BTLE_POD_DISCONNECT = "com.vallera.podifi.android.lib.pod.comms.BtLePodManager.BTLE_POD_DISCONNECT";
	public static final String ACTION_BTLE_POD_DISCONNECTED = "com.vallera.podifi.android.lib.pod.comms.BtLePodManager.BTLE_POD_DISCONNECTED";

	public boolean connect(final int timeoutMS);
	public void connect();
	public void disconnect();
	public boolean isConnected();
	/**
	 * BtLePodClient treats a null return as no reply.
	 */
	byte[] sendAndReceive(byte[] msgBytes);
}
