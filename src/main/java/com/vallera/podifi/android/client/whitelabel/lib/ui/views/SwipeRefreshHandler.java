package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

/**
 * Reloads its content when its container was pulled to refresh.
 */
public interface SwipeRefreshHandler {

    /**
     * Nothing is returned, so completion cannot be reported through this call.
     */
    void handleSwipeRefresh();
}
