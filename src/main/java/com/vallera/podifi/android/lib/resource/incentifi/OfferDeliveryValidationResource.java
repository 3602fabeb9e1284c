/*
 * Records one validation of an offer delivery: status, site group, pod MAC address, validation
 * time, rating, error code, a client-side usage status, pod payload and a map of string
 * attributes. New records start in the LOCAL synchronization state, while a new
 * OfferDeliveryResource starts SYNCHRONIZED. Records can be appended to a delivery through
 * OfferDeliveryResource.addValidation.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Rating;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OfferDeliveryValidationResource {

    public static final String ERROR_CODE_POD_ERROR = "90";

    /**
     * Kept apart from the status field, so the client-side AVAILABLE or USED value and the
     * OfferStatus can be set independently.
     */
    public enum ClientStatus {
        AVAILABLE,
        USED
    };

    private OfferStatus status;

    private String siteGroupKey;

    private String podMacAddress;

    private Date validatedOn;

    private Map<String, String> attributes = new HashMap<String, String>();

    /**
     * Every new record starts LOCAL until setSynchronizationState is called.
     */
    private SynchronizationState synchronizationState = SynchronizationState.LOCAL;

    private String errorCode;

    private Rating offerRating;

    private ClientStatus clientStatus;

    private String podPayload;

    public OfferStatus getStatus() {
        return this.status;
    }

    public void setStatus(OfferStatus status) {
        this.status = status;
    }

    public String getSiteGroupKey() {
        return this.siteGroupKey;
    }

    public void setSiteGroupKey(String siteGroupKey) {
        this.siteGroupKey = siteGroupKey;
    }

    public String getPodMacAddress() {
        return this.podMacAddress;
    }

    public void setPodMacAddress(String podMacAddress) {
        this.podMacAddress = podMacAddress;
    }

    public Date getValidatedOn() {
        return this.validatedOn;
    }

    public void setValidatedOn(Date validatedOn) {
        this.validatedOn = validatedOn;
    }

    public void setSynchronizationState(SynchronizationState synchronizationState) {
        this.synchronizationState = synchronizationState;
    }

    public SynchronizationState getSynchronizationState() {
        return this.synchronizationState;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * @return the attributes
     */
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    /**
     * Stores under the given key, replacing any value already held there.
     */
    public void addAttribute(String key, String value) {
        this.attributes.put(key, value);
    }

    public void addSequentialAttributeValue(String prefix, String value) {
        // The key suffix is the size of the whole map, not a count of keys with this prefix. For
        // example, with entries "a" and "p0" and prefix "p", the new key is "p2". If the computed
        // key already exists, put replaces its value and the size does not grow. The next call
        // then computes the same key again.
        attributes.put(prefix + attributes.size(), value);
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setOfferRating(Rating offerRating) {
        this.offerRating = offerRating;
    }

    public Rating getOfferRating() {
        return this.offerRating;
    }
    
    public String getPodPayload() {
        return this.podPayload;
    }

    public void setPodPayload(String podPayload) {
        this.podPayload = podPayload;
    }

    public ClientStatus getClientStatus() {
        return this.clientStatus;
    }

    public void setClientStatus(ClientStatus clientStatus) {
        this.clientStatus = clientStatus;
    }


}
