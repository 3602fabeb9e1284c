/*
 * Returns a support Fragment's host activity, or null while the fragment is detached.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class FragmentUtils {
	
	public static FragmentActivity getActivity(Fragment f) {
		return f.getActivity();
	}

}
