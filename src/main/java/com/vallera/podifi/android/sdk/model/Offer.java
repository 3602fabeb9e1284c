/*
 * Describes an offer: its key, text, image, code, the site and site groups it applies to, its
 * start, end, creation and publishing dates with a time zone, status, a map of blackouts, tags,
 * terms, amount and rating.
 */
package com.vallera.podifi.android.sdk.model;

import android.location.Location;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface Offer {

    String getOfferKey();

    String getName();

    String getDescription();

    String getImageUri();

    String getCode();

    List<String> getSiteGroups();

    Site getSite();

    OfferAvailabilities getAvailability();

    Date getStart();

    Date getEnd();

    Date getCreatedOn();

    Date getPublishedOn();

    OfferStatus getStatus();

    Location getLocation();

    boolean isMultiple();

    boolean isRewardOffer();

    List<Tag> getTags();

    TermsAndConditions getTermsAndConditions();

    Double getAmount();

    Map<String, Blackout> getBlackouts();

    boolean isWithdrawn();

    String getTimeZone();

    String getTransactionId();

    Rating getOfferRating();

}
