/*
 * Wraps a list of offer delivery resources in a single field, and its toString embeds the list's
 * own string form.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import java.util.List;

public class OfferDeliveriesResourceWrapper {

    private List<OfferDeliveryResource> offerdeliveries;

    public List<OfferDeliveryResource> getOffers() {
        return this.offerdeliveries;
    }

    public void setOfferdeliveries(List<OfferDeliveryResource> offers) {
        this.offerdeliveries = offers;
    }

    @Override
    public String toString() {
        // With no list set, %s formats the null field and this prints
        // "OfferDeliveriesResourceWrapper [null]".
        return String.format("OfferDeliveriesResourceWrapper [%s]", this.offerdeliveries);
    }

}
