/*
 * Mutable holder for a SiteResource list; getSites passes the stored list through
 * ResourceUtils.emptyOrList rather than returning the field directly.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;

import java.util.List;

public class SitesResourceWrapper {
	List<SiteResource> sites;

	public List<SiteResource> getSites() {
		return ResourceUtils.emptyOrList(sites);
	}

	public void setSites(List<SiteResource> sites) {
		this.sites = sites;
	}
}
