/*
 * Builds and adjusts Android intents. It makes a share chooser limited to certain apps, picks a
 * Wi-Fi settings intent with a fallback, and has null-tolerant helpers. Those helpers add flags or
 * set ACTION_MAIN and return the same intent, so calls can be nested.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {

    /**
     * Collects every ACTION_SEND text/plain handler whose package name contains any listed
     * substring, one targeted intent per resolved activity. A chooser is returned only if more
     * than one matches; zero or one match returns null. Example: three matches make the first the
     * chooser's main target and put the other two in EXTRA_INITIAL_INTENTS.
     */
    public static android.content.Intent getShareIntent(Context ctx, String text)
    {
        List<android.content.Intent> targetedShareIntents = new ArrayList<android.content.Intent>();
        android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        android.content.Intent result = null;
        List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(sendIntent, 0);
        if(!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;

                // This is substring matching, so "gm" matches any package name containing those
                // letters, including every name that matches "gmail".
                if (packageName.contains("facebook")
                    || packageName.contains("mms")
                    || packageName.contains("gm")
                    || packageName.contains("gmail")
                    || packageName.contains("email")
                    || packageName.contains("twitter")
                    || packageName.contains("tweet")
                    || packageName.contains("plume"))
                {
                    android.content.Intent targetedShareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }
            if (targetedShareIntents.size() > 1)
            {
                // The first intent is removed before toArray, so it is not listed again among the
                // initial intents. The chooser title is null.
                result = android.content.Intent.createChooser(targetedShareIntents.remove(0), null);
                Parcelable[] arr = new Parcelable[targetedShareIntents.size()];
                result.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(arr));
            }
        } // not empty

        return result;
    }

    public static android.content.Intent getAdvancedWifiSettingsIntent(Context ctx)
    {
        // The Wi-Fi IP settings screen is preferred; if no activity resolves it, plain Wi-Fi
        // settings is used.
        Intent resultIntent = new android.content.Intent(
                android.provider.Settings.ACTION_WIFI_IP_SETTINGS);
        if (!checkIntentActivityExists(ctx, resultIntent))
            resultIntent = new android.content.Intent(
                    android.provider.Settings.ACTION_WIFI_SETTINGS);
        return resultIntent;
    }

    private static boolean checkIntentActivityExists(Context ctx, Intent intent)
    {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity can launch.
        ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (info != null);
    }

    /**
     * Flags are added to the same instance that is returned. A null intent passes through
     * unchanged, so calls can be nested, as in clearTop(newTask(i)).
     */
    public static Intent clearTop(Intent i) {
		if (i != null)
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	public static Intent toFront(Intent i) {
		if (i != null)
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return i;
	}
	
	public static Intent newTask(Intent i) {
		if (i != null)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
	
	/**
	 * Only the action is replaced; extras, flags and any component already set are kept.
	 */
	public static Intent actionMain(Intent i) {
		if (i != null)
			i.setAction(Intent.ACTION_MAIN);
		return i;
	}
}
