/*
 * Holds the outcome of one validation as three flags, all false until handleValidation sets them.
 * The report is accepted only if the announce and the report both went through. A caller should
 * read isReportAccepted together with the two success flags.
 */
package com.vallera.podifi.android.lib.pod.comms;

public class ValidationResponse {
    /**
     * Set true only once the announce reply has arrived.
     */
    private boolean announceSuccessful;
    private boolean reportSuccessful;
    /**
     * Set only once a report reply has been received.
     */
    private boolean reportAccepted;

    /**
     * Initializes {@link ValidationResponse} object.
     */
    public ValidationResponse() {
        this.announceSuccessful = false;
        this.reportSuccessful = false;
        this.reportAccepted = false;
    }
    public boolean isAnnounceSuccessful() {
        return announceSuccessful;
    }

    public void setAnnounceSuccessful(boolean announceSuccessful) {
        this.announceSuccessful = announceSuccessful;
    }

    public boolean isReportSuccessful() {
        return reportSuccessful;
    }

    public void setReportSuccessful(boolean reportSuccessful) {
        this.reportSuccessful = reportSuccessful;
    }

    public boolean isReportAccepted() {
        return reportAccepted;
    }

    public void setReportAccepted(boolean reportAccepted) {
        this.reportAccepted = reportAccepted;
    }
}
