/*
 * Issues one offer, identified by its key, to the stored consumer through the platform client. The
 * request carries the device's last known position when one is available. A returned offer
 * delivery is stored locally and reported as SUCCESS. Platform errors are mapped to specific
 * IssueOfferMessage types by HTTP status and, on a conflict, by the error codes in the response
 * body.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.location.Location;
import android.util.Log;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.location.LocationFinder;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.response.PlatformResponse;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.lib.resource.util.Errors;
import com.vallera.podifi.android.sdk.message.IssueOfferMessage;
import com.vallera.podifi.android.sdk.message.IssueOfferMessage.Type;

import java.util.List;

public class IssueOfferCommand extends
		BaseCommand<IssueOfferMessage, OfferPrivate> {

	private static final String TAG = IssueOfferCommand.class.getSimpleName();
	private final String offerKey;
	private final PlatformClientUtils podifiClientUtil;
	private final LocationFinder locationFinder;

	public IssueOfferCommand(LocationFinder locationFinder, String offerKey,
			PlatformClientUtils podifiClientUtil, DatabaseHandler dbHandler) {
		super(dbHandler);
		this.offerKey = offerKey;
		this.podifiClientUtil = podifiClientUtil;
		this.locationFinder = locationFinder;
	}

	@Override
	public OfferPrivate onCall() throws Exception {
		OfferPrivate offer = null;
		// need to get the location
		OfferResource offerResource = new OfferResource();
		offerResource.setOfferKey(offerKey);
		Location lastKnownLocation = locationFinder.getLastKnownLocation();
		// With no last known location the latitude and longitude are left unset rather than being
		// filled with zeros.
		if (lastKnownLocation != null) {
			offerResource.setLatitude(lastKnownLocation.getLatitude());
			offerResource.setLongitude(lastKnownLocation.getLongitude());
		}
		// first get the consumer from the database, then issue the offer and
		// store the returned delivery in the database
		ConsumerResource user = dbHandler.getConsumer();

		PlatformResponse<OfferDeliveryResourceWrapper> offerWrapper = podifiClientUtil
				.issueOffer(podifiClientUtil.getPodifiClient(), user,
						offerResource, null);
		// Each level of the response can be null: the response, its wrapper resource and the
		// delivery. A gap at any level sends FAILED with no offer.
		if (offerWrapper != null && offerWrapper.getResource() != null && offerWrapper.getResource().getOfferDelivery() != null) {
			offer = offerWrapper.getResource().getOfferDelivery();
			// The delivery is stored before the SUCCESS message is sent.
			dbHandler.update(offer);
			final IssueOfferMessage msg = new IssueOfferMessage(Type.SUCCESS,
					ResourceUtils.asOffer(offer));
			sendMessage(msg);
		} else {
			final IssueOfferMessage msg = new IssueOfferMessage(Type.FAILED,
					null);
			sendMessage(msg);
		}
		return offer;
	}

	@Override
	protected void onConnectionFailure() {
		sendMessage(new IssueOfferMessage(Type.FAILED_NO_CONNECTION, null));
	}

	@Override
	protected void onPodifiException(ResponseInfo responseInfo) {
		Log.d(TAG, "Exception response info is:" + responseInfo);
		Type type = Type.FAILED;
		// NOT_FOUND and UNAUTHORIZED or FORBIDDEN get their own types. CONFLICT is looked at more
		// closely, and every other status is FAILED.
		switch (responseInfo.getStatusCode()) {
		case NOT_FOUND:
			type = Type.FAILED_NOT_FOUND;
			break;
		case UNAUTHORIZED:
		case FORBIDDEN:
			type = Type.FAILED_UNAUTHORIZED;
			break;
		case CONFLICT:
			Log.d(TAG, "Looking for errors now as conflict!");
			type = Type.FAILED;
			List<Errors.Error> errors = Errors
					.parse(responseInfo);
			Log.d(TAG, "Errors after parse:" + errors);
			if (!errors.isEmpty()) {
				// The loop does not stop early, so one code 40 anywhere in the list is enough. For
				// example, codes [12, 40] give FAILED_ALREADY_ISSUED, while [12] alone stays
				// FAILED.
				for (Errors.Error error : errors) {
					if (error.getCode() == 40) {
						// means offer already issued
						type = Type.FAILED_ALREADY_ISSUED;
					}
				}
			}
			break;
		default:
			type = Type.FAILED;
			break;
		}
		sendMessage(new IssueOfferMessage(type, null));
	}

	@Override
	protected void onFailure() {
		// Catch-all for failures not covered by the connection or platform hooks; it carries no
		// offer.
		sendMessage(new IssueOfferMessage(Type.FAILED, null));
	}

}
