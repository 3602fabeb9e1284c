package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Offer;

/**
 * Result of rating an offer; the offer is null when built from the type alone.
 */
public class RateOfferMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_ALREADY_RATED,
        FAILED_NOT_USED;
    }

    private final Type type;
    private final Offer offer;

    public RateOfferMessage(Type type) {
        this(type, null);
    }

    public RateOfferMessage(Type type, Offer offer) {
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
