/*
 * Mutable bean implementing SiteGroup with a single key, stored by setSiteGroupKey and returned
 * unchanged by getSiteGroupKey.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.vallera.podifi.android.sdk.model.SiteGroup;

/**
 * A group of sites, identified by its key.
 */
public class SiteGroupResource implements SiteGroup {

    /**
     * Null until setSiteGroupKey runs; its format and emptiness are not checked here.
     */
    private String siteGroupKey;

    @Override
    public String getSiteGroupKey() {
        return this.siteGroupKey;
    }

    public void setSiteGroupKey(final String siteGroupKey) {
        this.siteGroupKey = siteGroupKey;
    }
}
