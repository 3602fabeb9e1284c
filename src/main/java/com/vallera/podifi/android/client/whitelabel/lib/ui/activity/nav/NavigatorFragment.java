/*
 * Lets a fragment hand out a navigator object looked up by the requested type.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav;

public interface NavigatorFragment {
    public <T> T getNavigator(Class<T> type);
}
