package com.vallera.podifi.android.sdk.model;

import java.util.List;

/**
 * The opening hours of a site for each weekday and for bank holidays.
 */
public interface OpeningHours {

    /**
     * Lists, so a day can hold several periods, for example one before and one after a midday
     * break.
     */
    List<OpeningHour> getMonday();

    List<OpeningHour> getTuesday();

    List<OpeningHour> getWednesday();

    List<OpeningHour> getThursday();

    List<OpeningHour> getFriday();

    List<OpeningHour> getSaturday();

    List<OpeningHour> getSunday();

    List<OpeningHour> getBankHolidays();
}
