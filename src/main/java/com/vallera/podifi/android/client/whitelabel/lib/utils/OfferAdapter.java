/*
 * Wraps an Offer and forwards each Offer method to it unchanged, keeping no state of its own.
 * Because the class and its methods are not final, a subclass can override selected getters and
 * inherit the forwarding for the rest.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.location.Location;

import com.vallera.podifi.android.sdk.model.Blackout;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferAvailabilities;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Rating;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;
import com.vallera.podifi.android.sdk.model.TermsAndConditions;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class OfferAdapter implements Offer {
	/**
	 * The wrapped offer, fixed at construction. Every method below reads from it on each call.
	 */
	private final Offer offer;
	
	/**
	 * No null check, so every call on an adapter built from null throws a NullPointerException.
	 */
	public OfferAdapter(Offer offer) {
		this.offer = offer;
	}

	/**
	 * Each getter returns whatever the wrapped offer returns, including null, with no caching, so
	 * later changes in the wrapped offer show through.
	 */
	@Override
	public Double getAmount() {
		return offer.getAmount();
	}

	@Override
	public Map<String, Blackout> getBlackouts() {
		return offer.getBlackouts();
	}

	@Override
	public Date getCreatedOn() {
		return offer.getCreatedOn();
	}

	@Override
	public String getDescription() {
		return offer.getDescription();
	}

	@Override
	public Date getEnd() {
		return offer.getEnd();
	}

	@Override
	public String getImageUri() {
		return offer.getImageUri();
	}

	@Override
	public Location getLocation() {
		return offer.getLocation();
	}

	@Override
	public String getName() {
		return offer.getName();
	}

	@Override
	public String getOfferKey() {
		return offer.getOfferKey();
	}

	@Override
	public Rating getOfferRating() {
		return offer.getOfferRating();
	}

	@Override
	public Site getSite() {
		return offer.getSite();
	}

	@Override
	public List<String> getSiteGroups() {
		return offer.getSiteGroups();
	}

	@Override
	public Date getStart() {
		return offer.getStart();
	}

	@Override
	public OfferStatus getStatus() {
		return offer.getStatus();
	}

	@Override
	public List<Tag> getTags() {
		return offer.getTags();
	}

	@Override
	public TermsAndConditions getTermsAndConditions() {
		return offer.getTermsAndConditions();
	}

	@Override
	public String getTimeZone() {
		return offer.getTimeZone();
	}

	@Override
	public String getTransactionId() {
		return offer.getTransactionId();
	}

	@Override
	public boolean isMultiple() {
		return offer.isMultiple();
	}

	@Override
	public boolean isWithdrawn() {
		return offer.isWithdrawn();
	}

	@Override
	public OfferAvailabilities getAvailability() {
		return offer.getAvailability();
	}

	@Override
	public String getCode() {
		return offer.getCode();
	}

	@Override
	public boolean isRewardOffer(){
		return offer.isRewardOffer();
	}

	@Override
	public Date getPublishedOn() {
		return offer.getPublishedOn();
	}
}
