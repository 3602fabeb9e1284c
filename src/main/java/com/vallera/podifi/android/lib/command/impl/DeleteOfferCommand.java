/*
 * Marks a locally stored offer as deleted and saves it, so the deletion is recorded in local
 * storage only. A logged-in consumer is required, otherwise listeners get FAILED with the caller's
 * offer. The offer is looked up by transaction id, and a DELETED validation entry is appended to
 * it with the offer itself also set to DELETED. Both are marked with the LOCAL synchronization
 * state, then the offer is written through DatabaseHandler.update and re-read so listeners get the
 * stored version.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.persistence.OfferProvider;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.message.DeleteOfferMessage;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.Date;

public class DeleteOfferCommand extends BaseCommand<DeleteOfferMessage, Boolean> {
    
    private static final String TAG = DeleteOfferCommand.class.getSimpleName();
    
    private final Offer offer;
    
    public DeleteOfferCommand(DatabaseHandler dbHandler, Offer offer) {
        super(dbHandler);
        this.offer = offer;
    }

    @Override
    Boolean onCall() throws Exception {
        OfferProvider op = dbHandler.getOfferProvider();
        // Lookup is by transaction id only; other fields of the caller's Offer play no part in
        // finding the stored record.
        OfferPrivate loadedOfferObj = op.getOffer(this.offer.getTransactionId());
        
        // Stays as the caller's offer unless the update path runs, so FAILED messages for missing
        // or already-deleted offers carry the input unchanged.
        Offer offerProcessed = this.offer;
        
        boolean result = false;
        
        if (loadedOfferObj != null) {
            Log.d(TAG, "Starting to delete offer with status:" + loadedOfferObj.getStatus());
        }
        else {
            Log.d(TAG, "Could not find offer with the provided transaction id for deletion");
        }
        // An offer already marked DELETED is not changed again; it yields result false and a
        // FAILED message rather than a second validation entry.
        if (loadedOfferObj != null && !OfferStatus.DELETED.equals(loadedOfferObj.getStatus())) {
            
            // set the validation first
            OfferDeliveryValidationResource validation = new OfferDeliveryValidationResource();
            // Each deletion adds one validation entry that records the status change and when it
            // happened.
            validation.setStatus(OfferStatus.DELETED);
            validation.setSynchronizationState(SynchronizationState.LOCAL);
            validation.setValidatedOn(new Date());
            ((OfferDeliveryResource)loadedOfferObj).addValidation(validation);
            
            // now update the offer itself
            loadedOfferObj.setSynchronizationState(SynchronizationState.LOCAL);
            ((OfferDeliveryResource)loadedOfferObj).setStatus(OfferStatus.DELETED);
            
            // The reported outcome follows update()'s return value, so a false here gives FAILED
            // even though the offer was re-read below.
            result = this.dbHandler.update(loadedOfferObj);
            // Re-reads the offer after the update so the message carries the stored state rather
            // than the in-memory object.
            offerProcessed = ResourceUtils.asOffer(op.getOffer(this.offer.getTransactionId()));
            
        }
        sendMessage(new DeleteOfferMessage(result ? DeleteOfferMessage.Type.SUCCESS : DeleteOfferMessage.Type.FAILED, offerProcessed));
        return result;
    }

    @Override
    protected void onFailure() {
        this.sendMessage(new DeleteOfferMessage(DeleteOfferMessage.Type.FAILED, this.offer));
    }
}
