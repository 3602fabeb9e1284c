/*
 * Builds the list of loyalty schemes from the stored balances, converting each balance with
 * ResourceUtils.asScheme. The list is sent as the public LoyaltyScheme type. When the store
 * returns null for the balances, FAILED is sent instead.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemesMessage;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemesMessage.Type;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the available loyalty schemes
 */

public class LoadLoyaltySchemesCommand extends
		BaseCommand<LoadLoyaltySchemesMessage, List<LoyaltySchemeResource>> {

	public LoadLoyaltySchemesCommand(DatabaseHandler dbHandler) {
		super(dbHandler);
	}

	@Override
	List<LoyaltySchemeResource> onCall() throws Exception {
		List<LoyaltySchemeBalanceResource> balances = dbHandler
				.getLoyaltySchemeBalances();
		// Filled in the same order as the stored balances, with one scheme per balance, duplicates
		// included.
		List<LoyaltySchemeResource> schemesList = new ArrayList<LoyaltySchemeResource>();
		if (balances != null) {
			for (LoyaltySchemeBalanceResource bal : balances) {
				LoyaltySchemeResource res = ResourceUtils.asScheme(bal);
				schemesList.add(res);
			}
			// A second list exists only to widen the element type to LoyaltyScheme for the
			// message. Both lists hold the same objects.
			List<LoyaltyScheme> schemesRes = new ArrayList<LoyaltyScheme>();
			schemesRes.addAll(schemesList);
			sendMessage(new LoadLoyaltySchemesMessage(Type.SUCCESS, schemesRes));
		} else {
			onFailure();
		}
		// On failure this is an empty list rather than null, unlike the message, which carries
		// null.
		return schemesList;
	}

	@Override
	protected void onFailure() {
		sendMessage(new LoadLoyaltySchemesMessage(Type.FAILED, null));
	}

}
