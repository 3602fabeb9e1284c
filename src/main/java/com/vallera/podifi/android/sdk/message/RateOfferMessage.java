package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Offer;

/**
 * Result of rating an offer.
 */
public class RateOfferMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_ALREADY_RATED,
        FAILED_NOT_USED;
    }

    private final Type type;

    /**
     * Same as passing a null offer, which is dropped either way.
     */
    public RateOfferMessage(Type type) {
        this(type, null);
    }

    /**
     * The command passes the rated offer; it is not kept, as no listener reads it.
     */
    public RateOfferMessage(Type type, Offer offer) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
