/*
 * Envelope holding a list of LoyaltySchemeResource under loyaltySchemes; the field has package
 * access and stays null until it is set.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

import java.util.List;

public class LoyaltySchemesResourceWrapper {
	List<LoyaltySchemeResource> loyaltySchemes;

	public LoyaltySchemesResourceWrapper() {
	}

	public List<LoyaltySchemeResource> getLoyaltySchemes() {
		return loyaltySchemes;
	}

	public void setLoyaltySchemes(List<LoyaltySchemeResource> loyaltySchemes) {
		this.loyaltySchemes = loyaltySchemes;
	}
}
