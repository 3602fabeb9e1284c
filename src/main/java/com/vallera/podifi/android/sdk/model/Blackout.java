package com.vallera.podifi.android.sdk.model;

/**
 * A period of one day, as "HH:mm" times, in which an offer cannot be used.
 */
public interface Blackout {

    /**
     * The day is a string, not an enum, and is spelled as the data spells it.
     */
    String getDay();

    String getStartTime();

    String getEndTime();
}
