/*
 * Applies a server push to the local store and reports the outcome as a HandlePushMessage. onCall
 * matches the push action against the PushAction names. An OFFER_USED push removes the stored
 * offer. A STAMP_COLLECTED push updates a stored loyalty balance. Any other action changes nothing
 * and is still reported as SUCCESS.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceStampCollectionResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.message.HandlePushMessage;
import com.vallera.podifi.android.sdk.message.HandlePushMessage.Type;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;
import com.vallera.podifi.android.sdk.model.PushMessage;

import java.util.List;

public class HandlePushCommand extends BaseCommand<HandlePushMessage, Boolean> {

	private static final String TAG = HandlePushCommand.class.getSimpleName();

	/**
	 * The push being handled; its resource string is the lookup key for both the offer and the
	 * balance, and it is echoed back in every message sent.
	 */
	private final PushMessage message;

	public HandlePushCommand(DatabaseHandler dbHandler,
			PushMessage pushMessage) {
		super(dbHandler);
		this.message = pushMessage;
	}

	@Override
	Boolean onCall() throws Exception {
		// Only a missing offer sets this to false; a missing balance or an unknown action still
		// ends in SUCCESS.
		boolean result = true;
		
		String resource = message.getResource();
		// If its an offer used push, remove the entry!
		if (PushAction.OFFER_USED.name().equals(
				message.getAction())) {
				// The offer is looked up by the push resource string, which the offer provider
				// treats as a transaction id.
				OfferPrivate offer = dbHandler.getOfferProvider().getOffer(resource);
				if (offer != null) {
					Log.d(TAG, "Removing offer with key:" + offer.getTransactionId());
					dbHandler.remove(offer);
				} else {
					Log.w(TAG, "Handling push, offer not found for resource:" + resource);
					result = false;
				}
		} else if (PushAction.STAMP_COLLECTED.name().equals(
				message.getAction())) {
			LoyaltySchemeBalanceResource balanceRes = dbHandler.getLoyaltySchemeBalance(resource);
			if (balanceRes != null) {
				 // Integer.parseInt throws on a missing or non-numeric pointsTotal, so the balance
				 // is then neither changed nor saved.
				 int totalPoints = Integer.parseInt(message.getString("pointsTotal"));
				 balanceRes.setPointsTotal(totalPoints);
				 // need to also find the stamp collection object, set it to be collected
				 String siteKey = message.getString("siteKey");
				 // loop the site collections and find the right one
				 List<LoyaltySchemeBalanceStampCollection> stampCollections = balanceRes.getStampCollection();
				 if (stampCollections != null) {
					 for (LoyaltySchemeBalanceStampCollection collection:stampCollections) {
						 // A free slot has no site yet.
						 if (collection.getSite() != null && collection.getSite().getSiteKey().equals(siteKey)) {
							 // Every matched entry must be a
							 // LoyaltySchemeBalanceStampCollectionResource, or this cast throws
							 // ClassCastException.
							 LoyaltySchemeBalanceStampCollectionResource stampColRes =  (LoyaltySchemeBalanceStampCollectionResource)collection;
							 stampColRes.setCollected(true);
							 Log.d(TAG, "Updated stamp collection with site key:" + siteKey + " to be collected");
							 // Only the first collection for the site is marked; later entries
							 // with the same site key stay as they are.
							 break;
						 }
					 }
				 }
				 Log.d(TAG, "Updating balance resource now with new points total!");
				 // The balance is saved even when no collection matched the site key, so the new
				 // points total is stored on its own.
				 dbHandler.update(balanceRes);
			} else {
				Log.w(TAG, "Could not find resource with key:" + resource);
			}
		}
		
		sendMessage(new HandlePushMessage(result ? Type.SUCCESS : Type.FAILED, message));
		return result;
	}

	@Override
	protected void onFailure() {
		// Sends FAILED with the original push, so the caller still learns which push could not be
		// handled.
		sendMessage(new HandlePushMessage(Type.FAILED, message));
	}

	/**
	 * Each constant's name() is compared with the push action string, so renaming a constant stops
	 * matching pushes sent with the old name.
	 */
	enum PushAction {
		OFFER_USED, STAMP_COLLECTED
	}

}
