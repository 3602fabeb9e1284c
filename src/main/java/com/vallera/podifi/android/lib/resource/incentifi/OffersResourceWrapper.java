/*
 * Holds a list of OfferResource; getOffers returns the stored list itself, or null if none was
 * set.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import java.util.List;

public class OffersResourceWrapper {

    List<OfferResource> offers;

    public List<OfferResource> getOffers() {
        return this.offers;
    }

    public void setOffers(List<OfferResource> offers) {
        this.offers = offers;
    }

}
