/*
 * Carries a load's success-or-failure Type and its list of LoyaltyScheme objects.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

import java.util.Collections;
import java.util.List;

public class LoadLoyaltySchemesMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final List<LoyaltyScheme> loyaltySchemes;
    private final Type type;

    public LoadLoyaltySchemesMessage(Type type, List<LoyaltyScheme> loyaltyScheme) {
        this.loyaltySchemes = loyaltyScheme;
        this.type = type;
    }

    public List<LoyaltyScheme> getLoyaltySchemes() {
        // A null list reads back as an immutable empty list, so iteration needs no null check;
        // otherwise the stored list is returned.
        return loyaltySchemes != null ? loyaltySchemes : Collections.<LoyaltyScheme>emptyList();
    }

    public Type getType() {
        return type;
    }
}
