/*
 * Reports how validating a loyalty event ended, together with the LoyaltyScheme it concerns. Both
 * are final and set in the constructor.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

public class ValidateLoyaltyEventMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_NO_CONNECTION,
        /**
         * Unlike the other non-SUCCESS values, this one carries no FAILED_ prefix.
         */
        CLOSER_RANGE_REQUESTED,
        FAILED_INVALID_SITE,
        FAILED_FREQUENCY_EXCEEDED,
        FAILED_INVALID_ORDER,
        FAILED_ALREADY_COLLECTED;
    }

    private final Type type;
    private final LoyaltyScheme loyaltyScheme;

    public ValidateLoyaltyEventMessage(Type type, LoyaltyScheme loyaltyScheme) {
        this.type = type;
        this.loyaltyScheme = loyaltyScheme;
    }

    public Type getType() {
        return type;
    }

    public LoyaltyScheme getLoyaltyScheme() {
        return loyaltyScheme;
    }
}
