/*
 * Starts the beacon scanning service when the screen turns on, or when Bluetooth reports it has
 * finished switching off or on. The two turning states are only logged. onReceive dispatches on
 * the intent action, and both triggers go through startScanner. startScanner starts
 * BeaconScanningService only on API level 18 or later.
 */
package com.vallera.podifi.android.client.whitelabel.lib.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BeaconScanningHelperReceiver extends BroadcastReceiver {
	private static final String TAG = BeaconScanningHelperReceiver.class.getSimpleName();

	public BeaconScanningHelperReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"onReceive() intent action:"+intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.d(TAG,"----- screenOnReceived! ----");
			startScanner(context);
		} else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			Log.d(TAG,"Bluetooth state changed!");
			// A missing extra yields BluetoothAdapter.ERROR, which matches no case and is only
			// logged by the default branch.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	         switch (state) {
	         	// Both the finished-off and finished-on states start the service; the intermediate
	         	// states do not.
	         	case BluetoothAdapter.STATE_OFF:
	         		Log.d(TAG, "Bluetooth state: "+state+" STATE_OFF");
	         		startScanner(context);
				break;
		         case BluetoothAdapter.STATE_TURNING_ON:
		    		Log.d(TAG, "Bluetooth state: "+state+" STATE_TURNING_ON");
					break;
	         	case BluetoothAdapter.STATE_ON:
		    		Log.d(TAG, "Bluetooth state: "+state+" STATE_ON");
		    		startScanner(context);
					break;
	         	case BluetoothAdapter.STATE_TURNING_OFF:
		    		Log.d(TAG, "Bluetooth state: "+state+" STATE_TURNING_OFF");
					break;
		         default:
		    		Log.d(TAG, "Bluetooth state: "+state);
					break;
	         }
		}
	}
	
	private void startScanner(Context context) {
		// JELLY_BEAN_MR2 is API 18, the release that added Bluetooth LE to the platform; older
		// devices get only a log line.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			context.startService(BeaconScanningService.getStartIntent(context));
		} else {
			Log.d(TAG,"not doing anything as device not BT LE compatible");
		}
	}
}
