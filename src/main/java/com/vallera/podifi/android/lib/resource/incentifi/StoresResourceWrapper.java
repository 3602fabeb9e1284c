/*
 * Pairs an account key with a list of StoreResource; both are returned exactly as set, so either
 * may be null if never assigned.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import java.util.List;

public class StoresResourceWrapper {

    private String accountKey;

    private List<StoreResource> stores;

    public String getAccountKey() {
        return this.accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public List<StoreResource> getStores() {
        return this.stores;
    }

    public void setStores(List<StoreResource> stores) {
        this.stores = stores;
    }

}
