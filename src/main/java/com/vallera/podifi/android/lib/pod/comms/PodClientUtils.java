/*
 * Runs one offer validation against the pod and reports the outcome as a ValidationResponse.
 * handleValidation picks a single client, preferring BT LE when it is connected and using Wi-Fi
 * otherwise, and uses it for both exchanges. First it sends an announce. It then passes the
 * announced site groups to the callback's onValidate. Finally it sends a validation report,
 * retrying while the pod answers TEMPFAIL. The callback hears before and after each exchange and,
 * unless something throws, once at completion. The protocol version in the announce reply decides
 * how the report's answer is read as accepted.
 */
package com.vallera.podifi.android.lib.pod.comms;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.common.util.DateUtils;
import com.vallera.podifi.android.lib.common.util.DeviceUtils;
import com.vallera.podifi.android.lib.common.util.WifiUtils;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolMessage;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This class handles offer validation with the pod, using the BT LE
 * client when it is connected and the Wi-Fi client otherwise.
 *
 */
public class PodClientUtils implements ValidationHandler {

    private static final String TAG = PodClientUtils.class.getSimpleName();
    /**
     * Pause between TEMPFAIL retries; ten TEMPFAIL replies in a row add up to about 2.5 seconds of
     * sleeping.
     */
    private static final int POD_TEMPFAIL_SLEEP_MS = 250;
    /**
     * Caps the report loop at this many exchanges, because the loop only runs while the counter is
     * below it.
     */
    private static final int POD_ALLOWED_TEMPFAILS = 10;

    private final PodClient wifiPodClient;
    /**
     * May be null; getPodClientForUse then falls back to the Wi-Fi client.
     */
    private final PodClient btLePodClient;
    private final Context ctx;
    private final String deviceId;

    /**
     * Uses specified podClient instance to discover the pod
     * and handle offer validation with the pod
     *
     * @param wifiPodClient  {@link PodClient} reference for Wi-Fi connection.
     * @param btLePodClient  {@link PodClient} reference for BT LE connection.
     */
    public PodClientUtils(final Context context, final PodClient wifiPodClient, final PodClient btLePodClient) {
        this.wifiPodClient = wifiPodClient;
        this.btLePodClient = btLePodClient;
        this.ctx = context;
        // Read once here and sent unchanged in every validation report this instance makes.
        this.deviceId = DeviceUtils.getDeviceId(ctx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidationResponse handleValidation(final ClientPhasedCallback clientPhasedCallback) {

        // Chosen once per validation, so the announce and the report always go over the same
        // client.
        PodClient podClient = getPodClientForUse();
        // All flags start false, so any early exit or exception leaves the stages it didn't reach
        // reported as failed.
        final ValidationResponse validationResponse = new ValidationResponse();

        try {

            // Null covers every announce failure, because executeAnnounce catches its own
            // exceptions.
            final PodAnnounceResponse announceReply = executeAnnounce(podClient, clientPhasedCallback);

            if (announceReply == null) {

                Log.d(TAG, "Pod announce not successful");
                validationResponse.setAnnounceSuccessful(false);
            } else {

                // Only a V2_0 announce switches to reason-based acceptance; V1_0 or any other
                // version falls back to the plain acceptance flag.
                final boolean validateSecureRedemption = PodProtocol.PodProtocolVersion.V2_0 == announceReply
                        .getProtocolVersion();

                // Set announce successful.
                validationResponse.setAnnounceSuccessful(true);

                // Notify client of site groups and validation request.
                final List<String> siteGroups = getPodSiteGroupKeys(announceReply.getSiteGroups());
                // The report is sent whatever this returns; the result is only logged.
                final boolean validationSuccessful = clientPhasedCallback
                        .onValidate(siteGroups);
                Log.d(TAG, "Validation successful?" + validationSuccessful);

                // Validation report.
                final PodValidationReportResponse reportResponse = executeValidationReport(podClient, announceReply, clientPhasedCallback);

                Log.d(TAG, "Validation report response:" + reportResponse);

                // Null means the exchange threw, or the retry loop ended without an ACCEPTED or
                // REJECTED reply.
                if (reportResponse == null) {

                    validationResponse.setReportSuccessful(false);

                } else {

                    // Set report successful.
                    validationResponse.setReportSuccessful(true);

                    // Set accepted.
                    final boolean accepted;
                    if (validateSecureRedemption) {

                        final PodValidationReportResponse.ValidationAcceptanceReason acceptanceReason = reportResponse
                                .getAcceptanceReason();

                        // A null reason makes this switch throw, which skips onComplete and
                        // returns the response with reportAccepted still false.
                        switch (acceptanceReason) {
                            // These four reasons count as accepted, so INVALID_SITE still sets
                            // reportAccepted true; every other reason gives false.
                            case ACCEPTED:
                            case INVALID_SITE:
                            case HANDSET_PASSED_INVALID:
                            case PASS:
                                accepted = true;
                                break;
                            default:
                                accepted = false;
                                break;
                        }
                    } else {
                        // Pre-V2.0 protocol: only the acceptance flag is checked
                        accepted = PodValidationReportResponse.ValidationAcceptance.ACCEPTED.equals(reportResponse.getAcceptance());
                    }

                    validationResponse.setReportAccepted(accepted);
                }
            }

            // Reached only when nothing above threw.
            clientPhasedCallback.onComplete(validationResponse);

        } catch (Exception exp) {
            // The exception is only logged, and the caller gets the flags set up to the failing
            // step.
            Log.d(TAG, "Exception in validation!", exp);
        }

        return validationResponse;
    }

    /**
     * Splits a tab-separated identifier into keys. For example, "a\tb" gives [a, b] and "a\t\tb"
     * gives [a, , b], while a null identifier gives an immutable empty list.
     */
    private List<String> getPodSiteGroupKeys(final String podSiteGroupsIdentifier) {

        final List<String> result;

        if (podSiteGroupsIdentifier == null) {
            result = Collections.emptyList();
        } else {
            final String[] tokens = podSiteGroupsIdentifier.split("\t");
            // The result is a fixed-size list, so callers can't add or remove entries.
            result = Arrays.asList(tokens);
        }

        return result;
    }

    /**
     * Always sends a V1_0 announce request. It returns null on any exception, including a reply of
     * another message type failing the cast.
     */
    private PodAnnounceResponse executeAnnounce(final PodClient podClient, final ClientPhasedCallback phasedCallback) {

        Log.d(TAG, "Executing announce");

        long tetherStartTimeMs = System.currentTimeMillis();
        PodProtocolMessage replyMessage = null;
        PodAnnounceResponse reply = null;
        PodAnnounceRequest announceRequest = null;

        try {

            final PodAnnounceRequest.Builder requestBuilder = new PodAnnounceRequest.Builder(PodProtocol.PodProtocolVersion.V1_0);

            final String bssid = WifiUtils.getCurrentApBssid(ctx);
            requestBuilder.setApBssid(bssid);

            // Allow the callback to update the message
            phasedCallback.onPreAnnounce(requestBuilder);

            // Built only after onPreAnnounce, so whatever the callback sets on the builder goes
            // into the request.
            announceRequest = requestBuilder.build();

            replyMessage = podClient.exchange(announceRequest);
            // A reply of another type throws ClassCastException here; it is caught below and reply
            // stays null.
            reply = (PodAnnounceResponse) replyMessage;

        } catch (Exception exp) {
            Log.e(TAG, "LOOK AT ME. Pod exception:", exp);

        }

        // Notify the callback of the exchange result
        phasedCallback.onPostAnnounce(announceRequest, reply, reply != null);

        // The logged time also includes both callback calls.
        Log.d(TAG, "Announce done in:" + (System.currentTimeMillis() - tetherStartTimeMs));

        return reply;
    }

    /**
     * Sends the validation report to the pod, retrying while the pod answers TEMPFAIL.
     *
     * @param announceReply        the pod's announce response
     * @param clientPhasedCallback callback informed before and after each report exchange
     * @return the report response, or {@code null} on failure
     */
    private PodValidationReportResponse executeValidationReport(final PodClient podClient, final PodAnnounceResponse announceReply,
                                                                final ClientPhasedCallback clientPhasedCallback) {

        // Kept outside the loop so the catch can pass the last request built to onPostReport.
        PodValidationReportRequest validationRequest = null;
        PodValidationReportResponse reply = null;
        PodProtocolMessage replyMessage;

        // Prepare builder
        final PodValidationReportRequest.Builder requestBuilder = new PodValidationReportRequest.Builder(announceReply.getProtocolVersion());

        String bssid = WifiUtils.getCurrentApBssid(ctx);
        requestBuilder.setApBssid(bssid);

        // The handset time is formatted in GMT.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        String dateStr = DateUtils.getDateAsString(new Date(), tz);
        requestBuilder.setHandsetTime(dateStr);
        requestBuilder.setDeviceId(deviceId);

        Log.d(TAG, "Handling validation");

        boolean done = false;
        int tempFailCounter = 0;

        // Ends on ACCEPTED or REJECTED, or after ten passes. For example, ten TEMPFAIL replies
        // push the counter to 10 with done still false, so null is returned.
        while (!done && tempFailCounter < POD_ALLOWED_TEMPFAILS) {

            try {
                // Allow the callback to update the message
                clientPhasedCallback.onPreReport(requestBuilder);

                validationRequest = requestBuilder.build();
                // With the Wi-Fi client, the socket is left open after a TEMPFAIL reply so the
                // next attempt can reuse it.
                replyMessage = podClient.exchange(validationRequest);
                reply = (PodValidationReportResponse) replyMessage;

                // A null acceptance makes the switch throw after onPostReport has already been
                // called with true. The catch then reports the same request again, this time as
                // failed.
                final PodValidationReportResponse.ValidationAcceptance acceptance = reply.getAcceptance();
                Log.d(TAG, "Reply acceptance:" + acceptance);

                // Let the response be recorded
                clientPhasedCallback.onPostReport(validationRequest, reply, true);

                switch (acceptance) {
                    case TEMPFAIL:

                        if (tempFailCounter > POD_ALLOWED_TEMPFAILS) {
                            podClient.close();
                            done = true;
                        }

                        try {
                            // Waits before the next attempt so the pod has time to get ready.
                            Thread.sleep(POD_TEMPFAIL_SLEEP_MS);
                        } catch (Exception exp) {
                            // Do nothing
                        }

                        break;

                    case REJECTED: // Fall through intended
                    // REJECTED also ends the loop with the reply kept; the caller decides
                    // acceptance from its contents.
                    case ACCEPTED:
                        done = true;
                        break;

                    // Any other value loops again at once, without sleeping, and still counts
                    // toward the cap.
                    default:
                        break;
                }

                // Counts every completed pass, whatever the reply was.
                tempFailCounter++;

            } catch (Exception exp) {
                Log.e(TAG, "Exception when validating offer", exp);
                // Nulled so both the callback and the caller see this attempt as failed.
                reply = null;
                // Let the callback be told of the error
                clientPhasedCallback.onPostReport(validationRequest, reply, false);
                // Exceptions end the loop at once; only TEMPFAIL replies are retried.
                break;
            }
        }

        // A loop that ran out of passes returns null, even though the last TEMPFAIL reply was
        // received.
        if (!done) {
            reply = null;
        }

        return reply;
    }

    private PodClient getPodClientForUse() {
        final PodClient result;

        // BT LE is used only when it is both present and connected.
        if (btLePodClient != null && btLePodClient.isPodConnected()) {
            result = btLePodClient;
        } else {
            result = wifiPodClient;
        }

        return result;
    }
}
