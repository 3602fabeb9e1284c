/*
 * Carries a load's success-or-failure Type and a list of LoyaltySchemeBalance entries.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;

import java.util.Collections;
import java.util.List;

public class LoadLoyaltySchemeBalancesMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final List<LoyaltySchemeBalance> loyaltySchemeBalances;
    private final Type type;

    /**
     * Despite its singular name, balance is the full list, and it is stored as given.
     */
    public LoadLoyaltySchemeBalancesMessage(Type type, List<LoyaltySchemeBalance> balance) {
        this.loyaltySchemeBalances = balance;
        this.type = type;
    }

    public List<LoyaltySchemeBalance> getBalances() {
        // A null list yields an immutable empty list; otherwise the stored list itself is
        // returned.
        return loyaltySchemeBalances != null ? loyaltySchemeBalances : Collections.<LoyaltySchemeBalance>emptyList();
    }

    public Type getType() {
        return type;
    }
}
