/*
 * Validates an offer, identified by its transaction id, at a pod. It loads the stored offer and
 * stops early with FAILED if the id is null or unknown, and with FAILED_ALREADY_USED if the offer
 * is marked used. Otherwise it reads the device key and RSSI thresholds and lets a
 * MultiSensorValidationCoordinator drive an OfferValidationPhasedCallback. When both pod phases
 * succeed, the callback's updated offer is saved and one message is chosen in the order report
 * rejected, blackout, invalid site, expired, not started, success. The ValidationResponse is
 * returned in every case, freshly constructed when no validation ran.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.message.PodMessage;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.pod.comms.PodClientUtils;
import com.vallera.podifi.android.lib.pod.comms.ValidationResponse;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.ValidateOfferMessage;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.concurrent.CountDownLatch;

/**
 * Represents the implementation for validating the offer
 */
public final class ValidateOfferCommand extends
        BaseValidationCommand<ValidateOfferMessage, ValidationResponse> {
    private static final String TAG = ValidateOfferCommand.class
            .getSimpleName();
    private final String offerTransactionId;
    /**
     * Set only once onCall looks up the offer. The closer-range and failure messages read it, so
     * before the lookup they pass null to asOffer.
     */
    private OfferPrivate loadedOffer;

    CountDownLatch latch = null;
    /**
     * This listener is handed to the phased callback and acts only on CLOSER_RANGE_REQUESTED pod
     * messages.
     */
    private final MessageListener<PodMessage> podMessageCallback = new MessageListener<PodMessage>() {

        @Override
        public void onMessage(final PodMessage message) {
            if (message.getType() == PodMessage.Type.CLOSER_RANGE_REQUESTED) {
                onCloserRangeRequested();
            }
        }
    };

    /**
     * Constructor
     *
     * @param offerTransactionId
     *            The offer transaction identifier to validate for
     * @param podService
     *            The utility for POD communication
     */
    public ValidateOfferCommand(Context context,
            final DatabaseHandler dbHandler, final String offerTransactionId,
            final PodClientUtils podService) {
        super(context, dbHandler, podService);
        this.offerTransactionId = offerTransactionId;
    }

    @Override
    public ValidationResponse onCall() throws Exception {
        // Returned unchanged when validation never runs, that is for a null id, an unknown offer
        // or an offer already used.
        ValidationResponse response = new ValidationResponse();

        Log.d(TAG, "Validating offer with transaction id:" + offerTransactionId);
        // A null id skips the database lookup entirely and reports FAILED with no offer.
        if (offerTransactionId == null) {
            sendMessage(new ValidateOfferMessage(ValidateOfferMessage.Type.FAILED, null));
        } else {
            this.loadedOffer = dbHandler.getOfferProvider().getOffer(offerTransactionId);
            if (this.loadedOffer == null) {
                Log.d(TAG, "Offer not found in local database with transaction id:" + offerTransactionId);
                sendMessage(new ValidateOfferMessage(
                        ValidateOfferMessage.Type.FAILED, null));
            }
            else {
                Log.d(TAG, "Got offer with trans id:" + loadedOffer.getTransactionId() + "offer key:"+loadedOffer.getOffer().getOfferKey());
                Log.d(TAG, "Got offer with status:" + loadedOffer.getStatus());

                String rssiReading = null;
                String disconnectRssiReading = null;
                String consumerDeviceKey = null;
                // A failure while reading the consumer or device is logged and leaves the key and
                // readings null. The thresholds then fall back to 50 and 60, and the callback
                // receives a null device key.
                try {
                    ConsumerResource cr = dbHandler.getConsumer();
                    consumerDeviceKey = cr.getDevice().getConsumerDeviceKey();
                    rssiReading = cr.getDevice().getRssi();
                    disconnectRssiReading = cr.getDevice().getDisassociationThreshold();
                }
                catch (Exception exp) {
                    Log.w(TAG, "Validation error reading rssi thresholds", exp);
                }

                // This check comes before any pod contact, so an offer already marked used never
                // starts a validation.
                if (OfferStatus.USED == loadedOffer.getStatus()) {
                    sendMessage(new ValidateOfferMessage(
                            ValidateOfferMessage.Type.FAILED_ALREADY_USED,
                            ResourceUtils.asOffer(this.loadedOffer)));
                }
                else {
                    // e.g. a stored "70" gives 70; a null or non-numeric value gives 50.
                    int rssiThreshold = asInt(rssiReading, 50);
                    int disconnectRssiThreshold = asInt(disconnectRssiReading,
                            60);

                    // The cast requires the stored offer to be an OfferDeliveryResource; any other
                    // OfferPrivate type throws ClassCastException here.
                    OfferDeliveryResource offerResource = (OfferDeliveryResource) loadedOffer;
                    OfferValidationPhasedCallback clientPhasedCallback = new OfferValidationPhasedCallback(
                            podMessageCallback, offerResource, rssiThreshold, disconnectRssiThreshold, consumerDeviceKey);
                    MultiSensorValidationCoordinator validationCoordinator = new MultiSensorValidationCoordinator();
                    response = validationCoordinator
                            .execute(clientPhasedCallback);

                    // If either phase failed, nothing is saved and FAILED_NO_CONNECTION is sent.
                    if (response.isAnnounceSuccessful()
                            && response.isReportSuccessful()) {

                        // The callback's offer, not loadedOffer, holds the state after validation,
                        // and it is the one saved and reported.
                        OfferDeliveryResource offerDeliveryAfterValidate = clientPhasedCallback
                                .getOffer();

                        Offer offerAfterValidate = ResourceUtils
                                .asOffer(offerDeliveryAfterValidate);

                        ValidateOfferMessage message;

                        Log.d(TAG, "Offer after validate status:" + offerDeliveryAfterValidate.getStatus());
                        // Only the first matching condition sets the message; e.g. an offer that
                        // is both in blackout and expired is reported as FAILED_IN_BLACKOUT.
                        if (!response.isReportAccepted()) {
                            message = new ValidateOfferMessage(
                                    ValidateOfferMessage.Type.FAILED,
                                    offerAfterValidate);
                        }
                        else if (clientPhasedCallback.isInBlackout()) {
                            message = new ValidateOfferMessage(
                                    ValidateOfferMessage.Type.FAILED_IN_BLACKOUT,
                                    offerAfterValidate);
                        }
                        else if (clientPhasedCallback.isInvalidSite()) {
                            message = new ValidateOfferMessage(
                                    ValidateOfferMessage.Type.FAILED_INVALID_SITE,
                                    offerAfterValidate);
                        }
                        else if (clientPhasedCallback.isExpired()) {
                            message = new ValidateOfferMessage(
                                    ValidateOfferMessage.Type.FAILED_OFFER_EXPIRED,
                                    offerAfterValidate);
                        }
                        else if (clientPhasedCallback.isNotStartedYet()) {
                            message = new ValidateOfferMessage(
                                    ValidateOfferMessage.Type.FAILED_NOT_STARTED_YET,
                                    offerAfterValidate);
                        }
                        else {
                            message = new ValidateOfferMessage(
                                    ValidateOfferMessage.Type.SUCCESS,
                                    offerAfterValidate);
                        }

                        // The offer is saved for every outcome in this branch, failures included.
                        // Saving happens before the message is sent, so a listener that reads the
                        // database on receipt sees the new state.
                        dbHandler.update(offerDeliveryAfterValidate);

                        sendMessage(message);
                    }
                    else {
                        onConnectionFailure();
                    }
                }
                Log.d(TAG, "Validation done");
            }
        }
        return response;
    }

    /**
     * Called from the pod listener while validation runs; it reports the offer loaded by onCall.
     */
    public void onCloserRangeRequested() {
        sendMessage(new ValidateOfferMessage(
                ValidateOfferMessage.Type.CLOSER_RANGE_REQUESTED,
                ResourceUtils.asOffer(this.loadedOffer)));
    }

    /**
     * Returns defVal for null or non-numeric text and logs the parse failure; e.g. ("55", 50)
     * gives 55 and ("x", 60) gives 60.
     */
    private static int asInt(String s, int defVal) {
        int retVal = defVal;
        if (s != null) {
            try {
                retVal = Integer.parseInt(s);
            }
            catch (NumberFormatException nfe) {
                Log.d(TAG, "Could not parse value:" + s + " as int", nfe);

            }
        }
        return retVal;
    }

    @Override
    protected void onFailure() {
        // Uses loadedOffer, which is still null if the failure happened before the lookup.
        sendMessage(new ValidateOfferMessage(ValidateOfferMessage.Type.FAILED,
                ResourceUtils.asOffer(this.loadedOffer)));
    }
}
