/*
 * Envelope that carries one LoyaltySchemeBalanceResource under the property name consumerPoints,
 * with a plain getter and setter.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

public class LoyaltySchemeBalanceResourceWrapper {
	private LoyaltySchemeBalanceResource consumerPoints;

	public LoyaltySchemeBalanceResource getConsumerPoints() {
		return consumerPoints;
	}

	public void setConsumerPoints(LoyaltySchemeBalanceResource consumerPoints) {
		this.consumerPoints = consumerPoints;
	}

}
