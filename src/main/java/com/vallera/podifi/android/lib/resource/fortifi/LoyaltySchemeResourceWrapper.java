/*
 * Envelope holding one LoyaltySchemeResource under the property name loyaltyScheme, with a plain
 * getter and setter.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

public class LoyaltySchemeResourceWrapper {
	private LoyaltySchemeResource loyaltyScheme;

	public LoyaltySchemeResourceWrapper() {
	}

	public LoyaltySchemeResource getLoyaltyScheme() {
		return loyaltyScheme;
	}

	public void setLoyaltyScheme(LoyaltySchemeResource loyaltyScheme) {
		this.loyaltyScheme = loyaltyScheme;
	}

}
