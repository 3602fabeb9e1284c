package com.vallera.podifi.android.lib.platform.comms;

import android.location.Location;
import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.response.PlatformResponse;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveriesResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The steps of a sync with the platform: local offer changes are pushed and the available offers
 * pulled, stored loyalty events are sent, balances fetched and the consumer device updated.
 * PlatformExceptions are left to the calling command.
 */
public class PlatformSynchronizationHelper {

    private static final String TAG = PlatformSynchronizationHelper.class.getSimpleName();

    private final DatabaseHandler dbHandler;

    private final PlatformClientUtils platformClientUtils;

    public PlatformSynchronizationHelper(final DatabaseHandler dbHandler,
                                         final PlatformClientUtils platformClientUtils) {
        this.dbHandler = dbHandler;
        this.platformClientUtils = platformClientUtils;
    }

    /**
     * Sends each LOCAL validation of each LOCAL offer, then fetches the available offers with the
     * stored ETag. Offers the platform no longer lists as available are removed locally, unless
     * they still have local changes.
     */
    public void execSyncOffers(final ConsumerResource consumer, final Location location) {
        // Local changes are sent before the download, so the list fetched next is asked for after
        // the platform has them.
        for (OfferPrivate offer : this.dbHandler.getOfferProvider().getOffers()) {
            if (offer.getSynchronizationState() == SynchronizationState.LOCAL) {
                // A PlatformException from one push ends the whole sync: the offers after it are
                // not pushed and nothing is downloaded.
                pushOffer(consumer, offer);
            }
        }

        // With a matching ETag a 304 answer carries no body; that case, like an empty reply, takes
        // the early return below.
        PlatformResponse<OfferDeliveriesResourceWrapper> response = this.platformClientUtils
                .downloadOfferDeliveries(consumer, this.dbHandler.getOfferDeliveriesEtag(), location);
        // On this path nothing is removed or stored, so the stored offers and ETag stay as they
        // were.
        if (response.getResource() == null || response.getResource().getOffers() == null) {
            Log.d(TAG, "No offer deliveries returned:" + response.getResponseInfo());
            return;
        }
        List<OfferPrivate> offers = new ArrayList<OfferPrivate>(response.getResource().getOffers());
        // A set, for the membership checks in the removal loop below.
        Set<String> transactionIds = new HashSet<String>();
        for (OfferPrivate offer : offers) {
            transactionIds.add(offer.getTransactionId());
        }
        // The offers are asked for again rather than reusing the first list, so the states the
        // pushes stored are the ones checked.
        for (OfferPrivate offer : this.dbHandler.getOfferProvider().getOffers()) {
            // Only SYNCHRONIZED, AVAILABLE offers may be dropped: LOCAL ones still hold unsent
            // changes, and offers in other statuses are kept even when the download leaves them
            // out.
            if (offer.getSynchronizationState() == SynchronizationState.SYNCHRONIZED
                    && offer.getStatus() == OfferStatus.AVAILABLE
                    && !transactionIds.contains(offer.getTransactionId())) {
                Log.d(TAG, "Offer no longer available:" + offer.getTransactionId());
                this.dbHandler.remove(offer);
            }
        }
        // The list is stored with the ETag of this response, for use on the next download.
        this.dbHandler.update(new ETagAwareCollection<OfferPrivate>(offers,
                response.getResponseInfo().getETag()));
    }

    /**
     * Sends the offer's LOCAL validations one by one, or the offer itself when it has none, and
     * stores what the platform returns.
     */
    private void pushOffer(final ConsumerResource consumer, final OfferPrivate offer) {
        OfferDeliveryResource current = (OfferDeliveryResource) offer;
        boolean sent = false;
        // Validations that are not LOCAL are skipped and not sent again.
        for (OfferDeliveryValidationResource validation : offer.getValidations()) {
            if (validation.getSynchronizationState() == SynchronizationState.LOCAL) {
                // Each call uses the ETag of the copy the previous call returned, so the
                // validations go out as a chain. With two LOCAL validations, the first uses the
                // stored offer's ETag and the second uses the ETag the first returned.
                current = this.platformClientUtils.updateOffer(consumer, validation,
                        offer.getTransactionId(), current.getETag());
                sent = true;
            }
        }
        // With no LOCAL validation, the whole offer is sent instead.
        if (!sent) {
            current = this.platformClientUtils.updateOffer(offer, consumer);
        }
        Log.d(TAG, "Pushed offer:" + offer.getTransactionId() + " state:" + current.getSynchronizationState());
        // Only the last returned copy is stored; the ones in between are dropped.
        this.dbHandler.update(current);
    }

    /**
     * Each stored event is removed once the platform has accepted it.
     */
    public void execSyncLoyaltyEvents(final ConsumerResource consumer) {
        for (LoyaltyEventResource event : this.dbHandler.getLoyaltyEvents()) {
            // A refused event stays stored and is tried again on the next sync; a
            // PlatformException ends the loop and keeps all events not yet removed.
            if (this.platformClientUtils.sendLoyaltyEvent(consumer, event)) {
                this.dbHandler.remove(event);
            }
        }
    }

    public void execFetchLoyaltySchemeBalances(final ConsumerResource consumer, final Location location) {
        for (LoyaltySchemeBalanceResource balance
                : this.platformClientUtils.downloadLoyaltySchemeBalances(consumer, location)) {
            // Each balance is stored as it arrives; an empty list changes nothing.
            this.dbHandler.update(balance);
        }
    }

    /**
     * Sends the device and stores the consumer with the device the platform returns.
     */
    public void execUpdateConsumerDevice(final ConsumerResource consumer, final DeviceResource device) {
        DeviceResource updated = this.platformClientUtils.updateConsumerDevice(consumer, device);
        // When the platform returns no device, the one sent is kept, so the stored consumer still
        // has a device.
        consumer.setDevice(updated != null ? updated : device);
        // The passed consumer is changed in place before it is stored.
        this.dbHandler.setConsumer(consumer);
    }
}
