package com.vallera.podifi.android.sdk.model;

/**
 * State of an offer delivery for the consumer.
 */
public enum OfferStatus {
    /**
     * USED and RATED are separate values, so a rated offer does not also read as USED.
     */
    AVAILABLE,
    USED,
    DELETED,
    RATED;
}
