/*
 * Carries whether loading a single LoyaltySchemeBalance succeeded or failed, together with that
 * balance. The constructor takes the Type first and stores both in final fields.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;

public class LoadLoyaltySchemeBalanceMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final LoyaltySchemeBalance balance;
    private final Type type;

    public LoadLoyaltySchemeBalanceMessage(Type type, LoyaltySchemeBalance balance) {
        this.balance = balance;
        this.type = type;
    }

    public LoyaltySchemeBalance getBalance() {
        return balance;
    }

    public Type getType() {
        return type;
    }
}
