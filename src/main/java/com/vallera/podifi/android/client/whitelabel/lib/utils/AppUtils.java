/*
 * Static helpers that read the running application's package data (signature hash, version name),
 * build intents that open a link in an installed Facebook or Twitter app, and check the SDK level.
 * Each lookup catches its failure, logs it and returns a fallback value instead of throwing: an
 * empty string, "0.x" or null.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;

import java.security.MessageDigest;
import java.util.List;

public class AppUtils {
	
	private static final String TAG = AppUtils.class.getSimpleName();
	
	/**
	 * Throws ClassCastException if the manifest's application class is not a
	 * WhiteLabelApplication.
	 */
	public static WhiteLabelApplication getApp(Activity activity) {
		return (WhiteLabelApplication) activity.getApplication();
	}
	
	/**
	 * Each signature is hashed with SHA and Base64-encoded with DEFAULT flags, which ends the text
	 * with a line break. An empty signature array or any exception leaves the result as "".
	 */
	public static String getKeyHashForFacebook(Application app) {
		String keyHash = "";
		try {
			PackageInfo info = app.getPackageManager()
					.getPackageInfo(app.getPackageName(), 
							PackageManager.GET_SIGNATURES); 
			// the hash of the last signature wins
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not get facebook hash", e);
		}
		return keyHash;
	}
	
	public static String getVersionCode(Application app) {
		String versionName;
        try {
            PackageInfo pckInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // String concatenation turns a null versionName into the text "null" rather than null.
            versionName = "" + pckInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        	Log.w(TAG, "Could not find name for appid", nnfe);
            // The fallback is used only when the app's own package cannot be found.
            versionName = "0.x";
        }
		return versionName;
	}
	
	/**
	 * Returns an intent opening the given link (supposed a facebook url) within
	 * the facebook app if a recent enough version is installed, otherwise null
	 */
	public static Intent launchInFacebookApp(Application app, String url) {
		Intent res = null;
		try {
			PackageManager packageManager = app.getPackageManager();
			// If the package is not installed, NameNotFoundException is caught below and null is
			// returned.
			PackageInfo pckInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
			// An installed version below this version code also yields null, as does a missing
			// package.
			if (pckInfo.versionCode >= 3002850) {
				// The url is appended without encoding as the href query value.
				Uri uri = Uri.parse("fb://facewebmodal/f?href="+url);
				res = new Intent(Intent.ACTION_VIEW, uri);
			}
		} catch (Exception exp) {
			Log.e(TAG, "Was not able to launch in facebook",exp);
		}
		return res;
	}
	
	public static Intent launchInTwitterApp(Application app, String urlArg) {
		
		Intent res = null;
		try {
			if (urlArg.startsWith("https://") || urlArg.startsWith("http://")) {
				Uri uri = Uri.parse(urlArg);
				List<String> pathSegments = uri.getPathSegments();
				Log.d(TAG, "Twitter uri path segments:"+pathSegments);
				if (!pathSegments.isEmpty()) {
					String pathStart = pathSegments.get(0);
					String twitterUri = "twitter://user?screen_name="+pathStart;
					uri = Uri.parse(twitterUri);
					res = new Intent(Intent.ACTION_VIEW, uri);
				}
			}
		} catch (Exception exp) {
			Log.e(TAG, "Was not able to launch in facebook",exp);
		}
		
		return res;	
   }

    public static boolean hasHoneyComb()
    {
        // HONEYCOMB is API level 11, so this is true on level 11 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

}
