/*
 * Reports the result of issuing an Offer as a Type, which separates success from five failure
 * cases, together with the Offer it refers to. Both are set once at construction.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Offer;

public class IssueOfferMessage {
    public enum Type {
        SUCCESS,
        FAILED_NO_CONNECTION,
        FAILED_ALREADY_ISSUED,
        FAILED_NOT_FOUND,
        FAILED,
        FAILED_UNAUTHORIZED;
    }

    private final Type type;
    private final Offer offer;

    public IssueOfferMessage(Type type, Offer offer) {
        this.type = type;
        this.offer = offer;
    }

    public Offer getOffer() {
        return offer;
    }

    public Type getType() {
        return type;
    }
}
