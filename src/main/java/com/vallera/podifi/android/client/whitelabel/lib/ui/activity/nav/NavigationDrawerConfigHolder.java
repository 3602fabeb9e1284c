/*
 * Holds the navigation drawer's settings in plain mutable fields with no checks: each setter
 * stores its value as given and each getter returns it as stored, so arrays and the adapter stay
 * shared with whoever set them.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav;

import android.widget.BaseAdapter;

/**
 * Settings of the navigation drawer: its views, items, adapter and the resources of its toggle.
 */
public class NavigationDrawerConfigHolder {

    /**
     * Each int field is a resource id and reads 0, Java's default, until its setter runs.
     */
    private int drawerLayoutId;
    private int leftDrawerId;
    /**
     * Null until setNavItems is called; the array is kept by reference, so later edits by its
     * owner show through the getter.
     */
    private NavigationDrawerItem[] navItems;
    private int drawerShadow;
    private int drawerOpenDesc;
    private int drawerCloseDesc;
    private int drawerIcon;
    /**
     * Null until set, and handed out as the same instance.
     */
    private BaseAdapter baseAdapter;
    /**
     * Ids of the action bar items hidden while the drawer is open; null hides none.
     */
    private int[] actionMenuItemsToHideWhenDrawerOpen;

    public void setDrawerLayoutId(int drawerLayoutId) {
        this.drawerLayoutId = drawerLayoutId;
    }

    public int getLeftDrawerId() {
        return leftDrawerId;
    }

    public void setLeftDrawerId(int leftDrawerId) {
        this.leftDrawerId = leftDrawerId;
    }

    public NavigationDrawerItem[] getNavItems() {
        return navItems;
    }

    public void setNavItems(NavigationDrawerItem[] navItems) {
        this.navItems = navItems;
    }

    public int getDrawerShadow() {
        return drawerShadow;
    }

    public void setDrawerShadow(int drawerShadow) {
        this.drawerShadow = drawerShadow;
    }

    public int getDrawerOpenDesc() {
        return drawerOpenDesc;
    }

    public void setDrawerOpenDesc(int drawerOpenDesc) {
        this.drawerOpenDesc = drawerOpenDesc;
    }

    public int getDrawerCloseDesc() {
        return drawerCloseDesc;
    }

    public void setDrawerCloseDesc(int drawerCloseDesc) {
        this.drawerCloseDesc = drawerCloseDesc;
    }

    public void setDrawerIcon(int drawerIcon) {
        this.drawerIcon = drawerIcon;
    }

    public BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }

    public void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's edits reach this holder.
     */
    public int[] getActionMenuItemsToHideWhenDrawerOpen() {
        return actionMenuItemsToHideWhenDrawerOpen;
    }
}
