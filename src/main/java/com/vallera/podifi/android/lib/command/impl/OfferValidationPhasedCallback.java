/*
 * Runs one offer's validation against a pod through the phased callback hooks, in the order
 * announce, local validate, report, complete. The pre-hooks fill the outgoing request builders
 * with RSSI thresholds and offer data. The post-hooks append flattened JSON of each exchanged
 * message to one OfferDeliveryValidationResource. onValidate sets the blackout, site, expiry and
 * not-started flags that wasLocalValidationSuccess combines, and onComplete attaches the
 * validation to the offer. The flags and handleSecureRedemption are instance state shared across
 * phases, so onPostAnnounce must run before onValidate for the protocol version to decide whether
 * the local site check counts.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.text.format.DateFormat;
import android.util.Log;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.message.PodMessage;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.lib.pod.comms.ClientPhasedCallback;
import com.vallera.podifi.android.lib.pod.comms.ValidationResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse.ValidationAcceptance;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse.ValidationAcceptanceReason;
import com.vallera.podifi.android.lib.resource.incentifi.BlackoutResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class OfferValidationPhasedCallback implements ClientPhasedCallback {
    private static final String TAG = OfferValidationPhasedCallback.class.getSimpleName();
    /**
     * Prefix under which each announce and report request and response is appended as a sequential
     * attribute, in the order the phases run, building a transaction trail on the validation.
     */
    private static final String POD_TRANSACTION_PREFIX = "pod.tx";
    private static final String GENERIC_TRANSACTION_PREFIX = "tx.";
    /**
     * Resolves to "tx.consumerDeviceKey"; the consumer device key is stored under it on every
     * announce, whether or not the announce succeeded.
     */
    private static final String CONSUMER_DEVICE_KEY = GENERIC_TRANSACTION_PREFIX + "consumerDeviceKey";
    /**
     * Sent only with the report, as its RSSI threshold, while disconnectRssi is sent with both the
     * announce and the report.
     */
    private final int rssi;
    private final int disconnectRssi;
    private final String consumerDeviceKey;
    private OfferDeliveryResource offer;
    private OfferDeliveryValidationResource validation;
    private MessageListener<PodMessage> podMessageCallback;
    /**
     * Written by onValidate and read by wasLocalValidationSuccess and the getters; invalidSite can
     * also be set later by onPostReport.
     */
    private boolean inBlackout = false;
    private boolean invalidSite = false;
    private boolean isExpired = false;
    private boolean isNotStartedYet = false;
    /**
     * Becomes true only when a successful announce reports protocol V2_0; until then the local
     * site check takes part in validation.
     */
    private boolean handleSecureRedemption = false;

    public OfferValidationPhasedCallback(MessageListener<PodMessage> podMessageCallback,
                                         OfferDeliveryResource offer,
                                         int rssi,
                                         int disconnectRssi,
                                         String consumerDeviceKey) {
        this.offer = offer;
        this.rssi = rssi;
        this.disconnectRssi = disconnectRssi;
        // One validation record per callback instance; it gathers attributes across all phases and
        // is handed to the offer in onComplete.
        this.validation = new OfferDeliveryValidationResource();
        this.podMessageCallback = podMessageCallback;
        this.consumerDeviceKey = consumerDeviceKey;
    }

    @Override
    public void onPreAnnounce(PodAnnounceRequest.Builder request) {
        request.setDisconnectRssiThreshold(disconnectRssi);
    }

    @Override
    public void onPostAnnounce(PodAnnounceRequest request, PodAnnounceResponse response, boolean announceSuccessful) {
        // The request is flattened before the success check, so the trail holds the announce
        // request even when the announce failed.
        String reqAttrs = ResourceUtils.flattenToEscapedJsonString(request);
        String siteGroupKeys = response.getSiteGroups();
        StringBuilder siteGroupKeysStr = new StringBuilder();
        // Tab-separated site-group keys are joined with commas; StringTokenizer skips empty
        // tokens, so "a\t\tb" becomes "a,b". A null or blank value leaves the site group key
        // unset.
        if (siteGroupKeys != null && siteGroupKeys.trim().length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(siteGroupKeys, "\t");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (siteGroupKeysStr.length() > 0) {
                    siteGroupKeysStr.append(",");
                }
                siteGroupKeysStr.append(token);
            }
            validation.setSiteGroupKey(siteGroupKeysStr.toString());
        }
        validation.addAttribute(CONSUMER_DEVICE_KEY, consumerDeviceKey);
        validation.addSequentialAttributeValue(POD_TRANSACTION_PREFIX, reqAttrs);
        // Only a successful announce adds the response to the trail and updates
        // handleSecureRedemption; after a failed announce the flag keeps its earlier value, false
        // on a fresh instance.
        if (announceSuccessful) {
            String attrs = ResourceUtils.flattenToEscapedJsonString(response);
            validation.addSequentialAttributeValue(POD_TRANSACTION_PREFIX, attrs);
            PodProtocol.PodProtocolVersion protocolVersion = response.getProtocolVersion();
            // With V2_0 the pod decides site validity itself, so onValidate stops counting a local
            // site mismatch and onPostReport takes the pod's INVALID_SITE reason instead.
            handleSecureRedemption = (protocolVersion == PodProtocol.PodProtocolVersion.V2_0);
        }
    }

    /**
     * Sets every local flag again on each call. Without secure redemption, if podSiteGroups is
     * empty, no site matches and invalidSite becomes true.
     */
    @Override
    public boolean onValidate(List<String> podSiteGroups) {
        inBlackout = isInBlackout(offer);
        List<String> siteGroupKeys = offer.getOffer().getSiteGroupKeys();
        invalidSite = false;
        boolean siteFound = false;
        // Stops at the first pod site group also listed on the offer; for pod groups ["s1","s2"]
        // and offer keys ["s2"], s1 gives false, s2 gives true and the loop breaks.
        for (String podSiteGroupKey : podSiteGroups) {
            siteFound = siteGroupKeys.contains(podSiteGroupKey);
            if (siteFound) {
                break;
            }
        }
        // Under secure redemption this is always false here, whatever the match, because site
        // validity comes from the report.
        invalidSite = !siteFound && !handleSecureRedemption;
        isExpired = validateIsExpired();
        isNotStartedYet = validateIsNotStartedYet();
        // Returns the same combination that onPreReport later sends to the pod as the report's
        // validity.
        return wasLocalValidationSuccess();
    }

    /**
     * Combines the flags from the last onValidate. The secure branch leaves out invalidSite, so
     * setting it in onPostReport never changes this result.
     */
    private boolean wasLocalValidationSuccess() {
        boolean success = true;
        if (handleSecureRedemption) {
            success = !inBlackout && !isExpired && !isNotStartedYet;
        } else {
            success = !inBlackout && !invalidSite && !isExpired && !isNotStartedYet;
        }
        return success;
    }

    @Override
    public void onPreReport(PodValidationReportRequest.Builder request) {
        request.setDisconnectRssiThreshold(disconnectRssi);
        request.setRssiThreshold(rssi);
        // The pod receives the local verdict, but it returns its own acceptance, and onPostReport
        // needs both to mark the offer used.
        request.setValidity(wasLocalValidationSuccess() ? PodValidationReportRequest.Validity.VALID : PodValidationReportRequest.Validity.INVALID);
        request.setOfferCode(offer.getOffer().getCode());
        request.setOfferTransactionId(offer.getTransactionId());
        request.setServerPayload(offer.getServerPayload());
    }

    @Override
    public void onPostReport(PodValidationReportRequest request, PodValidationReportResponse response, boolean reportSuccessful) {
        // The request is flattened through an AttributeFilteredPodProtocolMessage given
        // KEY_SERVERPAYLOAD, and the response later through one given KEY_PODPAYLOAD; the pod
        // payload itself is stored on its own field below.
        AttributeFilteredPodProtocolMessage repRequest = new AttributeFilteredPodProtocolMessage(request, PodValidationReportRequest.KEY_SERVERPAYLOAD);
        String attrs = ResourceUtils.flattenToEscapedJsonString(repRequest);
        validation.addSequentialAttributeValue(POD_TRANSACTION_PREFIX, attrs);
        // With no response, only the report request is added to the trail.
        if (response != null) {
            AttributeFilteredPodProtocolMessage repResponse = new AttributeFilteredPodProtocolMessage(response, PodValidationReportResponse.KEY_PODPAYLOAD);
            attrs = ResourceUtils.flattenToEscapedJsonString(repResponse);
            validation.addSequentialAttributeValue(POD_TRANSACTION_PREFIX, attrs);
        }
        // This branch reads the response without a null check, so it relies on a successful report
        // carrying one.
        if (reportSuccessful) {
            ValidationAcceptance acceptance = response.getAcceptance();
            ValidationAcceptanceReason reason = response.getAcceptanceReason();
            // TEMPFAIL only asks the listener for closer range; the validation gets no status or
            // timestamp, so onComplete falls back to the offer's status.
            if (acceptance == ValidationAcceptance.TEMPFAIL) {
                podMessageCallback.onMessage(new PodMessage(PodMessage.Type.CLOSER_RANGE_REQUESTED));
            } else if (acceptance == ValidationAcceptance.ACCEPTED || acceptance == ValidationAcceptance.REJECTED) {
                boolean wasLocalValidationSuccess = wasLocalValidationSuccess();
                Log.d(TAG, "Was validation success:" + wasLocalValidationSuccess);
                Log.d(TAG, "In blackout:" + inBlackout);
                Log.d(TAG, "Invalid site:" + invalidSite);
                Date validatedOn = new Date();
                validation.setValidatedOn(validatedOn);
                // Status is USED in both branches; only the client status differs. For example, a
                // pod ACCEPTED during a local blackout gives client status AVAILABLE.
                if (wasLocalValidationSuccess && acceptance == ValidationAcceptance.ACCEPTED) {
                    validation.setStatus(OfferStatus.USED);
                    validation.setClientStatus(OfferDeliveryValidationResource.ClientStatus.USED);
                } else {
                    validation.setStatus(OfferStatus.USED);
                    validation.setClientStatus(OfferDeliveryValidationResource.ClientStatus.AVAILABLE);
                }
                validation.setPodMacAddress(response.getPodMac());
                validation.setSynchronizationState(SynchronizationState.LOCAL);
                validation.setPodPayload(response.getPodPayload());
                // The offer is marked LOCAL for synchronization even when it is not updated as
                // used below.
                offer.setSynchronizationState(SynchronizationState.LOCAL);
                // Only when the local checks passed and the pod accepted are the validation's
                // fields, including the whole pod.tx trail and device key, copied onto the offer.
                if (wasLocalValidationSuccess && acceptance == ValidationAcceptance.ACCEPTED) {
                    offer.setValidatedOn(validation.getValidatedOn());
                    offer.setStatus(validation.getStatus());
                    offer.setAttributes(validation.getAttributes());
                    offer.setSiteGroupKey(validation.getSiteGroupKey());
                    offer.setPodKey(validation.getPodMacAddress());
                    offer.setPodPayload(validation.getPodPayload());
                } else {
                    Log.d(TAG, "Not marking offer as used as it was not a successful validation, reason:" + reason);
                }
                // Under secure redemption this is the only place invalidSite becomes true, so
                // isInvalidSite reflects the pod's reason rather than the local match.
                if (handleSecureRedemption && reason == ValidationAcceptanceReason.INVALID_SITE) {
                    Log.d(TAG, "Secure redemption, reported invalid site, marking invalid site as true");
                    invalidSite = true;
                }
            }
        }
    }

    @Override
    public void onComplete(ValidationResponse response) {
        // A failure in either phase sets the pod error code, even when the report was processed.
        if (!response.isAnnounceSuccessful() || !response.isReportSuccessful()) {
            validation.setErrorCode(OfferDeliveryValidationResource.ERROR_CODE_POD_ERROR);
        }
        // The status is still null when no ACCEPTED or REJECTED report was handled, for example
        // after TEMPFAIL or a failed announce, so the offer's current status is used.
        if (validation.getStatus() == null) {
            validation.setStatus(offer.getStatus());
        }
        offer.setSynchronizationState(SynchronizationState.LOCAL);
        // Every attempt adds its validation to the offer, whether it succeeded or not.
        offer.addValidation(validation);
    }

    public OfferDeliveryValidationResource getValidation() {
        return validation;
    }

    /**
     * The blackout map is keyed by the full weekday name in the device locale and time zone. The
     * start and end times, however, are placed on today's date in the offer's time zone (UTC when
     * it has none). Times are "HH:mm"; a malformed value throws. Both bounds are exclusive. For
     * example, 12:00–14:00 is true at 13:00 but false at exactly 12:00:00. An end time earlier
     * than the start never matches.
     */
    private boolean isInBlackout(OfferPrivate offer) {
        Date currDate = new Date();
        Log.d(TAG, "current time: " + currDate);
        // The weekday name comes from the device's default locale and time zone, which can differ
        // from offerZone around midnight.
        String dow = (String) DateFormat.format("EEEE", currDate);
        Map<String, BlackoutResource> blackouts = offer.getOffer().getBlackouts();
        if (blackouts == null) {
            return false;
        }
        BlackoutResource blackout = blackouts.get(dow);
        if (blackout == null) {
            return false;
        }
        String startTime = blackout.getStartTime();
        Log.d(TAG, "blackout time start: " + startTime);
        String[] hourMin = startTime.split(":");
        int startHour = Integer.valueOf(hourMin[0]);
        int startMin = Integer.valueOf(hourMin[1]);
        String offerZone = offer.getOffer().getTimeZone() != null ? offer.getOffer().getTimeZone() : "UTC";
        GregorianCalendar cStart = new GregorianCalendar(TimeZone.getTimeZone(offerZone));
        cStart.setTime(currDate);
        cStart.set(Calendar.HOUR_OF_DAY, startHour);
        cStart.set(Calendar.MINUTE, startMin);
        // MILLISECOND keeps the current value in both bounds, so during the boundary second the
        // start and now carry the same milliseconds and the strict after() comparison stays false.
        cStart.set(Calendar.SECOND, 0);
        Log.d(TAG, "calculated blackout start: " + cStart.getTime());
        String endTime = blackout.getEndTime();
        Log.d(TAG, "blackout time end : " + endTime);
        hourMin = endTime.split(":");
        int endHour = Integer.valueOf(hourMin[0]);
        int endMin = Integer.valueOf(hourMin[1]);
        GregorianCalendar cEnd = new GregorianCalendar(TimeZone.getTimeZone(offerZone));
        cEnd.setTimeInMillis(currDate.getTime());
        cEnd.set(Calendar.HOUR_OF_DAY, endHour);
        cEnd.set(Calendar.MINUTE, endMin);
        cEnd.set(Calendar.SECOND, 0);
        Log.d(TAG, "calculated blackout end: " + cEnd.getTime());
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(offerZone));
        calendar.setTime(currDate);
        // Calendar.after and before compare absolute instants, so all three calendars use the same
        // zone only to place the bounds on the right date.
        return calendar.after(cStart) && calendar.before(cEnd);
    }

    /**
     * An offer with no end date never expires; one whose end equals the current millisecond is not
     * yet expired.
     */
    private boolean validateIsExpired() {
        boolean isExpired = false;
        Date endDate = offer.getOffer().getEnd();
        Date currentDate = new Date();
        if (endDate != null && endDate.before(currentDate)) {
            isExpired = true;
        }
        return isExpired;
    }

    /**
     * A null start date counts as started; the start is strictly after now only while the offer is
     * still in the future.
     */
    private boolean validateIsNotStartedYet() {
        boolean isNotYetStarted = false;
        Date startDate = offer.getOffer().getStart();
        Date currentDate = new Date();
        if (startDate != null && startDate.after(currentDate)) {
            isNotYetStarted = true;
        }
        return isNotYetStarted;
    }

    public OfferDeliveryResource getOffer() {
        return offer;
    }

    public boolean isInBlackout() {
        return inBlackout;
    }

    /**
     * Reports the last onValidate result or, under secure redemption, the pod's INVALID_SITE
     * reason from onPostReport.
     */
    public boolean isInvalidSite() {
        return invalidSite;
    }

    public boolean isNotStartedYet() {
        return isNotStartedYet;
    }

    public boolean isExpired() {
        return isExpired;
    }
}
