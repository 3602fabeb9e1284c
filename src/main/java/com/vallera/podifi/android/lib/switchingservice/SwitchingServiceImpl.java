/*
 * Runs an Android service that moves the device between a pod Wi-Fi hotspot and the ordinary
 * platform network, which is mobile data or Wi-Fi on any other SSID. The hotspot's SSID comes from
 * the WifiConfiguration passed in the start or bind intent. Client requests and broadcast
 * callbacks from the registered NetworkMonitor both go through switchTo, which reads the shared
 * currentState and currentScanState to decide whether to scan, connect through WifiConnector or
 * drop the hotspot. Every state change is announced as a SwitchingServiceMessage through the
 * dispatcher. onCreate must run before handlePopulate, because handlePopulate needs wifiManager,
 * and every SSID comparison depends on the HOTSPOT_NAME that handlePopulate sets.
 */
package com.vallera.podifi.android.lib.switchingservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.vallera.podifi.android.lib.common.messaging.DefaultMessageDispatcher;
import com.vallera.podifi.android.lib.common.util.WifiUtils;
import com.vallera.podifi.android.lib.switchingservice.message.SwitchingServiceMessage;
import com.vallera.podifi.android.lib.switchingservice.message.SwitchingServiceMessage.Type;
import com.vallera.podifi.android.lib.switchingservice.util.WifiConnector;
import com.vallera.podifi.android.lib.switchingservice.util.WifiConnectorImpl;
import com.vallera.podifi.android.sdk.message.MessageListener;

import java.util.List;

/**
 * Serves the SwitchingService calls from clients and the NetworkListener callbacks from
 * broadcasts, which can run on different threads, so most methods that touch state are
 * synchronized on this instance.
 */
public class SwitchingServiceImpl extends Service implements NetworkListener,SwitchingService {

	/**
	 * Passed as the last argument to connectToNewNetwork when the hotspot has no saved
	 * configuration yet.
	 */
	private final int MAX_OPEN_NETWORKS_KEPT = 10;
	/**
	 * Extra key under which getStartIntent stores the pod WifiConfiguration and handlePopulate
	 * reads it back.
	 */
	public static final String INTENT_CONFIGURATION_KEY = "com.vallera.podifi.android.sdk.wificonfiguration";
	private static final String TAG = SwitchingServiceImpl.class.getSimpleName();
	
	private WifiConfiguration wifiConfiguration= null;
	private WifiManager wifiManager;
	/**
	 * Overwritten each time an intent is handled; switchToInternet and onDestroy turn Wi-Fi off
	 * only when this is false.
	 */
	private boolean wifiEnabledOnStart = false;
		
	private ConnectivityManager connectivityManager;
	private NetworkMonitor networkMonitor;

	/**
	 * Volatile so that callbacks reading it outside the lock, such as onNetworkStateChanged, see
	 * the latest value.
	 */
	private volatile ScanState currentScanState = ScanState.NOT_SCANNING;
	private volatile SwitchingState currentState = SwitchingState.DISCONNECTED;

	private final WifiConnector wifiConnector = new WifiConnectorImpl();

	/**
	 * Quoted SSID of the pod hotspot, empty until the first intent is handled; it is always
	 * compared against WifiUtils.quoted of the other SSID, so both sides use the same quoting.
	 */
	private String HOTSPOT_NAME="";
	
	/**
	 * Created lazily on the first intent and quit and nulled in onDestroy; sendMessage logs rather
	 * than throws when it is null.
	 */
	private DefaultMessageDispatcher<SwitchingServiceMessage> messageSender;
	
	/**
	 * Enum to track state of scanning between passes to track what podifi network we want to see in range
	 */
	private enum ScanState {
		/**
		 * NOT_SCANNING means no pod scan is wanted, SCANNING means a scan was started and results
		 * are awaited, and SCANNING_DONE means the last results contained the hotspot, so the next
		 * switchToPod may connect.
		 */
		NOT_SCANNING,
		SCANNING,
		SCANNING_DONE
	}
	
	/**
	 * Enum to track connection requested for which actually connection takes time
	 */
	private enum SwitchingState {
		/**
		 * INTERNET covers mobile data or Wi-Fi on any SSID other than the hotspot. DISCONNECTED
		 * also acts as unknown: the connection checks re-derive state from NetworkInfo whenever
		 * they find it.
		 */
		INTERNET,
		INTERNET_CONNECTING,
		POD,
		POD_CONNECTING,
		DISCONNECTED
	}
	
	/**
	 * Builds an explicit intent for this service carrying the pod configuration as a parcelable
	 * extra.
	 */
	public static Intent getStartIntent(Context ctx,final WifiConfiguration podWifiConfiguration) {
		Intent intent = new Intent(ctx, SwitchingServiceImpl.class);
		intent.putExtra(INTENT_CONFIGURATION_KEY,podWifiConfiguration);
		return (intent);
	}
	
	/**
	 * Uses the same intent as starting, so onBind also finds the configuration extra.
	 */
	public static Intent getBindIntent(Context ctx,final WifiConfiguration podWifiConfiguration) {
		return getStartIntent(ctx, podWifiConfiguration);
	}

	/**
	 * Carries no configuration extra; it only names this service class.
	 */
	public static Intent getStopIntent(Context ctx) {
		Intent intent = new Intent(ctx, SwitchingServiceImpl.class);
		return (intent);
	}
	
	public SwitchingServiceImpl() {
		Log.d(TAG, "Creating profile switching network manager - constructor");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding also loads the configuration, so a client that only binds still sets
		// HOTSPOT_NAME; every bind returns the same LocalBinder.
		handlePopulate(intent);
		return serviceBinder;
	}
	
	/**
	 * onStartCommand below does not call super, so the default path that forwards it to onStart is
	 * not taken; this is reached only when the platform calls onStart directly.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
	    Log.d(TAG, "OnStart()");
	    handlePopulate(intent);
	  }
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Log.d(TAG, "OnStartCommand()");
	    handlePopulate(intent);
		// If the process is killed, the system restarts the service and delivers the last intent
		// again, so handlePopulate receives the configuration again.
		return (START_REDELIVER_INTENT);
	}

	
	/**
	 * Handle populating from intents sent from client apps
	 */
	private void handlePopulate(Intent intent) {
		// Created only once and reused across repeated start and bind intents.
		if(messageSender == null) {
			messageSender = new DefaultMessageDispatcher<SwitchingServiceMessage>();		
		}
		// wifiManager is assigned in onCreate, which Android runs before onBind or onStartCommand,
		// so it is set here.
		wifiEnabledOnStart = wifiManager.isWifiEnabled();
	    Log.d(TAG, "Wifi enabled on start:"+wifiEnabledOnStart);

		// Precondition: the intent must carry the configuration extra, because its SSID is read on
		// the next line.
		wifiConfiguration = (WifiConfiguration)intent.getParcelableExtra(INTENT_CONFIGURATION_KEY);
		String configHotspotName = WifiUtils.quoted(wifiConfiguration.SSID);
		// A null from quoted becomes an empty string, so the later HOTSPOT_NAME.equals calls never
		// run on null.
		HOTSPOT_NAME = (configHotspotName == null)?"":configHotspotName;
	    Log.d(TAG, "Using hotspot name from wifiConfiguration:"+HOTSPOT_NAME);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
		
		// A placeholder until the system managers exist; it is replaced at the end of onCreate.
		setCurrentState(SwitchingState.DISCONNECTED);
		
	    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// These Wi-Fi, supplicant, scan and connectivity broadcasts go to NetworkMonitor, and this
		// service registers as its listener below.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		networkMonitor = new NetworkMonitor();
		registerReceiver(networkMonitor, filter);
		networkMonitor.addNetworkListener(this);
		// HOTSPOT_NAME is still empty here because no intent has been handled yet, so this first
		// state is derived without a hotspot name.
		setCurrentState(getCurrentStateFromNetworkInfo());
		Log.d(TAG, "onCreate() current state from network info:"+getCurrentState());
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"Destroying service ...");

		try {
			// Kept in its own try so that a failed unregister does not skip forgetting the
			// configuration or restoring Wi-Fi below.
			try {
				networkMonitor.removeNetworkListener(this);
				unregisterReceiver(networkMonitor);
			} catch(Exception exp) {
				Log.e(TAG,"Could not unregister receiver",exp);
			}

			try {
				// Removes the pod configuration by the SSID of the received configuration, or
				// looks up null when none was received; any failure is only logged.
				wifiConnector.forgetWifiConfiguration(wifiManager,wifiConnector.getConfigurationBySsid(wifiManager, (wifiConfiguration!=null)?wifiConfiguration.SSID:null),true);				
			} catch(Exception exp) {
				Log.e(TAG,"Could not forget wifi configuration");				
			}
			// Turns Wi-Fi back off only if it was off when the service got its intent.
			if(!wifiEnabledOnStart) {
				Log.d(TAG,"Turning off wifi as was off on start");				
				wifiManager.setWifiEnabled(false);
			}
			// After this, sendMessage calls end in a caught, logged exception, and listener
			// changes are ignored.
			if(messageSender != null) {
				messageSender.quit();
				messageSender = null;
			}
		} catch (Exception exp) {				
			Log.e(TAG,"Exception in destroy",exp);
		}
		Log.d(TAG,"Calling super destroy..");

		// Called last and outside the try, so the base class teardown runs even if cleanup fails.
		super.onDestroy();
	}

	/**
	 * One binder instance is shared by every bind.
	 */
	private final IBinder serviceBinder = new LocalBinder();

	/**
	 * Gives in-process callers this very instance through the SwitchingService interface.
	 */
	public class LocalBinder extends Binder {
		
		public SwitchingService getService() {
			return SwitchingServiceImpl.this;
		}
	}

	@Override
	public synchronized void addMessageListener(MessageListener<SwitchingServiceMessage> listener) {
		if(messageSender != null) {
			try {
				messageSender.addMessageListener(listener);
			} catch(Exception exp) {
				Log.w(TAG,"Failed to add messagesender listener");
			}
		}
	}

	@Override
	public synchronized void removeMessageListener(
			MessageListener<SwitchingServiceMessage> listener) {
		if(messageSender != null) {
			try {
				messageSender.removeMessageListener(listener);
			} catch(Exception exp) {
				Log.w(TAG,"Failed to remove messagesender listener");
			}
		}
	}

	@Override
	public synchronized boolean isPodNetworkConnected() {
		Log.d(TAG,"isPodifiConnected()");		
		boolean isConnected = false;
		if(!wifiManager.isWifiEnabled()) {
			isConnected = false;
		}
		// DISCONNECTED is treated as unknown and refreshed from the live network before deciding.
		if(getCurrentState() == SwitchingState.DISCONNECTED) {
			Log.d(TAG,"Current state is unknown, updating from network info..");
			setCurrentState(getCurrentStateFromNetworkInfo());
		}		

		if (getCurrentState() == SwitchingState.POD) {
			isConnected = true;
		} else if(getCurrentState() == SwitchingState.POD_CONNECTING) {
			boolean isConnectedAlready = isPodConnectedByNetworkInfo();
			Log.d(TAG,"Current state is connected already, double check result:"+isConnectedAlready);
			if(isConnectedAlready) {
				setCurrentState(SwitchingState.POD);
				sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTED));
				isConnected = true;
			}
		} else {
			isConnected = false;
		}
		Log.d(TAG,"Checking podifi connected:"+isConnected+" state:"+getCurrentState());
		return isConnected;
	}

	@Override
	public synchronized boolean isPlatformNetworkConnected() {
		Log.d(TAG,"isInternetConnected:"+getCurrentState());
		if(getCurrentState() == SwitchingState.DISCONNECTED) {
			Log.d(TAG,"Current state is unknown,updating from networkinfo");
			setCurrentState(getCurrentStateFromNetworkInfo());
		}
		
		boolean connected = (getCurrentState() == SwitchingState.INTERNET);
		Log.d(TAG,"Checking Internet connected, currState:"+getCurrentState()+" connected:"+connected);
		return connected;
	}

	@Override
	public synchronized void requestPlatformNetworkConnection() {
		Log.d(TAG,"Got internet connection request");
		switchTo(SwitchingState.INTERNET);
	}

	@Override
	public synchronized void requestPodNetworkConnection() {
		Log.d(TAG,"Got podifi connection request");
		switchTo(SwitchingState.POD);		
	}
	
	/**
	 * Set current switch state (connecting is not enough for next state requests)
	 */
	private synchronized void setCurrentState(final SwitchingState state) {
		Log.d(TAG,"Current state changed to:"+state+" Thread:"+Thread.currentThread());
		currentState = state;
	}
	
	private synchronized SwitchingState getCurrentState () {
		return currentState;
	}
	
	/**
	 * Switch to desired state based on current switching state of requests
	 */
	private synchronized void switchTo(SwitchingState switchState) {
		Log.d(TAG,"Switching to:"+switchState+" current state:"+getCurrentState());
		switch (switchState) {
			case POD:
				switch(getCurrentState()) {
					case POD:
						Log.d(TAG,"Already connected to podifi");
						sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTED));
					break;
					case POD_CONNECTING:
						Log.d(TAG,"Already connecting to podifi");
						// Example: onNetworksInRange sees the hotspot, sets SCANNING_DONE and
						// calls switchTo(POD) while the state is POD_CONNECTING, which lands here
						// and makes switchToPod connect.
						if(currentScanState == ScanState.SCANNING_DONE) {
							Log.d(TAG,"Scanning results, switching to podifi");
							switchToPod();
						}
						if(currentScanState == ScanState.SCANNING) {
							Log.d(TAG,"SwitchTo(POD) - Still scanning");							
						}
						break;
						
					// These three cases fall through to the same code.
					case DISCONNECTED:
						//disconnected and requested switch to PODIFI- is same as switching from internet
					case INTERNET_CONNECTING:
						//already connecting to internet but requested switch to pod
					case INTERNET:
							switchToPod();
							setCurrentState(SwitchingState.POD_CONNECTING);
						break;
				}
			break;
			case INTERNET:
				switch(getCurrentState()) {
					case POD:
						//connected to pod but requested internet- switch requested
					case POD_CONNECTING:
						//connecting to pod requested switch to internet
					case DISCONNECTED:
						//disconnected but requested internet
					case INTERNET_CONNECTING:
						//connecting to internet but switch requested
					case INTERNET:
						//connected to interet and switch to internet requested
						Log.d(TAG,"Switching to internet");
						switchToInternet();	
					break;						
				}
			break;
			default:
				Log.w(TAG,"Cannot switch to :"+switchState+" wrong state passed by client!");
		}
	}
	
	/**
	 * Switch to INTERNET helper method
	 */
	private void switchToInternet(){
		Log.d(TAG,"SwitchToInternet()");
		// Reset first so that later scan results only stop the scan in onNetworksInRange instead
		// of reconnecting.
		currentScanState = ScanState.NOT_SCANNING;
		
		// On Ice Cream Sandwich and later the hotspot configuration is removed entirely; on older
		// releases it is only disabled.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.d(TAG,"Forgetting network configuration now");
			boolean success = wifiConnector.forgetWifiConfiguration(wifiManager, wifiConnector.getConfigurationBySsid(wifiManager, HOTSPOT_NAME), false);
			Log.d(TAG,"Success of forgetting:"+success);
		} else {
			wifiConnector.disablePreferredNetworkForHotspot(wifiManager, wifiConnector.getConfigurationBySsid(wifiManager, HOTSPOT_NAME));		
		}

		// When Wi-Fi was off at start it is switched off again, leaving mobile data as the
		// platform route.
		if(wifiEnabledOnStart == false) {
			if(wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
		}

		// Reports connected at once if mobile data or non-hotspot Wi-Fi is already up; otherwise
		// it waits in INTERNET_CONNECTING for onNetworkConnected.
		if(isInternetConnectedByNetworkInfo()) {
			sendMessage(new SwitchingServiceMessage(Type.PLATFORM_CONNECTED));
			setCurrentState(SwitchingState.INTERNET);			
		} else {
			sendMessage(new SwitchingServiceMessage(Type.PLATFORM_CONNECTING));				
			setCurrentState(SwitchingState.INTERNET_CONNECTING);
		}				
	}

	/**
	 * Switch to POD helper method
	 */
	private void switchToPod(){		
		// Wi-Fi must be on before scanning or connecting.
		if(!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		Log.d(TAG,"Checking last cached scan results for pod network");

		if(currentScanState == ScanState.NOT_SCANNING) {
			networkMonitor.startScanning(wifiManager,true);
			currentScanState = ScanState.SCANNING;
		} else if(currentScanState == ScanState.SCANNING_DONE) {
			// Reads the cached results again, since the hotspot may have dropped out since the
			// callback; if it has, scanning resumes.
			List<ScanResult> scanResults = wifiManager.getScanResults();
			ScanResult scanResult = getScanResultForHotspot(HOTSPOT_NAME, scanResults);
			if (scanResult == null) {
				Log.d(TAG, "Cannot see " + HOTSPOT_NAME + " in range, continuing scanning");
				currentScanState = ScanState.SCANNING;
				networkMonitor.startScanning(wifiManager,true);
			} else {
				Log.d(TAG, "Got scan result for " + HOTSPOT_NAME + ":" + scanResult);
				// Cleared before connecting, so further scan results only stop scanning in
				// onNetworksInRange.
				currentScanState = ScanState.NOT_SCANNING;
				networkMonitor.stopScanning();
				// A saved configuration for the hotspot is reused; without one, a new network is
				// added from the strongest scan result.
				WifiConfiguration wifiConfig = wifiConnector.getConfigurationBySsid(wifiManager, HOTSPOT_NAME);
				if (wifiConfig != null) {
					Log.d(TAG, "Connecting to existing CONFIGURED network");
					boolean success = wifiConnector.connectToConfiguredNetwork(getApplicationContext(), wifiManager, wifiConfig, scanResult, true);
					if (success) {
						Log.d(TAG, "Connection success");
						// Sent only on success; the caller has already set the state to
						// POD_CONNECTING, and onNetworkStateChanged or onNetworkConnected later
						// confirms the connection.
						sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTING));
					} else {
						Log.d(TAG, "Connection failed");
					}
				} else {
					Log.d(TAG, "Connecting to new network");
					try {
						boolean success = wifiConnector.connectToNewNetwork(getApplicationContext(), wifiManager, scanResult, null, MAX_OPEN_NETWORKS_KEPT);
						if (success) {
							Log.d(TAG, "Connection success");
							sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTING));
						} else {
							Log.d(TAG, "Connection failed");
						}
					} catch (Exception exp) {
						Log.e(TAG, "Exception when obtaining connection", exp);
					}
				}
			}
		} else {
			Log.d(TAG,"Not switching to podifi as currently scanning...");
		}
	}	

	/**
	 * Gets specified scan result for hotspot
	 */
	private ScanResult getScanResultForHotspot(String hotspotName, List<ScanResult> scanResults) {
	    ScanResult result = null;
		int bestLevel = Integer.MIN_VALUE;
		for(ScanResult scanResult : scanResults) {
			if(hotspotName.equals(WifiUtils.quoted(scanResult.SSID))) {
			  if(scanResult.level>bestLevel) {
				  result = scanResult;
				  bestLevel = scanResult.level; 
			  }
			}			
		}
		if(result != null) {
			Log.d(TAG,"Best scan result level:"+bestLevel+" for:"+result.BSSID);
		} else {
			Log.d(TAG,"Null hotspot scan result");
		}
	    return (result);
	}

	@Override
	public synchronized void onNetworksInRange(List<ScanResult> scanResults) {
		Log.d(TAG, "onNetworksInRange ("+scanResults.size()+")");

		boolean podNetworkFound = false;
		
		// A scan left over after switching away from the pod is cancelled.
		if (currentScanState == ScanState.NOT_SCANNING) {
			//app not looking for POD network then cancel scan 
			networkMonitor.stopScanning();
		} 
		wifiManager.getConnectionInfo();

		if((currentScanState == ScanState.SCANNING) && (currentState != SwitchingState.POD) ) {
			
			for (ScanResult scanResult : scanResults) {
				if(HOTSPOT_NAME.equals(WifiUtils.quoted(scanResult.SSID))) {
					currentScanState = ScanState.SCANNING_DONE;
					podNetworkFound = true;
				}
				if(podNetworkFound) {
					switchTo(SwitchingState.POD);
					break;					
				}
			}
			Type messageType = podNetworkFound ? Type.POD_NETWORK_IN_RANGE:
				SwitchingServiceMessage.Type.POD_NETWORK_NOT_IN_RANGE;
			sendMessage(new SwitchingServiceMessage(messageType));
		} else {
		    Log.d(TAG, "Was not scanning for podifi.. not doing anything");			
		}
	}
	

	@Override
	public void onNetworkStateChanged(String hotspotSsid,SupplicantState supplicantState) {
		Log.d(TAG,"OnNetworkStateChanged:"+hotspotSsid+" "+supplicantState);
		if(HOTSPOT_NAME.equals(WifiUtils.quoted(hotspotSsid)))	{
	    	switch(supplicantState) {
			    	// Supplicant COMPLETED alone does not mean an IP address; the Wi-Fi
			    	// NetworkInfo decides between POD and POD_CONNECTING, and scanning stops
			    	// either way.
			    	case COMPLETED:
						NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (wifi.isConnected()) {
						    Log.d(TAG,"Supplicant is fully connected! Detailed state:"+wifi.getDetailedState()+" state:"+wifi.getState());
						    Log.d(TAG,"Detailed supp state:"+WifiInfo.getDetailedStateOf(supplicantState));
							sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTED));
							setCurrentState(SwitchingState.POD);
						} else {
							Log.d(TAG,"Supplicant is connected, but NO ip yet it seems! : wifi.isConnected:"+wifi.isConnected());
							sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTING));							
							setCurrentState(SwitchingState.POD_CONNECTING);
						}
						networkMonitor.stopScanning();
					break;
			    	case ASSOCIATING:
			    	case ASSOCIATED:
			    		// Association with the hotspot while the platform network was requested is
			    		// left alone. Otherwise the state becomes POD_CONNECTING and switchTo(POD)
			    		// connects only if the scan state is SCANNING_DONE.
			    		if((getCurrentState() != SwitchingState.INTERNET)&&
			    		   (getCurrentState() != SwitchingState.INTERNET_CONNECTING)){
			    			setCurrentState(SwitchingState.POD_CONNECTING);
							sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTING));							
				    		switchTo(SwitchingState.POD);
			    		} else {
			    			Log.d(TAG, "NEED TO FORCE DISCONNECT?");
			    		}
			    	break;
			    	default:
			    		Log.d(TAG,"Unhandled supplicant state:"+supplicantState);
			    	break;
	    	}
	    } else {
	    	Log.d(TAG,"Not our hotspot or ssid is null");
	    }
		
	}

	@Override
	public synchronized void onNetworkConnected() {
    	Log.d(TAG,"OnNetworkConnected()");
		//check if podifi or generic connected
		if(isPodConnectedByNetworkInfo()) {
	    	Log.d(TAG,"Podifi IS connected");
			sendMessage(new SwitchingServiceMessage(Type.POD_CONNECTED));
	    	setCurrentState(SwitchingState.POD);
		} else if(isInternetConnectedByNetworkInfo()) {
	    	Log.d(TAG,"Internet IS connected");			
			sendMessage(new SwitchingServiceMessage(Type.PLATFORM_CONNECTED));
			setCurrentState(SwitchingState.INTERNET);			
		} else {
	    	Log.d(TAG,"Looks we are not connected to Internet nor pod (yet)!");
		}
	}
	
	/**
	 * Check if podifi is connected by checking from NetworkInfo etc
	 */
	private boolean isPodConnectedByNetworkInfo() {
		boolean isConnected = false;
    	NetworkInfo nwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if(nwInfo != null) {
    		if(nwInfo.isConnected()) {
    			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    			if(wifiInfo != null) {
    				if(HOTSPOT_NAME.equals(WifiUtils.quoted(wifiInfo.getSSID()))) {
    					isConnected = true;
    				}
    			}
    		}
    	}
    	Log.d(TAG,"podifi connected by network info:"+isConnected);
    	return (isConnected);
	}

	/**
	 * Check if connected to internet by NetworkInfo etc..
	 */
	private boolean isInternetConnectedByNetworkInfo() {
		Log.d(TAG,"isInternetConnectedByNetworkInfo()");		
		boolean isConnected = false;
    	NetworkInfo nwInfo;
		NetworkInfo mobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(mobile != null) {
			isConnected = mobile.isConnected();
		}
		if (!isConnected) {
			nwInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (nwInfo != null) {
				boolean wifiConnected = nwInfo.isConnected();
				if (wifiConnected) {
					// we might be connected on POD, check for actual ssid
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						String currSsid = wifiInfo.getSSID();
						if ((currSsid != null)
								&& (HOTSPOT_NAME != null)) {
							isConnected = !HOTSPOT_NAME
									.equals(WifiUtils.quoted(currSsid));
						}
					}
				}
			}
		} else {
			Log.d(TAG,"Mobile is connected");
		}
		Log.d(TAG,"Internet connected by network info:"+isConnected);
    	return (isConnected);
	}

	/**
	 * Helper method to update current state from networkInfo (has been connected or is connecting status)
	 */
	private SwitchingState getCurrentStateFromNetworkInfo() {
		Log.d(TAG,"Updating current state from network info, starting with:"+getCurrentState());
		NetworkInfo nwInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		SwitchingState currentSearchState = SwitchingState.DISCONNECTED;
		
		if (nwInfo != null) {
			boolean wifiConnectedOrConnecting = nwInfo.isConnectedOrConnecting();
			if (wifiConnectedOrConnecting) {
				Log.d(TAG,"WifiConnectorImpl is connected or connecting");
				if (nwInfo.isConnected()) {
					// we might be connected on platform, check for actual ssid
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						String ssid = wifiInfo.getSSID();
						if ((ssid != null) && 
								(HOTSPOT_NAME.equals(WifiUtils.quoted(ssid)))) {
							currentSearchState = SwitchingState.POD;
						} else if (ssid != null) {
							currentSearchState = SwitchingState.INTERNET;
							Log.d(TAG,"Connected to some other network than podifi = internet");
						} else {
							Log.d(TAG,"Could not get wifi status as ssid is NULL");
						}
					}
				} else {
					// connecting at least it is
					// we might be connected on platform, check for actual ssid
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						String ssid = wifiInfo.getSSID();
						if ((ssid != null) && 
								(HOTSPOT_NAME.equals(WifiUtils.quoted(ssid)))) {
							currentSearchState = SwitchingState.POD_CONNECTING;
						}  else if (ssid != null) {
							currentSearchState = SwitchingState.INTERNET_CONNECTING;
						} else {
							Log.d(TAG,"Could not get wifi status as ssid is NULL");
						}
					}
					
				}
			} 
		}
		
		// A Wi-Fi link with a null SSID also reaches this fallback.
		if(currentSearchState == SwitchingState.DISCONNECTED) {
			//if still disconnected, lets check for mobile data
			Log.d(TAG,"Checking mobile data now");


			NetworkInfo nwMobileInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (nwMobileInfo != null && nwMobileInfo.isConnectedOrConnecting()) {
				if ((nwMobileInfo.isConnected())) {
					currentSearchState = SwitchingState.INTERNET;
				} else {
					currentSearchState = SwitchingState.INTERNET_CONNECTING;
				}								
			} else {
				Log.d(TAG,"Could not get mobile data state");
			}
	 }
		
	Log.d(TAG,"Resulting state for current state is:"+currentSearchState);		
		
	return(currentSearchState);
	}

	@Override
	public void onNetworkDisconnected() {
		synchronized (this) {
	    	Log.d(TAG,"Network disconnected!!!, currentState is:"+getCurrentState()+" thread:"+Thread.currentThread());					
		}
		// The state must drop to DISCONNECTED before switchTo(POD). Otherwise the POD branch would
		// only re-send POD_CONNECTED instead of reconnecting through switchToPod and
		// POD_CONNECTING.
		if (getCurrentState() == SwitchingState.POD) {
	    	Log.d(TAG,"Trying to restore to podifi!!!, currentState:"+getCurrentState());					
			setCurrentState(SwitchingState.DISCONNECTED);
			//startScanning/monitoring to connect to podifi again
			networkMonitor.startScanning(wifiManager,true);
			switchTo(SwitchingState.POD);
		} else {
			setCurrentState(SwitchingState.DISCONNECTED);			
		}
		// Both disconnect messages are sent whichever network was lost.
		sendMessage(new SwitchingServiceMessage(Type.POD_DISCONNECTED));
		sendMessage(new SwitchingServiceMessage(Type.PLATFORM_DISCONNECTED));
	}

	/**
	 * The Wi-Fi radio callbacks only forward an event to listeners and leave the switching state
	 * unchanged.
	 */
	@Override
	public void onWifiDisabled() {
		sendMessage(new SwitchingServiceMessage(Type.WIFI_DISABLED));
	}

	@Override
	public void onWifiDisconnected() {
		sendMessage(new SwitchingServiceMessage(Type.WIFI_DISCONNECTED));
	}

	@Override
	public void onWifiConnected(String ssid) {
		sendMessage(new SwitchingServiceMessage(Type.WIFI_CONNECTED));
	}

	@Override
	public void onWifiEnabled() {
		sendMessage(new SwitchingServiceMessage(Type.WIFI_ENABLED));
	}

	@Override
	public void onWifiEnabling() {
		sendMessage(new SwitchingServiceMessage(Type.WIFI_ENABLING));
	}

	@Override
	public synchronized void onMobileDataConnected() {
    	Log.d(TAG,"OnMobileDataConnected()");
		sendMessage(new SwitchingServiceMessage(Type.MOBILE_DATA_CONNECTED));		
	}
	
	/**
	 * Any exception from the dispatcher, including when it is null before the first intent or
	 * after onDestroy, is logged and swallowed so that callers and callbacks carry on.
	 */
	public void sendMessage(SwitchingServiceMessage message) {
		try {
			messageSender.sendMessage(message);
		} catch(Exception exp) {
			Log.e(TAG, "Exception when sending message", exp);				
		}
	}

}
