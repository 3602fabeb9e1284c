/*
 * Holds one search response: tags, hero images, offers, loyalty schemes, sites and a raw
 * configuration map. List getters turn the stored concrete resource lists into their interface
 * element types through ResourceUtils. In JSON the "configuration" property maps directly onto the
 * raw map, and getConfiguration wraps that map in a ConfigurationResource for typed lookups.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.lib.resource.incentifi.TagResource;
import com.vallera.podifi.android.sdk.model.Configuration;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.SearchResult;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;

import java.util.List;
import java.util.Map;

public class SearchResultResource implements SearchResult {

	/**
	 * The concrete resource types here are what the setters accept; fields stay null until set.
	 */
	List<TagResource> tags;
	List<HeroImageResource> heroImages;
	List<OfferResource> offers;
	List<LoyaltySchemeResource> loyaltySchemes;
	List<SiteResource> sites;
	Map<String, Object> configurationMap;
	
	@Override
	public List<Tag> getTags() {
		return ResourceUtils.emptyOrList(tags, Tag.class);
	}

	public void setTags(final List<TagResource> tags) {
		this.tags = tags;
	}

	@Override
	public List<HeroImage> getHeroImages() {
		return ResourceUtils.emptyOrList(heroImages, HeroImage.class);
	}

	public void setHeroImages(final List<HeroImageResource> heroImages) {
		this.heroImages = heroImages;
	}

	@Override
	public List<Offer> getOffers() {
		// Offers go through ResourceUtils.asOfferList instead of emptyOrList, unlike the other
		// lists.
		return ResourceUtils.asOfferList(offers);
	}

	public void setOffers(final List<OfferResource> offers) {
		this.offers = offers;
	}

	@Override
	public List<LoyaltyScheme> getLoyaltySchemes() {
		return ResourceUtils.emptyOrList(loyaltySchemes, LoyaltyScheme.class);
	}

	public void setLoyaltySchemes(final List<LoyaltySchemeResource> loyaltySchemes) {
		this.loyaltySchemes = loyaltySchemes;
	}

	@Override
	public List<Site> getSites() {
		return ResourceUtils.emptyOrList(sites, Site.class);
	}

	public void setSites(final List<SiteResource> sites) {
		this.sites = sites;
	}

	/**
	 * The JSON "configuration" object is stored untouched as a plain map.
	 */
	@JsonProperty("configuration")
	public void setConfigurationMap(Map<String, Object> configurationMap) {
		this.configurationMap = configurationMap;
	}

	@JsonProperty("configuration")
	public Map<String, Object> getConfigurationMap() {
		return this.configurationMap;
	}

	@JsonIgnore
	@Override
	public Configuration getConfiguration() {
		// Each call builds a new ConfigurationResource that copies the map, so later changes to
		// the map do not reach a configuration already returned. A null map gives a configuration
		// where every lookup returns its default.
		return ConfigurationResource.newInstance(this.configurationMap);
	}

}
