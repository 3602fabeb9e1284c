/*
 * Carries search criteria: channel keys, result types, paging offset and size, a location with
 * distance, free text, offer and loyalty scheme filters, consumer key and username. The get
 * factory copies any Search into this concrete type through its setters. For JSON, the Android
 * Location is hidden and replaced by a "location" property built from LocationResource, so it is
 * written as a "lat,lon" string.
 */
package com.vallera.podifi.android.lib.resource.core;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchLoyaltySchemeFilter;
import com.vallera.podifi.android.sdk.model.SearchOfferFilter;
import com.vallera.podifi.android.sdk.model.SearchResourceType;

import java.util.List;

public class SearchResource extends Search {

	private List<String> channelKeys;
	private List<SearchResourceType> types;
	/**
	 * from and size are primitives and default to 0 when never set, whereas distance is a nullable
	 * Double.
	 */
	private int from;
	private int size;
	/**
	 * Kept as an Android Location for the Search API; it is converted only when written as JSON.
	 */
	private Location location;
	private Double distance;
	private String searchText;
	private SearchOfferFilter offer;
	private SearchLoyaltySchemeFilter loyaltyScheme;
	private String consumerKey;
	private String username;
	
	/**
	 * A null search yields an empty resource with from and size 0 and all other fields null.
	 * Otherwise each value returned by a Search getter is stored by reference, with no copy made
	 * here.
	 */
	public static SearchResource get(final Search search) {
		final SearchResource resource  = new SearchResource();
		if(search != null) {
			resource.setChannelKeys(search.getChannelKeys());
			resource.setTypes(search.getTypes());
			resource.setFrom(search.getFrom());
			resource.setSize(search.getSize());
			resource.setLocation(search.getLocation());
			resource.setDistance(search.getDistance());
			resource.setSearchText(search.getSearchText());
			resource.setOffer(search.getOffer());
			resource.setLoyaltyScheme(search.getLoyaltyScheme());
			resource.setConsumerKey(search.getConsumerKey());
			resource.setUsername(search.getUsername());
		}
		return resource;
	}
	
	@Override
	public List<String> getChannelKeys() {
		return channelKeys;
	}

	public void setChannelKeys(final List<String> channelKeys) {
		this.channelKeys = channelKeys;
	}

	@Override
	public List<SearchResourceType> getTypes() {
		return types;
	}

	public void setTypes(final List<SearchResourceType> types) {
		this.types = types;
	}

	@Override
	public int getFrom() {
		return from;
	}

	public void setFrom(final int from) {
		this.from = from;
	}

	@Override
	public int getSize() {
		return size;
	}

	public void setSize(final int size) {
		this.size = size;
	}

	/**
	 * Hidden from JSON so that getLocationResource supplies the "location" property instead.
	 */
	@JsonIgnore
	@Override
	public Location getLocation() {
		return location;
	}
	
	@JsonProperty("location")
	public LocationResource getLocationResource() {
		// A new LocationResource is built on each call; a null location gives a null property.
		return LocationResource.get(location);
	}

	public void setLocation(final Location location) {
		this.location = location;
	}

	@Override
	public Double getDistance() {
		return distance;
	}

	public void setDistance(final Double distance) {
		this.distance = distance;
	}

	@Override
	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(final String searchText) {
		this.searchText = searchText;
	}

	public void setOffer(final SearchOfferFilter offer) {
		this.offer = offer;
	}
	
	@Override
	public SearchOfferFilter getOffer() {
		return offer;
	}

	@Override
	public SearchLoyaltySchemeFilter getLoyaltyScheme() {
		return loyaltyScheme;
	}

	public void setLoyaltyScheme(final SearchLoyaltySchemeFilter loyaltyScheme) {
		this.loyaltyScheme = loyaltyScheme;
	}

	@Override
	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(final String consumerKey) {
		this.consumerKey = consumerKey;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}
}
