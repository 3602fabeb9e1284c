package com.vallera.podifi.android.lib.platform.comms;

/**
 * Something that records whether it has been synchronized with the platform.
 */
public interface SynchronizationStateAware {

    SynchronizationState getSynchronizationState();

    /**
     * Setting LOCAL marks the item for the next push; the sync sends only LOCAL offers and
     * validations.
     */
    void setSynchronizationState(SynchronizationState synchronizationState);
}
