/*
 * Carries the state of an offers load, which, unlike the other load results, can also be
 * IN_PROGRESS, together with the Offer list.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Offer;

import java.util.Collections;
import java.util.List;

public class LoadOffersMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        IN_PROGRESS;
    }

    private final List<Offer> offers;
    private final Type type;

    public LoadOffersMessage(Type type, List<Offer> offers) {
        this.offers = offers;
        this.type = type;
    }

    public List<Offer> getOffers() {
        // A null list reads back as an immutable empty list.
        return offers != null ? offers : Collections.<Offer>emptyList();
    }

    public Type getType() {
        return type;
    }
}
