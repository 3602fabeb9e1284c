package com.vallera.podifi.android.sdk.model;

/**
 * A group of sites, identified by its key.
 */
public interface SiteGroup {

    /**
     * The key is the group's only property in the SDK.
     */
    String getSiteGroupKey();
}
