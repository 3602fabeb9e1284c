/*
 * Immutable result of deleting an offer: SUCCESS or FAILED plus the offer concerned, both fixed at
 * construction and returned as given.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Offer;

/**
 * Result of deleting an offer.
 */
public class DeleteOfferMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final Type type;
    private final Offer offer;

    public DeleteOfferMessage(Type type, Offer offer) {
        this.type = type;
        this.offer = offer;
    }

    public Type getType() {
        return type;
    }

    public Offer getOffer() {
        return offer;
    }
}
