package com.vallera.podifi.android.client.whitelabel.lib.ui.activity;

/**
 * Kind of connectivity a screen needs.
 */
public enum ConnectivityType {
    /** Needs the platform server. */
    PLATFORM,
    /** Any connection will do. */
    ANY
}
