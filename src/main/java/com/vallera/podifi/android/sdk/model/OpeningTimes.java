package com.vallera.podifi.android.sdk.model;

/**
 * Opening times of a store for each weekday (mon to sun) and for bank holidays (bank).
 */
public interface OpeningTimes {

    /**
     * One OpeningHour per day, not a list as in OpeningHours.
     */
    OpeningHour getMon();

    OpeningHour getTue();

    OpeningHour getWed();

    OpeningHour getThur();

    OpeningHour getFri();

    OpeningHour getSat();

    OpeningHour getSun();

    OpeningHour getBank();
}
