/*
 * Reads every stored loyalty scheme balance and sends it to the caller, or sends FAILED when the
 * store returns null.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemeBalancesMessage;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemeBalancesMessage.Type;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;

import java.util.ArrayList;
import java.util.List;

/**
 * Command class to load the stored loyalty scheme balances.
 * 
 */
public class LoadLoyaltySchemeBalancesCommand
		extends
		BaseCommand<LoadLoyaltySchemeBalancesMessage, List<LoyaltySchemeBalanceResource>> {

	public LoadLoyaltySchemeBalancesCommand(DatabaseHandler dbHandler) {
		super(dbHandler);
	}

	@Override
	List<LoyaltySchemeBalanceResource> onCall() throws Exception {
		List<LoyaltySchemeBalanceResource> balances = dbHandler
				.getLoyaltySchemeBalances();
		// A copy typed as the public LoyaltySchemeBalance model, because the message takes that
		// list type and not the resource list.
		List<LoyaltySchemeBalance> balancesList = new ArrayList<LoyaltySchemeBalance>();
		// Only null counts as a failure. An empty list is sent as SUCCESS with no entries.
		if (balances != null) {
			balancesList.addAll(balances);
			sendMessage(new LoadLoyaltySchemeBalancesMessage(Type.SUCCESS,
					balancesList));
		} else {
			onFailure();
		}
		// Returns the stored resource list, not the copy that was sent, and null on failure.
		return balances;
	}

	@Override
	protected void onFailure() {
		sendMessage(new LoadLoyaltySchemeBalancesMessage(Type.FAILED, null));
	}

}
