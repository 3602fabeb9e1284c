package com.vallera.podifi.android.lib.resource.fortifi;

import java.util.List;

/**
 * Envelope for a response carrying a list of balances under consumerPoints.
 */
public class LoyaltySchemeBalancesResourceWrapper {

    /**
     * The field name matches the consumerPoints key of the response, and the field stays null when
     * that key is absent.
     */
    private List<LoyaltySchemeBalanceResource> consumerPoints;

    public List<LoyaltySchemeBalanceResource> getConsumerPoints() {
        return this.consumerPoints;
    }

    public void setConsumerPoints(final List<LoyaltySchemeBalanceResource> consumerPoints) {
        this.consumerPoints = consumerPoints;
    }
}
