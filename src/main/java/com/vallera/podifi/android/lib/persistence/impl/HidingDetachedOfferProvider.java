/*
 * Builds an offer snapshot that leaves out offers with given statuses. The filtering runs in a
 * static helper before the superclass copies the map, so the inherited getOffers and getOffer
 * never see a hidden offer.
 */
package com.vallera.podifi.android.lib.persistence.impl;

import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of the offer cache that leaves out the offers whose status is one of the hidden ones.
 */
public class HidingDetachedOfferProvider extends DetachedOfferProvider {

    public HidingDetachedOfferProvider(final Map<String, OfferPrivate> offerCache,
                                       final OfferStatus[] hiddenStatuses) {
        // The array becomes a list so each status check can use contains; for example, hiding
        // [AVAILABLE] from a cache of three offers, one of them AVAILABLE, gives a snapshot of
        // two.
        super(withoutStatuses(offerCache, Arrays.asList(hiddenStatuses)));
    }

    private static Map<String, OfferPrivate> withoutStatuses(final Map<String, OfferPrivate> offerCache,
                                                             final List<OfferStatus> hidden) {
        // A fresh map is filled, so the caller's cache is left as it was.
        Map<String, OfferPrivate> shown = new HashMap<String, OfferPrivate>();
        for (Map.Entry<String, OfferPrivate> entry : offerCache.entrySet()) {
            if (!hidden.contains(entry.getValue().getStatus())) {
                shown.put(entry.getKey(), entry.getValue());
            }
        }
        return shown;
    }
}
