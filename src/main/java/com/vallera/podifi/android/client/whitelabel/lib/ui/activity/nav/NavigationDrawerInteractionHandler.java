/*
 * Callbacks that NavigationDrawerHelper invokes, one for each drawer menu entry, after the user
 * picks that entry.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav;

public interface NavigationDrawerInteractionHandler {

    public void onNavDrawerHomeSelected();

    public void onNavDrawerBrowseSelected();

    public void onNavDrawerLocationsSelected();

    public void onNavDrawerMyStuffSelected();
    
    public void onNavDrawerMyAccountSelected();
    
}
