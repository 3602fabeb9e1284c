package com.vallera.podifi.android.lib.persistence.impl;

import com.vallera.podifi.android.lib.persistence.OfferProvider;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of the offer cache taken when built, so callers can use it without holding the
 * cache's lock. Keys are transaction ids.
 */
public class DetachedOfferProvider implements OfferProvider {

    private final Map<String, OfferPrivate> offers;

    public DetachedOfferProvider(final Map<String, OfferPrivate> offerCache) {
        // Copying the map means later changes to the cache do not show up here, though the offer
        // objects themselves are shared with the cache.
        this.offers = new HashMap<String, OfferPrivate>(offerCache);
    }

    @Override
    public Collection<OfferPrivate> getOffers() {
        // A new list on each call, so a caller may change it without touching the snapshot.
        return new ArrayList<OfferPrivate>(this.offers.values());
    }

    @Override
    public OfferPrivate getOffer(final String transactionId) {
        return this.offers.get(transactionId);
    }
}
