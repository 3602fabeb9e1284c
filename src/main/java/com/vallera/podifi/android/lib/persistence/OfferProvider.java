package com.vallera.podifi.android.lib.persistence;

import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;

import java.util.Collection;

/**
 * interface for a provider of offers
 *
 */
public interface OfferProvider {
	
	Collection<OfferPrivate> getOffers();

	/**
	 * Looks up a single offer by its identifier within this provider's offers.
	 */
	OfferPrivate getOffer(String offerId);

}
