/*
 * Carries whether loading one Offer succeeded or failed, together with that Offer. Both are held
 * in final fields set by the constructor.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Offer;

public class LoadOfferMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final Offer offer;
    private final Type type;

    public LoadOfferMessage(Type type, Offer offer) {
        this.offer = offer;
        this.type = type;
    }

    public Offer getOffer() {
        return offer;
    }

    public Type getType() {
        return type;
    }
}
