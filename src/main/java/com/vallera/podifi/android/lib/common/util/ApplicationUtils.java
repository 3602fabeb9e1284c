/*
 * Static helpers that read the host app's package name, version code and version name from the
 * PackageManager, and an SDK version string from an sdk.properties resource on the class path.
 */
package com.vallera.podifi.android.lib.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Properties;

public class ApplicationUtils {
	
	private static final String TAG = ApplicationUtils.class.getSimpleName();
	
	public static String getPackageName(Context appContext) {
        String packageName = appContext.getPackageName();
        return packageName;
    }
	
	public static String getVersionCode(Context appContext) {
		// Stays empty when the package lookup fails; otherwise it is the numeric version code as
		// text, e.g. 42 becomes "42".
		String versionCode = "";
	    try {
	        PackageInfo pckInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
	        versionCode = String.valueOf(pckInfo.versionCode);
	    } catch (PackageManager.NameNotFoundException nnfe) {
	        Log.w("InterfaceActivity", "Could not find name for appid", nnfe);
	    }
	    return versionCode;
	}
	
	public static String getVersionName(Context appContext) {
		String versionName = "";
	    try {
	        PackageInfo pckInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
	        // String.valueOf on a null versionName yields the text "null", not an empty string.
	        versionName = String.valueOf(pckInfo.versionName);
	    } catch (PackageManager.NameNotFoundException nnfe) {
	        Log.w("InterfaceActivity", "Could not find name for appid", nnfe);
	    }
	    return versionName;
	}
	
	public static String getSdkVersion(Context appContext) {
		String sdkVersion = "";
		
		Properties props = new Properties();
		try {
			// If the resource is absent the stream is null and load throws; the exception is
			// logged and the empty default is returned, as it also is when the key sdk.version is
			// missing.
			props.load(ApplicationUtils.class.getClassLoader().getResourceAsStream("sdk.properties"));
		}
		catch (Exception exp) {
			Log.e(TAG, "Was not able to get sdk version", exp);
		}
	    if (props.containsKey("sdk.version")) {
	        sdkVersion = props.getProperty("sdk.version");
	    }
	    return sdkVersion;
	}
}
