/*
 * Holds a parsed REPORT-REDEMPTION-ACK reply: whether the pod accepted the redemption and why, the
 * voucher number, pod and client details, the sensed RSSI and a pod payload.
 * PodProtocol.deserialize fills the Builder through addAttribute and calls build(). Getters read
 * the string map, and two of them turn text into enums. Every attribute getter returns null when
 * its key was not sent.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

import android.util.Log;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol.PodProtocolVersion;

import java.util.LinkedHashMap;
import java.util.Map;

public class PodValidationReportResponse
        implements PodProtocolMessage {

    public static final String VERB = "REPORT-REDEMPTION-ACK";

    /**
     * Read by getOfferTransactionId but sent under the wire key voucherNumber.
     */
    private static final String KEY_OFFERTRANSACTIONID = "voucherNumber";

    private static final String KEY_ACCEPTANCE = "acceptance";

    private static final String KEY_PODMAC = "PMAC";

    private static final String KEY_CLIENTMAC = "CMAC";

    private static final String KEY_SWVERSION = "swVersion";

    private static final String KEY_SERIALNUMBER = "serialNumber";

    private static final String KEY_SENSEDRSSI = "sensedRssi";

    public static final String KEY_PODPAYLOAD = "podPayload";

    private static final String KEY_REASON = "reason";

    private static final String KEY_PODUPTIME = "podUpTime";

    private static final String KEY_PROXMAC = "proxMac";

    private static final String TAG = PodValidationReportResponse.class.getSimpleName();

    /**
     * Matched against the acceptance value by exact constant name, so "ACCEPTED" parses and
     * "accepted" does not.
     */
    public enum ValidationAcceptance {
        ACCEPTED, REJECTED, TEMPFAIL
    }

    /**
     * Also matched case-sensitively; UNKNOWN is what getAcceptanceReason returns for a reason text
     * that matches no constant.
     */
    public enum ValidationAcceptanceReason {
        PASS,
        ACCEPTED,
        RSSI_LOW,
        AMBIGUOUS_POD,
        NO_RSSI,
        REACTION_FAILED,
        INVALID_SITE,
        HANDSET_PASSED_INVALID,
        VALIDATION_FAILURE, 
        UNKNOWN
    }

    private final Map<String, String> attributes;

    private final PodProtocolVersion podProtocolVersion;

    /**
     * Takes over the builder's map instead of copying it, so calls on the same Builder after
     * build() change this message too.
     */
    public PodValidationReportResponse(final Builder builder) {
        this.attributes = builder.map;
        this.podProtocolVersion = builder.protocolVersion;
    }

    @Override
    public String getVerb() {
        return VERB;
    }

    /**
     * Returns null both when the key is absent and when the value is no constant name; the parse
     * error is only logged. A key present with a null value reaches valueOf(null), which throws,
     * and ends the same way.
     */
    public ValidationAcceptance getAcceptance() {
        ValidationAcceptance result = null;
        try {
            if ( this.attributes.containsKey(KEY_ACCEPTANCE) ) {
                result = ValidationAcceptance.valueOf(this.attributes.get(KEY_ACCEPTANCE));
            }
        } catch (final Exception exp) {
            Log.e(TAG, "Was not able to deserialize acceptance:" + this.attributes.get(KEY_ACCEPTANCE), exp);
        }
        return result;
    }

    public String getOfferTransactionId() {
        return this.attributes.get(KEY_OFFERTRANSACTIONID);
    }

    public String getPodMac() {
        return this.attributes.get(KEY_PODMAC);
    }

    public String getClientMac() {
        return this.attributes.get(KEY_CLIENTMAC);
    }

    public String getSwVersion() {
        return this.attributes.get(KEY_SWVERSION);
    }

    public String getSerialNumber() {
        return this.attributes.get(KEY_SERIALNUMBER);
    }

    public String getSensedRssi() {
        return this.attributes.get(KEY_SENSEDRSSI);
    }

    public String getPodPayload() {
        return this.attributes.get(KEY_PODPAYLOAD);
    }

    /**
     * An absent key gives null, but a value that fails to parse gives UNKNOWN after logging, so
     * callers can tell "not sent" from "not understood": "RSSI_LOW" gives RSSI_LOW, "rssi_low"
     * gives UNKNOWN.
     */
    public ValidationAcceptanceReason getAcceptanceReason() {
        ValidationAcceptanceReason result = null;
        try {
            if ( this.attributes.containsKey(KEY_REASON) ) {
                result = ValidationAcceptanceReason.valueOf(this.attributes.get(KEY_REASON));
            }
        } catch (final Exception exp) {
            Log.e(TAG, "Was not able to deserialize reason:" + this.attributes.get(KEY_REASON), exp);
            result = ValidationAcceptanceReason.UNKNOWN;
        }
        return result;
    }

    public String getPodUpTime() {
        return this.attributes.get(KEY_PODUPTIME);
    }

    public String getProxMac() {
        return this.attributes.get(KEY_PROXMAC);
    }

    @Override
    public PodProtocolVersion getProtocolVersion() {
        return this.podProtocolVersion;
    }

    public static class Builder
            implements AttributeBuilder<PodValidationReportResponse> {

        /**
         * Insertion-ordered; package-private so the constructor can take it over.
         */
        Map<String, String> map = new LinkedHashMap<String, String>();

        private final PodProtocolVersion protocolVersion;

        public Builder(final PodProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        /**
         * Setters store strings unchecked; a bad acceptance or reason shows only when its getter
         * parses it.
         */
        public Builder setAcceptance(final String acceptance) {
            this.map.put(KEY_ACCEPTANCE, acceptance);
            return this;
        }

        public Builder setClientMac(final String clientMac) {
            this.map.put(KEY_CLIENTMAC, clientMac);
            return this;
        }

        public Builder setOfferTransactionId(final String offerTransactionId) {
            this.map.put(KEY_OFFERTRANSACTIONID, offerTransactionId);
            return this;
        }

        public Builder setPodMac(final String podMac) {
            this.map.put(KEY_PODMAC, podMac);
            return this;
        }

        public Builder setSwVersion(final String swVersion) {
            this.map.put(KEY_SWVERSION, swVersion);
            return this;
        }

        public Builder setSerialNumber(final String serialNumber) {
            this.map.put(KEY_SERIALNUMBER, serialNumber);
            return this;
        }

        public Builder setSensedRssi(final String sensedRssi) {
            this.map.put(KEY_SENSEDRSSI, sensedRssi);
            return this;
        }

        /**
         * Writes the podPayload key that getPodPayload reads.
         */
        public Builder setPodReply(final String podReply) {
            this.map.put(KEY_PODPAYLOAD, podReply);
            return this;
        }

        public Builder setAcceptanceReason(final String reason) {
            this.map.put(KEY_REASON, reason);
            return this;
        }

        public Builder setPodUpTime(final String podUpTime) {
            this.map.put(KEY_PODUPTIME, podUpTime);
            return this;
        }

        public Builder setProxMac(final String proxMac) {
            this.map.put(KEY_PROXMAC, proxMac);
            return this;
        }

        /**
         * Called by the parser for each received line; unknown keys are kept and show up in
         * getAttributes(), and a repeated key keeps the last value.
         */
        @Override
        public Builder addAttribute(final String key, final String value) {
            this.map.put(key, value);
            return this;
        }

        @Override
        public PodValidationReportResponse build() {
            return new PodValidationReportResponse(this);
        }
    }

    @Override
    public String toString() {
        // Prints only three fields; a missing one prints as "null".
        return "PodValidationReportResponse [offerTransactionId: " + this.getOfferTransactionId() + ", podMac: " + this.getPodMac() + ", clientMac: "
                + this.getClientMac() + "]";
    }

    @Override
    public Map<String, String> getAttributes() {
        // Returns the live map, not a copy.
        return this.attributes;
    }

}
