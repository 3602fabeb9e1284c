/*
 * Reports how issuing a loyalty scheme ended, as one of four Type values, together with the
 * LoyaltyScheme involved. Both are final and fixed in the constructor.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

public class IssueLoyaltySchemeMessage {
    public enum Type {
        SUCCESS,
        FAILED_NO_CONNECTION,
        FAILED,
        FAILED_ALREADY_EXISTS;
    }

    private final Type type;
    private final LoyaltyScheme loyaltyScheme;

    public IssueLoyaltySchemeMessage(Type type, LoyaltyScheme loyaltyScheme) {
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
