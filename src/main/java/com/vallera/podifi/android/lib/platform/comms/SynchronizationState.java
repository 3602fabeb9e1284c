package com.vallera.podifi.android.lib.platform.comms;

/**
 * LOCAL: changed on the device and not yet sent to the platform. SYNCHRONIZED: matches the
 * platform.
 */
public enum SynchronizationState {
    /**
     * The sync pushes offers in this state and never removes them.
     */
    LOCAL,
    /**
     * Only offers in this state may be removed when the download no longer lists them.
     */
    SYNCHRONIZED;
}
