/*
 * Pairs an outcome Type (success, no connection, or other failure) with a list of loyalty schemes.
 * Both are set once in the constructor and only read afterward.
 */
package com.vallera.podifi.android.lib.message;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

import java.util.List;

public class GetLoyaltySchemesMessage {

	private final Type type;

	private final List<LoyaltyScheme> loyaltySchemes;

	public GetLoyaltySchemesMessage(Type type, List<LoyaltyScheme> loyaltySchemes) {
		this.type = type;
		this.loyaltySchemes = loyaltySchemes;
	}

	public Type getType() {
		return type;
	}

	public List<LoyaltyScheme> getLoyaltySchemes() {
		return loyaltySchemes;
	}

	public enum Type {
		SUCCESS , FAILED_NO_CONNECTION , FAILED
	}

}
