/*
 * Holds the attributes of a REPORT-REDEMPTION message in insertion order, with the protocol
 * version for its header line. Builder setters put values under fixed wire keys and build() copies
 * the map into the message. The message is read back only through the PodProtocolMessage methods,
 * which PodProtocol.serialize uses to write it.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol.PodProtocolVersion;

import java.util.LinkedHashMap;
import java.util.Map;

public class PodValidationReportRequest
        implements PodProtocolMessage {

    public static final String VERB = "REPORT-REDEMPTION";

    private static final String KEY_TRANSACTIONID = "transactionId";

    private static final String KEY_DEVICEID = "CUID";

    private static final String KEY_OFFERCODE = "offerCode";

    /**
     * The value set through setOfferTransactionId goes on the wire under the key voucherNumber.
     */
    private static final String KEY_OFFERTRANSACTIONID = "voucherNumber";

    private static final String KEY_RSSITHRESHOLD = "rssiThreshold";

    private static final String KEY_DISCONNECTRSSITHRESHOLD = "disconnectRssiThreshold";

    private static final String KEY_HANDSETTIME = "handsetTime";

    private static final String KEY_APBSSID = "AP-BSSID";

    private static final String KEY_VALIDITY = "validity";

    public static final String KEY_SERVERPAYLOAD = "serverPayload";

    /**
     * Copied from the builder at build time; getAttributes returns this map itself, so changes
     * made through it reach the message.
     */
    private Map<String, String> attributes;

    private PodProtocolVersion protocolVersion;

    //@formatter:off
    public enum Validity {
        /**
         * setValidity sends the constant name, "VALID" or "INVALID", as the value.
         */
        VALID,
        INVALID
    }
    //@formatter:on

    private PodValidationReportRequest(final Builder builder) {
        this.attributes = new LinkedHashMap<String, String>(builder.map);
        this.protocolVersion = builder.protocolVersion;
    }

    @Override
    public String getVerb() {
        return VERB;
    }

    @Override
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    @Override
    public PodProtocolVersion getProtocolVersion() {
        return this.protocolVersion;
    }

    public static class Builder {

        /**
         * Insertion order here is the order in which serialize writes the lines; setting a key
         * again replaces its value but keeps its first position.
         */
        private Map<String, String> map = new LinkedHashMap<String, String>();

        private PodProtocolVersion protocolVersion;

        public Builder(final PodProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        public Builder setValidity(final Validity validity) {
            // A null validity stores a null value, which serialize writes as an empty value.
            this.map.put(KEY_VALIDITY, validity != null ? validity.name() : null);
            return this;
        }

        public Builder setOfferTransactionId(final String offerTransactionId) {
            this.map.put(KEY_OFFERTRANSACTIONID, offerTransactionId);
            return this;
        }

        public Builder setDeviceId(final String deviceId) {
            this.map.put(KEY_DEVICEID, deviceId);
            return this;
        }

        public Builder setOfferCode(final String offerCode) {
            this.map.put(KEY_OFFERCODE, offerCode);
            return this;
        }

        /**
         * Both thresholds are sent as decimal strings, e.g. -75 as "-75".
         */
        public Builder setRssiThreshold(final int rssiThreshold) {
            this.map.put(KEY_RSSITHRESHOLD, "" + rssiThreshold);
            return this;
        }

        public Builder setDisconnectRssiThreshold(final int disconnectRssiThreshold) {
            this.map.put(KEY_DISCONNECTRSSITHRESHOLD, "" + disconnectRssiThreshold);
            return this;
        }

        public Builder setApBssid(final String apBssid) {
            this.map.put(KEY_APBSSID, apBssid);
            return this;
        }

        public Builder setServerPayload(final String serverPayload) {
            this.map.put(KEY_SERVERPAYLOAD, serverPayload);
            return this;
        }

        public Builder setTransactionId(final String transactionId) {
            this.map.put(KEY_TRANSACTIONID, transactionId);
            return this;
        }

        /**
         * Passed through as the caller's string; no time format is applied here.
         */
        public Builder setHandsetTime(final String handsetTime) {
            this.map.put(KEY_HANDSETTIME, handsetTime);
            return this;
        }

        public PodValidationReportRequest build() {
            return new PodValidationReportRequest(this);
        }
    }
}
