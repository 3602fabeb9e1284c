package com.vallera.podifi.android.sdk.model;

/**
 * A period of one day, as start and end times, in which a site is open.
 */
public interface OpeningHour {

    /**
     * The day and times are strings, as in the data.
     */
    String getDay();

    String getStartTime();

    String getEndTime();
}
