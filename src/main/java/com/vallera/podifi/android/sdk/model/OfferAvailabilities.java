package com.vallera.podifi.android.sdk.model;

import java.util.List;

/**
 * The availability periods of an offer for each weekday.
 */
public interface OfferAvailabilities {

    /**
     * One list per weekday, since a day may hold several periods. Unlike OpeningHours, there is no
     * bank-holiday entry.
     */
    List<OfferAvailability> getMonday();

    List<OfferAvailability> getTuesday();

    List<OfferAvailability> getWednesday();

    List<OfferAvailability> getThursday();

    List<OfferAvailability> getFriday();

    List<OfferAvailability> getSaturday();

    List<OfferAvailability> getSunday();
}
