/*
 * Looks up one stored loyalty scheme balance by its scheme key and reports it, or reports FAILED
 * when nothing is stored under that key.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemeBalanceMessage;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemeBalanceMessage.Type;

public class LoadLoyaltySchemeBalanceCommand
		extends
		BaseCommand<LoadLoyaltySchemeBalanceMessage, LoyaltySchemeBalanceResource> {

	private final String loyaltySchemeKey;

	public LoadLoyaltySchemeBalanceCommand(DatabaseHandler dbHandler,
			String loyaltySchemeKey) {
		super(dbHandler);
		this.loyaltySchemeKey = loyaltySchemeKey;
	}

	@Override
	LoyaltySchemeBalanceResource onCall() throws Exception {
		LoyaltySchemeBalanceResource balance = dbHandler
				.getLoyaltySchemeBalance(loyaltySchemeKey);
		// A missing balance calls onFailure directly, so the caller gets the same FAILED message
		// as for an exception and the command returns null.
		if (balance != null) {
			sendMessage(new LoadLoyaltySchemeBalanceMessage(Type.SUCCESS,
					balance));
		} else {
			onFailure();
		}

		return balance;
	}

	@Override
	protected void onFailure() {
		sendMessage(new LoadLoyaltySchemeBalanceMessage(Type.FAILED, null));
	}

}
