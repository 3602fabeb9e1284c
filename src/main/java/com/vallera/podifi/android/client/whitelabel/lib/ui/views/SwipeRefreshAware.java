package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

/**
 * Told when one of its child screens was pulled to refresh.
 */
public interface SwipeRefreshAware {

    /**
     * There are no arguments, so the receiver is not told which child was pulled.
     */
    void notifyOnSwipeRefresh();
}
