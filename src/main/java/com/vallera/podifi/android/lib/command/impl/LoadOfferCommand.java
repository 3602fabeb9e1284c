/*
 * Loads one stored offer by its transaction id and sends it to the caller as the public Offer
 * model, or sends FAILED when no offer is stored under that id.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.persistence.OfferProvider;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.message.LoadOfferMessage;
import com.vallera.podifi.android.sdk.message.LoadOfferMessage.Type;
import com.vallera.podifi.android.sdk.model.Offer;

/**
 * Command class to load information about an offer.
 * 
 */
public class LoadOfferCommand extends BaseCommand<LoadOfferMessage, Offer> {

	/**
	 * The key that the offer provider looks offers up by.
	 */
	private final String transactionId;

	public LoadOfferCommand(DatabaseHandler dbHandler, String transactionId) {
		super(dbHandler);
		this.transactionId = transactionId;
	}

	@Override
	Offer onCall() throws Exception {
		OfferProvider offerProvider = dbHandler.getOfferProvider();
		Offer offer = null;
		// The lookup goes through the offer provider held by the database handler, not through a
		// direct database query.
		OfferPrivate offerPrivate = offerProvider.getOffer(transactionId);
		if (offerPrivate == null) {
			// A missing offer is reported through onFailure, and the method returns null.
			onFailure();
		} else {
			// Only the converted model is sent and returned; the stored OfferPrivate itself is not
			// handed out.
			offer = ResourceUtils.asOffer(offerPrivate);
			sendMessage(new LoadOfferMessage(Type.SUCCESS, offer));
		}

		return offer;
	}

	@Override
	protected void onFailure() {
		sendMessage(new LoadOfferMessage(Type.FAILED, null));
	}

}
