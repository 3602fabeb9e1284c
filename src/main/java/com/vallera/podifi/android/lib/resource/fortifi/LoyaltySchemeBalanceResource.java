/*
 * Mutable bean implementing LoyaltySchemeBalance for one consumer's standing in a loyalty scheme:
 * a transaction id, a points total, stamp collections, the scheme itself, a server payload and an
 * account key. Only the first three getters belong to the interface. The scheme, payload and
 * account key are extra accessors on this class alone. Stamp collections are stored as resource
 * objects and converted to the interface type on the way out.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;

import java.util.List;

/**
 * A consumer's balance in one loyalty scheme; the scheme's key is the balance's storage key.
 */
public class LoyaltySchemeBalanceResource implements LoyaltySchemeBalance {

    private String transactionId;
    /**
     * Being a primitive, it reads 0 when the value was never set.
     */
    private int pointsTotal;
    /**
     * Kept as the concrete resource type so Jackson can build the elements. The getter exposes
     * them only through the interface.
     */
    private List<LoyaltySchemeBalanceStampCollectionResource> stampCollection;
    private LoyaltySchemeResource loyaltyScheme;
    private String serverPayload;
    private String accountKey;

    @Override
    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public int getPointsTotal() {
        return this.pointsTotal;
    }

    public void setPointsTotal(final int pointsTotal) {
        this.pointsTotal = pointsTotal;
    }

    @Override
    public List<LoyaltySchemeBalanceStampCollection> getStampCollection() {
        // Passes the stored list through ResourceUtils.emptyOrList with the interface class, so
        // callers get a list typed as LoyaltySchemeBalanceStampCollection instead of the raw
        // resource list.
        return ResourceUtils.emptyOrList(this.stampCollection, LoyaltySchemeBalanceStampCollection.class);
    }

    public void setStampCollection(final List<LoyaltySchemeBalanceStampCollectionResource> stampCollection) {
        this.stampCollection = stampCollection;
    }

    /**
     * Not part of LoyaltySchemeBalance, so only code holding this resource class can reach the
     * scheme; the same holds for the payload and account key below.
     */
    public LoyaltySchemeResource getLoyaltyScheme() {
        return this.loyaltyScheme;
    }

    public void setLoyaltyScheme(final LoyaltySchemeResource loyaltyScheme) {
        this.loyaltyScheme = loyaltyScheme;
    }

    public String getServerPayload() {
        return this.serverPayload;
    }

    public void setServerPayload(final String serverPayload) {
        this.serverPayload = serverPayload;
    }

    public String getAccountKey() {
        return this.accountKey;
    }

    public void setAccountKey(final String accountKey) {
        this.accountKey = accountKey;
    }
}
