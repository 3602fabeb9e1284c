package com.vallera.podifi.android.sdk.model;

/**
 * A period of one day, as start and end times, in which an offer is available.
 */
public interface OfferAvailability {

    /**
     * The times are strings, so comparing them depends on the format they share.
     */
    String getDay();

    String getStartTime();

    String getEndTime();
}
