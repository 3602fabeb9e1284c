package com.vallera.podifi.android.lib.common.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.vallera.podifi.android.lib.persistence.PodifiSdkPreferences;

import java.util.UUID;

public class DeviceUtils {
	
	private static final String TAG = DeviceUtils.class.getSimpleName();
	
	public static String getDeviceId(Context context) {
		
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		// When ANDROID_ID is null, a random UUID is generated once and saved in preferences, so
		// the same value is returned on later calls.
		if (deviceId == null) {
			//Get from shared prefs or generate new
			PodifiSdkPreferences pref = new PodifiSdkPreferences(context);
			deviceId = pref.getUniqueInstallationIdentifier();
			if (deviceId == null) {
				UUID randomUUid = UUID.randomUUID();
				deviceId = randomUUid.toString();
				pref.setUniqueInstallationIdentifier(deviceId);
			}
		}
		return deviceId;
	}
	
	/**
	 * Get build version sdk int - see Build.VERSION.SDK_INT
	 */
	public static int getDeviceAPILevel() {
		int ret = -1;
		try {
			ret = Build.VERSION.SDK_INT;
		}
		catch (Throwable tr) {
			Log.w(TAG, "Could not get build version sdk int");
		}
		return ret;
	}
	
	/**
	 * Get build version release - see Build.VERSION.RELEASE
	 */
	public static String getDeviceBuildVersionRelease() {
		String ret = "";
		try {
			ret = Build.VERSION.RELEASE;
		}
		catch (Throwable tr) {
			Log.w(TAG, "Could not get build version sdk int");
		}
		return ret;
	}
	
	/**
	 * Get brand - see Build.BRAND
	 */
	public static String getDeviceBranding() {
		String ret = "";
		try {
			ret = Build.BRAND;
		}
		catch (Throwable tr) {
			Log.w(TAG, "Could not get build version sdk int");
		}
		return ret;
	}
	
	/**
	 * Get build display - see Build.DISPLAY
	 */
	public static String getDeviceBuildDisplay() {
		String ret = "";
		try {
			ret = Build.DISPLAY;
		}
		catch (Throwable tr) {
			Log.w(TAG, "Could not get build version sdk int");
		}
		return ret;
	}
	
	/**
	 * Get model - see Build.MODEL
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * Vibrates device for the specified number of times.
	 * @param vibrator Vibrator object 
	 * @param times The number of times the vibrator should run
	 * @param onInterval On interval in miliseconds
	 * @param pauseIntervalMs Pause interval in miliseconds
	 */
	public static void vibrateDevice(Vibrator vibrator, int times, int onInterval, int pauseIntervalMs) {
		// A null vibrator is rejected; a times value of zero or less does nothing.
		if (vibrator == null) {
			throw new IllegalArgumentException("Vibrator passed to vibrate is null");
		}
		if (times > 0) {
			// The pattern alternates off and on durations. For example, times=2 with 300 on and
			// 100 off gives [0,300,100,300]. Android treats the first entry as an initial delay,
			// so it is zero and each "on" value vibrates.
			final int numberOfTimes = 2 * times;
			long[] vibratorPattern = new long[numberOfTimes];
			for (int i = 0; i < numberOfTimes; i ++) {
				if (i % 2 == 0) {
					vibratorPattern[i] = (i == 0) ? 0 : pauseIntervalMs;
				} else {
					vibratorPattern[i] = onInterval;
				}
			}
			// A repeat index of -1 plays the pattern once.
			vibrator.vibrate(vibratorPattern, -1);
		}
	}
	
	public static String getWifiMac(WifiManager wifiManager) {
		String wifiMac = getWifiMacString(wifiManager);
		if (wifiMac == null) {
			Log.d(TAG, "Wifi mac was null, trying to get...");
			//check if wifi off
			boolean wasWifiEnabledWhenCalled = wifiManager.isWifiEnabled();
			if (!wasWifiEnabledWhenCalled) {
				Log.d(TAG, "Wifi was not enabled, enabling now");
				// Wifi may be switched on temporarily to read the MAC, and the original state is
				// restored below.
				wifiManager.setWifiEnabled(true);
			}
			if (wifiManager.getConnectionInfo() == null) {
				// Polls up to 5 times, 100 ms apart, so it waits about half a second in the worst
				// case.
				for (int i = 0; i < 5; i ++) {
					if (wifiManager.getConnectionInfo() == null) {
						try {
							Thread.sleep(100);
						} catch (Exception exp) {
						}
					} else {
						break;
					}
				}
			}
			if (wifiManager.getConnectionInfo() != null) {
				wifiMac = wifiManager.getConnectionInfo().getMacAddress();
				Log.d(TAG, "Got mac:" + wifiMac);
			} else {
				Log.e(TAG, "Could not get MAC address");
			}
			if (!wasWifiEnabledWhenCalled) {
				wifiManager.setWifiEnabled(false);
			}
		}
		return wifiMac;
	}
	
	private static String getWifiMacString(WifiManager wifiManager) {
		return (wifiManager.getConnectionInfo() != null ? wifiManager.getConnectionInfo().getMacAddress() : null);
	}
	
}
