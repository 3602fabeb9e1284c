/*
 * Carries a single OfferDeliveryResource, with no logic beyond get and set.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

public class OfferDeliveryResourceWrapper {

    private OfferDeliveryResource offerDelivery;

    public void setOfferDelivery(OfferDeliveryResource offerDelivery) {
        this.offerDelivery = offerDelivery;
    }

    public OfferDeliveryResource getOfferDelivery() {
        return this.offerDelivery;
    }
}
