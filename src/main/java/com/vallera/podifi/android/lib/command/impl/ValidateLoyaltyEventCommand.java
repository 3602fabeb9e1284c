/*
 * Validates a loyalty event at a pod. It gathers the stored balance for the scheme, the device's
 * RSSI thresholds and the time of the last loyalty event, and hands them to a phased callback that
 * a MultiSensorValidationCoordinator drives. If the callback produced a loyalty event, the updated
 * balance and the event are saved. The coordinator's response and the callback's flags then select
 * one result message, checked in the order report rejected, site, frequency, collection, success.
 * Closer-range requests from the pod are forwarded as messages while validation runs.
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
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.ValidateLoyaltyEventMessage;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Represents the implementation for validating the loyalty offer
 */
public class ValidateLoyaltyEventCommand extends
        BaseValidationCommand<ValidateLoyaltyEventMessage, Boolean> {
    private static final String TAG = ValidateLoyaltyEventCommand.class
            .getSimpleName();
    private final DatabaseHandler databaseHandler;
    private final LoyaltyScheme loyaltyScheme;

    Executor proximityExecutor = Executors.newFixedThreadPool(2);
    CountDownLatch latch = null;

    /**
     * This listener is passed to the phased callback. It turns a pod's CLOSER_RANGE_REQUESTED into
     * a message for the scheme being validated and ignores every other pod message type.
     */
    final MessageListener<PodMessage> podMessageCallback = new MessageListener<PodMessage>() {
        @Override
        public void onMessage(final PodMessage message) {
            if (message.getType() == PodMessage.Type.CLOSER_RANGE_REQUESTED) {
                sendMessage(new ValidateLoyaltyEventMessage(
                        ValidateLoyaltyEventMessage.Type.CLOSER_RANGE_REQUESTED,
                        loyaltyScheme));
            }
        };
    };

    /**
     * Constructor
     *
     * @param loyaltyScheme
     *            The loyalty offer to validate for
     * @param podService
     *            The utility for POD communication
     */
    public ValidateLoyaltyEventCommand(Context ctx,
            final DatabaseHandler dbHandler, final PodClientUtils podService,
            final LoyaltyScheme loyaltyScheme) {
        super(ctx, dbHandler, podService);
        this.databaseHandler = dbHandler;

        this.loyaltyScheme = loyaltyScheme;
    }

    @Override
    Boolean onCall() throws Exception {
        Boolean success = false;

        // Read before validation; if an event is produced, it is replaced by the callback's
        // balance before saving.
        LoyaltySchemeBalanceResource balance = databaseHandler
                .getLoyaltySchemeBalance(loyaltyScheme.getLoyaltySchemeKey());
        String rssiReading = null;
        String disconnectRssiReading = null;
        // A missing consumer or device makes this throw; the error is logged, the readings stay
        // null and the defaults below apply.
        try {
            ConsumerResource cr = databaseHandler.getConsumer();
            rssiReading = cr.getDevice().getRssi();
            disconnectRssiReading = cr.getDevice().getDisassociationThreshold();
        }
        catch (Exception exp) {
            Log.w(TAG, "Validation error reading rssi thresholds", exp);
        }
        // The defaults are 50 for the RSSI threshold and 60 for the disconnect threshold whenever
        // the stored text is missing or not a number; e.g. "45" gives 45 and "abc" gives 50.
        int rssiThreshold = asInt(rssiReading, 50);
        int disconnectRssiThreshold = asInt(disconnectRssiReading, 60);

        long lastTimestamp = dbHandler
                .getLastLoyaltyEventTimestamp(this.loyaltyScheme);
        LoyaltyEventValidationPhasedCallback phasedCallback = new LoyaltyEventValidationPhasedCallback(
                podMessageCallback, balance, rssiThreshold,
                disconnectRssiThreshold, lastTimestamp);
        // Only the response's announce, report and accept flags are read below; the callback's own
        // flags carry the detailed outcome.
        MultiSensorValidationCoordinator validationCoordinator = new MultiSensorValidationCoordinator();

        ValidationResponse response = validationCoordinator
                .execute(phasedCallback);

        // Saving depends only on an event having been produced, not on the response flags, so it
        // happens even when a failure message is sent afterwards.
        if (phasedCallback.getLoyaltyEvent() != null) {
            balance = phasedCallback.getBalance();
            // The count feeds only the log line; e.g. three collections of which two are collected
            // log 2.
            int collectedStamps = 0;
            for (LoyaltySchemeBalanceStampCollection collection : ResourceUtils
                    .emptyOrList(balance.getStampCollection())) {
                if (collection.isCollected()) {
                    collectedStamps++;
                }
            }
            Log.d(TAG, "Now updating balance it has number of collected stamps:"+collectedStamps);
            databaseHandler.update(balance);
            Log.d(TAG, "Saving loyalty event:"+phasedCallback.getLoyaltyEvent()+" new balance points:"+balance.getPointsTotal());
            databaseHandler.update(phasedCallback.getLoyaltyEvent());
        }

        // Both pod phases must succeed before any result check applies; otherwise the outcome is
        // reported as a lost connection.
        if (response.isAnnounceSuccessful() && response.isReportSuccessful()) {
            // The checks run in a fixed order and only the first failing one is reported; e.g. a
            // rejected report wins over an invalid site.
            if (!response.isReportAccepted()) {
                sendMessage(new ValidateLoyaltyEventMessage(
                        ValidateLoyaltyEventMessage.Type.FAILED, loyaltyScheme));
            }
            else if (!phasedCallback.wasSiteValidationSuccess()) {
                sendMessage(new ValidateLoyaltyEventMessage(
                        ValidateLoyaltyEventMessage.Type.FAILED_INVALID_SITE,
                        loyaltyScheme));
            }
            else if (!phasedCallback.wasFrequencyValidationSuccess()) {
                sendMessage(new ValidateLoyaltyEventMessage(
                        ValidateLoyaltyEventMessage.Type.FAILED_FREQUENCY_EXCEEDED,
                        loyaltyScheme));
            }
            else if (!phasedCallback.wasCollectionValidationSuccess()) {
                // The collection failure is refined by the callback's flags; if none of them is
                // set, an error is logged and a generic FAILED is sent.
                if (phasedCallback.isCollectionValidationFailedAlreadyCollected()) {
                    sendMessage(new ValidateLoyaltyEventMessage(
                            ValidateLoyaltyEventMessage.Type.FAILED_ALREADY_COLLECTED,
                            loyaltyScheme));
                }
                else if (phasedCallback.isCollectionValidationFailedInvalidOrder()) {
                    sendMessage(new ValidateLoyaltyEventMessage(
                            ValidateLoyaltyEventMessage.Type.FAILED_INVALID_ORDER,
                            loyaltyScheme));
                }
                else if (phasedCallback.isCollectionValidationFailedInvalidSite()) {
                    sendMessage(new ValidateLoyaltyEventMessage(
                            ValidateLoyaltyEventMessage.Type.FAILED_INVALID_SITE,
                            loyaltyScheme));
                }
                else {
                    Log.e(TAG, "Unknown collection failure type!");
                    sendMessage(new ValidateLoyaltyEventMessage(
                            ValidateLoyaltyEventMessage.Type.FAILED,
                            loyaltyScheme));
                }
            }
            else if (phasedCallback.getLoyaltyEvent() != null) {
                // Success requires every check to pass and an event to exist. The message carries
                // a scheme built from the updated balance, not the scheme passed in.
                success = true;
                sendMessage(new ValidateLoyaltyEventMessage(
                        ValidateLoyaltyEventMessage.Type.SUCCESS,
                        ResourceUtils.asScheme(balance)));
            }
            else {
                // Reached when every check passed but no event was produced; success stays false.
                Log.w(TAG, "Unhandled error when validating loyalty");
                sendMessage(new ValidateLoyaltyEventMessage(
                        ValidateLoyaltyEventMessage.Type.FAILED, loyaltyScheme));
            }
        }
        else {
            // Sends FAILED_NO_CONNECTION while success stays false.
            onConnectionFailure();
        }
        Log.d(TAG, "Validation done");
        return success;
    }

    /**
     * Parses s as a decimal int and returns defVal for null or unparsable text; e.g. (null, 50)
     * gives 50 and ("-70", 50) gives -70.
     */
    private static int asInt(String s, int defVal) {
        int retVal = defVal;
        if (s != null) {
            try {
                retVal = Integer.parseInt(s);
            }
            catch (NumberFormatException nfe) {
                // not a number, keep the default
            }
        }
        return retVal;
    }

    @Override
    protected void onConnectionFailure() {
        sendMessage(new ValidateLoyaltyEventMessage(
                ValidateLoyaltyEventMessage.Type.FAILED_NO_CONNECTION,
                loyaltyScheme));
    }

    @Override
    protected void onFailure() {
        sendMessage(new ValidateLoyaltyEventMessage(
                ValidateLoyaltyEventMessage.Type.FAILED, loyaltyScheme));
    }
}
