/*
 * Carries whether loading one LoyaltyScheme succeeded or failed, together with the scheme itself.
 * getLoyaltyScheme returns the field stored under the shorter name scheme.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

public class LoadLoyaltySchemeMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final LoyaltyScheme scheme;
    private final Type type;

    public LoadLoyaltySchemeMessage(Type type, LoyaltyScheme scheme) {
        this.scheme = scheme;
        this.type = type;
    }

    public LoyaltyScheme getLoyaltyScheme() {
        return scheme;
    }

    public Type getType() {
        return type;
    }
}
