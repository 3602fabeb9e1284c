/*
 * Holds a points total with its transaction id and per-site stamp entries.
 */
package com.vallera.podifi.android.sdk.model;

import java.util.List;

public interface LoyaltySchemeBalance {

    int getPointsTotal();

    String getTransactionId();

    List<LoyaltySchemeBalanceStampCollection> getStampCollection();

}
