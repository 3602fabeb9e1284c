/*
 * One drawer row: an id used in selection handling, a layout type, an enabled flag and a label.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav;

public interface NavigationDrawerItem {

    public int getId();
    
    public NavigationMenuItem.NavigationMenuItemType getType();
    
    public boolean isEnabled();

    public String getLabel();
}
