package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

/**
 * A screen whose content can be refreshed by pulling it down.
 */
public interface SwipeRefreshable {

    void startSwipeRefreshing();

    void stopSwipeRefreshing();

    /**
     * Switches the pull gesture on or off, apart from starting or stopping a refresh.
     */
    void setSwipeRefreshEnabled(boolean enabled);
}
