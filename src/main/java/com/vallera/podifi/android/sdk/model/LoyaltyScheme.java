/*
 * Describes a loyalty scheme: its name, card and stamp images, the site groups and reward tiers it
 * covers, its state and when that state last changed, its points balance, terms, collection type,
 * site and location.
 */
package com.vallera.podifi.android.sdk.model;

import android.location.Location;

import java.util.Date;
import java.util.List;

public interface LoyaltyScheme {

    String getLoyaltySchemeKey();

    String getName();

    String getDescription();

    String getCardImageUrl();

    List<? extends SiteGroup> getSiteGroups();

    List<? extends RewardTier> getRewardTiers();

    String getAccountName();

    Date getStateChangedOn();

    LoyaltySchemeState getState();

    List<Tag> getTags();

    String getStampImageUrl();

    LoyaltySchemeBalance getLoyaltyPoints();

    TermsAndConditions getTermsAndConditions();

    LoyaltySchemeCollectionType getCollectionType();

    Site getSite();

    Location getLocation();

    String getClosedMessage();

}
