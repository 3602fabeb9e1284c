package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Offer;

/**
 * Offer validation result; CLOSER_RANGE_REQUESTED is neither success nor failure.
 */
public class ValidateOfferMessage {
    /**
     * Check for SUCCESS and for each FAILED_* value explicitly, because CLOSER_RANGE_REQUESTED
     * matches neither.
     */
    public enum Type {
        SUCCESS,
        FAILED,
        CLOSER_RANGE_REQUESTED,
        FAILED_ALREADY_USED,
        FAILED_IN_BLACKOUT,
        FAILED_INVALID_SITE,
        FAILED_OFFER_EXPIRED,
        FAILED_NOT_STARTED_YET;
    }

    private final Type type;

    /**
     * The command passes the offer it validated; it is not kept, as no listener reads it.
     */
    public ValidateOfferMessage(Type type, Offer offer) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
