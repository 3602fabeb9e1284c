/*
 * Wraps one ActionBar and one NavigationDrawerHelper so callers switch the drawer toggle, the
 * title and the bar background through a single object. The constructor turns title display on at
 * once. setShowDrawerToggle keeps four settings in step for each state: the drawer's lock, the
 * toggle's indicator, and the bar's home and up buttons.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav.NavigationDrawerHelper;

/**
 * A convenience class to abstract away/hide the actual implementation of
 * showing/hiding home button, icon replacement or navigation drawer
 *
 */
public class ActionBarHelper {
	
	private static final String TAG = ActionBarHelper.class.getSimpleName();
	
	private final ActionBar actionBar;
	private final NavigationDrawerHelper drawerHelper;
	
	/**
	 * Constructor
	 * @param ab
	 * @param drawerHelper
	 */
	public ActionBarHelper(ActionBar ab, NavigationDrawerHelper drawerHelper) {
		this.actionBar = ab;
		this.drawerHelper = drawerHelper;
		// Title display is on from construction, so the bar can show a title before setTitle is
		// first called.
		actionBar.setDisplayShowTitleEnabled(true);
	}
	
    /**
     * Both branches change the same four settings, so the lock state and the home button never
     * disagree. drawerHelper.getDrawerToggle() must return non-null, or this throws.
     */
    public void setShowDrawerToggle(boolean visible) {
        Log.d(TAG, "setShowDrawerToggle: "+visible);
		if (visible) {
            drawerHelper.unlockDrawer();
            drawerHelper.getDrawerToggle().setDrawerIndicatorEnabled(true);
			actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
            drawerHelper.lockDrawer();
            drawerHelper.getDrawerToggle().setDrawerIndicatorEnabled(false);
			actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}
	
	public void setTitle(String title) {
		// Title display is re-enabled before the text is set, so the title still shows if display
		// was turned off elsewhere on this ActionBar.
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}


    public void setBackgroundDrawable(Drawable d) {
        actionBar.setBackgroundDrawable(d);
    }
}
