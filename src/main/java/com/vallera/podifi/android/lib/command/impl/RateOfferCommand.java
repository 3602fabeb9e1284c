/*
 * Rates an offer once, after it has been used. onCall loads the offer by transaction id, accepts
 * the rating only when the status is USED and no rating exists, then records a RATED validation,
 * saves the offer and sends a RateOfferMessage. The result is TRUE only on that path; each other
 * path sends a failure type and returns FALSE.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.persistence.OfferProvider;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.message.RateOfferMessage;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Rating;

public class RateOfferCommand extends BaseCommand<RateOfferMessage,Boolean> {
	private final DatabaseHandler dbHandler;
	private final String transactionId;
	private final Rating rating;

	public RateOfferCommand(DatabaseHandler dbHandler,String transactionId,Rating rating) {
		super(dbHandler);
		this.dbHandler = dbHandler;
		this.transactionId = transactionId;
		this.rating = rating;
	}

	@Override
	Boolean onCall() throws Exception {
		Boolean result = Boolean.FALSE;
		OfferProvider offerProvider = dbHandler.getOfferProvider();
		OfferPrivate of = offerProvider.getOffer(transactionId);
		// A missing offer sends the generic FAILED message through onFailure.
		if (of == null) {
			onFailure();
		} else {
			OfferDeliveryResource odr = (OfferDeliveryResource) of;
			// A used offer that is already rated gets FAILED_ALREADY_RATED. An unrated offer that
			// is not used gets FAILED_NOT_USED. An offer that is rated but not used also falls to
			// FAILED_ALREADY_RATED.
			if (odr.getStatus().equals(OfferStatus.USED) && odr.getOfferRating() == null) {
				odr.setOfferRating(rating);
				odr.setSynchronizationState(SynchronizationState.LOCAL);
				OfferDeliveryValidationResource ratingValidation = new OfferDeliveryValidationResource();
				ratingValidation.setStatus(OfferStatus.RATED);
				ratingValidation.setSynchronizationState(SynchronizationState.LOCAL);
				ratingValidation.setOfferRating(rating);
				// The rating record carries the payload from the pod redemption that made the
				// offer USED.
				ratingValidation.setPodPayload(odr.getPodPayload());
				odr.addValidation(ratingValidation);
				dbHandler.update(odr);
				result = Boolean.TRUE;
				sendMessage(new RateOfferMessage(RateOfferMessage.Type.SUCCESS, ResourceUtils.asOffer(odr)));
			} else if (odr.getOfferRating() != null) {
				sendMessage(new RateOfferMessage(RateOfferMessage.Type.FAILED_ALREADY_RATED));
			} else {
				sendMessage(new RateOfferMessage(RateOfferMessage.Type.FAILED_NOT_USED));
			}
		}
		return result;
	}

	@Override
	protected void onFailure() {
		sendMessage(new RateOfferMessage(RateOfferMessage.Type.FAILED));
	}

}
