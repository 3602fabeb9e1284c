/*
 * Carries one OfferResource in a package-private field, with plain get and set.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

public class OfferResourceWrapper {

    OfferResource offer;

    public void setOffer(OfferResource offer) {
        this.offer = offer;
    }

    public OfferResource getOffer() {
        return this.offer;
    }
}
