/*
 * Asks the platform to issue a balance in the given loyalty scheme for the inherited consumer. The
 * request carries the device's last known location. A returned balance is stored locally and
 * reported as SUCCESS. Platform errors, connection loss and other failures each send their own
 * IssueLoyaltySchemeMessage type through the override hooks.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.location.LocationFinder;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.sdk.message.IssueLoyaltySchemeMessage;
import com.vallera.podifi.android.sdk.message.IssueLoyaltySchemeMessage.Type;

public class IssueLoyaltySchemeCommand
		extends
		BaseCommand<IssueLoyaltySchemeMessage, LoyaltySchemeBalanceResource> {

	private static final String TAG = IssueLoyaltySchemeCommand.class
			.getSimpleName();
	private final PlatformClientUtils podifiClient;
	private final LoyaltySchemeResource loyaltySchemeResource;
	private final LocationFinder locationFinder;

	public IssueLoyaltySchemeCommand(PlatformClientUtils podifiClient,
			DatabaseHandler dbHandler,
			LoyaltySchemeResource loyaltySchemeResource,
			LocationFinder locationFinder) {
		super(dbHandler);
		this.podifiClient = podifiClient;
		this.loyaltySchemeResource = loyaltySchemeResource;
		this.locationFinder = locationFinder;
	}

	@Override
	LoyaltySchemeBalanceResource onCall() throws Exception {
		// The location from getLastKnownLocation is passed on without a null check.
		LoyaltySchemeBalanceResource loyaltySchemeBalance = podifiClient
				.issueLoyaltySchemeBalance(consumer, loyaltySchemeResource,
						locationFinder.getLastKnownLocation());
		// This block only logs; the scheme's site groups, channels and account key are not used
		// anywhere else here.
		if (loyaltySchemeBalance != null && loyaltySchemeBalance.getLoyaltyScheme() != null) {
			LoyaltySchemeResource scheme = loyaltySchemeBalance.getLoyaltyScheme();
			Log.d(TAG, "Loyalty scheme balance site groups:" + scheme.getSiteGroups());
			Log.d(TAG, "Loyalty scheme balance channels:" + scheme.getChannels());
			Log.d(TAG, "Loyalty scheme account key:" + loyaltySchemeBalance.getAccountKey());
		}

		// Defaults to FAILED, and only a non-null balance moves it to SUCCESS after the balance is
		// stored.
		Type msgType = Type.FAILED;

		if (loyaltySchemeBalance != null) {
			dbHandler.update(loyaltySchemeBalance);
			msgType = Type.SUCCESS;
		}

		// The scheme is derived from the balance with ResourceUtils.asScheme, so a FAILED message
		// gets whatever asScheme returns for null.
		sendMessage(new IssueLoyaltySchemeMessage(msgType,
				ResourceUtils.asScheme(loyaltySchemeBalance)));

		return loyaltySchemeBalance;
	}

	@Override
	protected void onPodifiException(ResponseInfo responseInfo) {
		Type msgType;
		// A CONFLICT status becomes FAILED_ALREADY_EXISTS, for example when a balance for this
		// scheme already exists. Every other status, including not found or unauthorized, is
		// reported as plain FAILED with no scheme.
		switch (responseInfo.getStatusCode()) {
		case CONFLICT:
			msgType = Type.FAILED_ALREADY_EXISTS;
			break;
		default:
			msgType = Type.FAILED;
			break;
		}

		sendMessage(new IssueLoyaltySchemeMessage(msgType, null));
	}

	@Override
	protected void onConnectionFailure() {
		sendMessage(new IssueLoyaltySchemeMessage(
				Type.FAILED_NO_CONNECTION, null));
	}

	@Override
	protected void onFailure() {
		sendMessage(new IssueLoyaltySchemeMessage(Type.FAILED, null));
	}

}
