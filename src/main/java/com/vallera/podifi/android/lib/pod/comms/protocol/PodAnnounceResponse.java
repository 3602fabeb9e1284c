/*
 * Holds a parsed ANNOUNCE-ACK reply as string attributes next to the protocol version: pod and
 * client MACs, site groups, software version, serial number and transaction id.
 * PodProtocol.deserialize creates the Builder, feeds every received pair through addAttribute and
 * calls build(). The typed getters each read one key and return null when the pod did not send it.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol.PodProtocolVersion;

import java.util.LinkedHashMap;
import java.util.Map;

public class PodAnnounceResponse
        implements PodProtocolMessage {

    public static final String VERB = "ANNOUNCE-ACK";

    private static final String KEY_TRANSACTIONID = "transactionId";

    private static final String KEY_PODMAC = "PMAC";

    private static final String KEY_SITEGROUPS = "siteGroups";

    private static final String KEY_CLIENTMAC = "CMAC";

    private static final String KEY_SWVERSION = "swVersion";

    private static final String KEY_SERIALNUMBER = "serialNumber";

    private final Map<String, String> attributes;

    private final PodProtocolVersion podProtocolVersion;

    /**
     * The builder's map is taken over, not copied, so calls on the same Builder after build() also
     * change this message's attributes.
     */
    private PodAnnounceResponse(final Builder builder) {
        this.attributes  = builder.map;
        this.podProtocolVersion = builder.podProtocolVersion;
    }

    @Override
    public String getVerb() {
        return VERB;
    }

    public String getPodMac() {
        return this.attributes.get(KEY_PODMAC);
    }

    public String getSiteGroups() {
        return this.attributes.get(KEY_SITEGROUPS);
    }

    public String getClientMac() {
        return this.attributes.get(KEY_CLIENTMAC);
    }

    public String getSwVersion() {
        return this.attributes.get(KEY_SWVERSION);
    }

    public String getTransactionid() {
        return this.attributes.get(KEY_TRANSACTIONID);
    }

    public String getSerialNumber() {
        return this.attributes.get(KEY_SERIALNUMBER);
    }

    @Override
    public PodProtocolVersion getProtocolVersion() {
        return this.podProtocolVersion;
    }

    public static class Builder
            implements AttributeBuilder<PodAnnounceResponse> {

        /**
         * Insertion-ordered; package-private so the constructor can take it over.
         */
        Map<String, String> map = new LinkedHashMap<String, String>();

        private final PodProtocolVersion podProtocolVersion;

        public Builder(final PodProtocolVersion podProtocolVersion) {
            this.podProtocolVersion = podProtocolVersion;
        }

        /**
         * Each setter writes one fixed wire key, e.g. setPodMac stores under PMAC and setClientMac
         * under CMAC.
         */
        public Builder setPodMac(final String podMac) {
            this.map.put(KEY_PODMAC, podMac);
            return this;
        }

        public Builder setSiteGroups(final String siteGroups) {
            this.map.put(KEY_SITEGROUPS, siteGroups);
            return this;
        }

        public Builder setClientMac(final String clientMac) {
            this.map.put(KEY_CLIENTMAC, clientMac);
            return this;
        }

        public Builder setSwVersion(final String swVersion) {
            this.map.put(KEY_SWVERSION, swVersion);
            return this;
        }

        public Builder setTransactionId(final String transactionId) {
            this.map.put(KEY_TRANSACTIONID, transactionId);
            return this;
        }

        public Builder setSerialNumber(final String serialNumber) {
            this.map.put(KEY_SERIALNUMBER, serialNumber);
            return this;
        }

        /**
         * Used by the parser for every received line, including keys no setter knows; those are
         * still kept and returned by getAttributes(). A repeated key keeps only the last value.
         */
        @Override
        public Builder addAttribute(final String key, final String value) {
            this.map.put(key, value);
            return this;
        }

        @Override
        public PodAnnounceResponse build() {
            return new PodAnnounceResponse(this);
        }
    }

    @Override
    public String toString() {
        // Leaves out transactionId and serialNumber; a missing key prints as "null".
        return "PodAnnounceResponse [siteGroups: " + this.getSiteGroups() + ", podMac: " + this.getPodMac()
                + ", clientMac: " + this.getClientMac() + ", swVersion: " + this.getSwVersion() + "]";
    }

    @Override
    public Map<String, String> getAttributes() {
        // Returns the live map, so a caller's changes show up in the getters.
        return this.attributes;
    }

}
