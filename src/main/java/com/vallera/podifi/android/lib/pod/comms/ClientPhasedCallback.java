package com.vallera.podifi.android.lib.pod.comms;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse;

import java.util.List;

/**
 * Hooks around the exchange with a pod: an announce message, then a validation report. Pre
 * callbacks receive the builder so fields can be set before the message is built. Post callbacks
 * receive the sent request, the response and whether that step succeeded.
 */
public interface ClientPhasedCallback {

    /**
     * Invoked before sending initial announce to pod
     */
    public void onPreAnnounce(PodAnnounceRequest.Builder podAnnounceBuilder);

    /**
     * Callback invoked after sending the first (announce) message to the pod
     *
     * @param request The announce request sent to the pod
     * @param response The announce response received from the pod
     */
    public void onPostAnnounce(PodAnnounceRequest request,
                               PodAnnounceResponse response,
                               boolean announceSuccessful);

    /**
     * Callback invoked before sending validation report to pod
     */
    public void onPreReport(PodValidationReportRequest.Builder reportBuilder);

    /**
     * Callback invoked after sending the second (report) message to the pod
     */
    public void onPostReport(PodValidationReportRequest report,
                             PodValidationReportResponse response,
                             boolean reportSuccessful);

    /**
     * Callback invoked to validate against the site group keys of the pod
     */
    public boolean onValidate(List<String> podSiteGroups);

    /**
     * Complete
     *
     * @param response The response to the client
     */
    public void onComplete(ValidationResponse response);
}
