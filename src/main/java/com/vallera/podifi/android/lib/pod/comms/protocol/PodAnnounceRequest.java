/*
 * Holds the attributes of an ANNOUNCE message in insertion order, with the protocol version used
 * for its header line. Builder setters put values under fixed wire keys, build() copies the
 * builder map into the message, and PodProtocol.serialize writes the entries out as "key: value"
 * lines in that order.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol.PodProtocolVersion;

import java.util.LinkedHashMap;
import java.util.Map;

public class PodAnnounceRequest
        implements PodProtocolMessage {

    public static final String VERB = "ANNOUNCE";

    private static final String KEY_TRANSACTIONID = "transactionId";

    private static final String KEY_DISCONNECTRSSITHRESHOLD = "disconnectRssiThreshold";

    private static final String KEY_APBSSID = "AP-BSSID";

    /**
     * Copied at build time, so later Builder calls do not change an existing message; both
     * attribute getters return this map itself, not a copy.
     */
    private Map<String, String> attributes;

    private PodProtocolVersion protocolVersion;

    private PodAnnounceRequest(final Builder builder) {
        this.attributes = new LinkedHashMap<String, String>(builder.map);
        this.protocolVersion = builder.protocolVersion;
    }

    @Override
    public String getVerb() {
        return VERB;
    }

    public String getDisconnectRssiThreshold() {
        return this.attributes.get(KEY_DISCONNECTRSSITHRESHOLD);
    }

    public String getAPBssid() {
        return this.attributes.get(KEY_APBSSID);
    }

    public String getKeyTransactionid() {
        return this.attributes.get(KEY_TRANSACTIONID);
    }

    public Map<String, String> getAnnounceAttributes() {
        return this.attributes;
    }

    public static class Builder {

        /**
         * Package-private so the constructor can read it; a LinkedHashMap keeps setter call order,
         * which becomes the serialized line order, and setting a key again only replaces its
         * value.
         */
        Map<String, String> map = new LinkedHashMap<String, String>();

        private PodProtocolVersion protocolVersion;

        public Builder(final PodProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        /**
         * Stored as a decimal string, so -70 goes on the wire as "-70".
         */
        public Builder setDisconnectRssiThreshold(final int disconnectRssiThreshold) {
            this.map.put(KEY_DISCONNECTRSSITHRESHOLD, "" + disconnectRssiThreshold);
            return this;
        }

        public Builder setApBssid(final String apBssid) {
            this.map.put(KEY_APBSSID, apBssid);
            return this;
        }

        public Builder setTransactionId(final String transactionId) {
            this.map.put(KEY_TRANSACTIONID, transactionId);
            return this;
        }

        public PodAnnounceRequest build() {
            return new PodAnnounceRequest(this);
        }
    }

    @Override
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    @Override
    public PodProtocolVersion getProtocolVersion() {
        return this.protocolVersion;
    }
}
