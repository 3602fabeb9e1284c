/*
 * Mutable bean implementing LoyaltySchemeBalanceStampCollection that describes one stamp slot: its
 * number, its image URL, the site it belongs to and whether it has been collected. Getters return
 * the fields as set.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

import com.vallera.podifi.android.lib.resource.core.SiteResource;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;

public class LoyaltySchemeBalanceStampCollectionResource implements LoyaltySchemeBalanceStampCollection {

    private SiteResource site;
    /**
     * Primitive fields, so stamp reads 0 and collected reads false when their setters are never
     * called.
     */
    private int stamp;
    private String stampImageUrl;
    private boolean collected;

    public LoyaltySchemeBalanceStampCollectionResource() {
    }

    @Override
    public SiteResource getSite() {
        return site;
    }

    public void setSite(SiteResource site) {
        this.site = site;
    }

    @Override
    public int getStamp() {
        return stamp;
    }

    public void setStamp(int stamp) {
        this.stamp = stamp;
    }

    @Override
    public String getStampImageUrl() {
        return stampImageUrl;
    }

    public void setStampImageUrl(String stampImageUrl) {
        this.stampImageUrl = stampImageUrl;
    }

    @Override
    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }
}
