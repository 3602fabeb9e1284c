package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

/**
 * Provides means to read platform dependent config settings
 */
public class ConfigurationUtils {
	
	private static final String TAG = ConfigurationUtils.class.getSimpleName();
	
	/**
	 * Extracts the float value of the entry with the given resource id. 
	 * If not existing or not being able to extract in a return resource
	 * a default value is returned instead
	 * @param ct
	 * @param resourceId
	 * @param df
	 * @return 
	 */
	public static float getResFloat(Context ct, int resourceId, float df) {
		float result = df;
		try{
			TypedValue outValue = new TypedValue();
			ct.getResources().getValue(resourceId, outValue, true);
			result = outValue.getFloat();
		} catch (Resources.NotFoundException rnfe) {
			Log.e(TAG, "No resource found to extract float value using default:"+df, rnfe);
		}
		return result;
	}

}
