package com.vallera.podifi.android.lib.switchingservice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.vallera.podifi.android.lib.pod.comms.BtLePodManager;

/**
 * Manages the connection to the Bluetooth LE pod
 */
public class BtLeSwitchingService {

	private static final String TAG = BtLeSwitchingService.class.getSimpleName();
	private final Context ctx;
	
	private final BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context c, Intent i) {
			Log.d(TAG,"Received intent!");
			// The flag only tracks these broadcasts, so it starts false and stays false until the
			// pod manager reports a connection.
			if (i.getAction().equals(BtLePodManager.ACTION_BTLE_POD_CONNECTED)) {
				Log.d(TAG,"BtLePod connected");
				isConnected = true;
			} else if (i.getAction().equals(BtLePodManager.ACTION_BTLE_POD_DISCONNECTED)) {
				Log.d(TAG,"BtLePod disconnected");
				isConnected = false;
			}
		}
	};
	
	private BluetoothAdapter btAdapter;
	boolean isConnected = false;
	boolean receiverRegistered;
	
	public BtLeSwitchingService(Context ctx){
		// On devices below API 18 ctx stays null; every method that touches ctx first checks
		// isBtLeSupported, so none of them can reach the null.
		if(isBtLeSupported()) {
			this.ctx = ctx;
			this.btAdapter = BluetoothAdapter.getDefaultAdapter();
			this.receiverRegistered = false;
		} else {
			this.ctx = null;
			this.btAdapter = null;
			this.receiverRegistered = false;
		}
		
	}
	
	/**
	 * Connects to the ble pod, if the phone supports bluetooth LE
	 */
	public void connect() {
				
		if (isBtLeSupported()) {
			// Listen for connection messages
			if (!receiverRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(BtLePodManager.ACTION_BTLE_POD_CONNECTED);
				intentFilter.addAction(BtLePodManager.ACTION_BTLE_POD_DISCONNECTED);
				// Not exported where the platform allows it (API 33+), so no other app can report
				// the pod connected or disconnected.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					ctx.registerReceiver(bcReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					ctx.registerReceiver(bcReceiver, intentFilter);
				}
				Log.d(TAG,"Registered receiver");
				receiverRegistered = true;
			}
			//enable the phone's bluetooth from within the app
			if (btAdapter != null && !btAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    // Required because ctx may not be an Activity context, and starting an activity
			    // from elsewhere needs a new task.
			    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ctx.startActivity(enableBtIntent);
			}
			// Start the connection process
			sendIntent(BtLePodManager.ACTION_BTLE_POD_CONNECT);
		}
	}
	
	public void disconnect() {
		if(isBtLeSupported()) {
			sendIntent(BtLePodManager.ACTION_BTLE_POD_DISCONNECT);
			if (receiverRegistered) {
				ctx.unregisterReceiver(bcReceiver);
				Log.d(TAG,"Unregistered receiver");
				receiverRegistered = false;
			}
			// Cleared here because once the receiver is unregistered no disconnect broadcast will
			// reach it.
			isConnected = false;
		}
	}
	
	/**
	 * @return true if connected to the BtLePod
	 */
	public boolean isConnected() {
		return isConnected;
	}
	
	private void sendIntent(String action) {
		Log.d(TAG, "Sending intent action:" + action);
		Intent i = new Intent(action);
		ctx.sendBroadcast(i);
	}
	
	public boolean isBtLeSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
}
