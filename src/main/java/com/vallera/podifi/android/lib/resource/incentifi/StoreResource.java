/*
 * Bean holding a store's key and name and an OpeningTimesResourceWrapper for its opening times.
 * All three are stored and returned as set, so the opening times stay null until setOpeningTimes
 * runs.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

/**
 * A store with its opening times.
 */
public class StoreResource {

    private String storeKey;
    private String name;
    private OpeningTimesResourceWrapper openingTimes;

    public String getStoreKey() {
        return this.storeKey;
    }

    public void setStoreKey(final String storeKey) {
        this.storeKey = storeKey;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public OpeningTimesResourceWrapper getOpeningTimes() {
        return this.openingTimes;
    }

    public void setOpeningTimes(final OpeningTimesResourceWrapper openingTimes) {
        this.openingTimes = openingTimes;
    }
}
