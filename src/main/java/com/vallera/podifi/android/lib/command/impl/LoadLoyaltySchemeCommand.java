/*
 * Derives one loyalty scheme from the balance stored under the given scheme key and reports it.
 * When no balance is stored under that key, it reports FAILED.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemeMessage;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemeMessage.Type;

public class LoadLoyaltySchemeCommand extends
		BaseCommand<LoadLoyaltySchemeMessage, LoyaltySchemeResource> {

	private final String loyaltySchemeKey;

	public LoadLoyaltySchemeCommand(DatabaseHandler dbHandler,
			String loyaltySchemeKey) {
		super(dbHandler);
		this.loyaltySchemeKey = loyaltySchemeKey;
	}

	@Override
	LoyaltySchemeResource onCall() throws Exception {
		// Schemes are not stored on their own here; the scheme is read from the stored balance for
		// that key.
		LoyaltySchemeBalanceResource balance = dbHandler
				.getLoyaltySchemeBalance(loyaltySchemeKey);
		LoyaltySchemeResource res = null;
		if (balance != null) {
			// ResourceUtils.asScheme turns the balance into the scheme resource that is both sent
			// and returned.
			res = ResourceUtils.asScheme(balance);
			sendMessage(new LoadLoyaltySchemeMessage(Type.SUCCESS, res));
		} else {
			// With no stored balance, FAILED is sent through onFailure and null is returned.
			onFailure();
		}

		return res;
	}

	@Override
	protected void onFailure() {
		sendMessage(new LoadLoyaltySchemeMessage(Type.FAILED, null));
	}

}
