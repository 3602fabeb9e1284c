/*
 * Groups what a search returns: hero images, offers, loyalty schemes, sites, tags and a
 * configuration.
 */
package com.vallera.podifi.android.sdk.model;

import java.util.List;

public interface SearchResult {

    List<HeroImage> getHeroImages();

    List<Offer> getOffers();

    List<LoyaltyScheme> getLoyaltySchemes();

    List<Site> getSites();

    List<Tag> getTags();

    Configuration getConfiguration();

}
