/*
 * Holds the state of one offer delivery: transaction id, status, user, site group and pod keys,
 * the offer, timestamps, rating, string attributes, error code, coordinates and two raw payload
 * strings. Apart from the copy constructor and toString, every member is a plain accessor with no
 * validation. OfferDeliveryResource extends it with a list of validations and a synchronization
 * state.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.resource.BaseResource;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Rating;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OfferDeliveryBaseResource extends BaseResource {

    private String transactionId;

    private OfferStatus status;

    private String userKey;

    private OfferResource offer;

    private String siteGroupKey;

    private String podKey;

    private Date validatedOn;

    private Date createdOn;
    
    private Rating offerRating;

    /**
     * Starts as an empty HashMap, so getAttributes returns a usable map until setAttributes
     * replaces it. setAttributes stores the caller's map itself, so later changes the caller makes
     * to that map show through here.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    private String errorCode;
    
    private Double latitude;
    
    private Double longitude;
    
    private String serverPayload;
    
    private String podPayload;

    /**
     * Leaves every field null except attributes, which keeps its initial empty map.
     */
    public OfferDeliveryBaseResource() {
    }

    /**
     * Builds a copy of another delivery. offer, offerRating and the Date fields are copied by
     * reference and so shared with the source: a change made to a shared Date through either
     * object is seen by both.
     */
    public OfferDeliveryBaseResource(OfferDeliveryBaseResource resource) {
        this.transactionId = resource.transactionId;
        this.status = resource.status;
        this.userKey = resource.userKey;
        this.offer = resource.offer;
        this.siteGroupKey = resource.siteGroupKey;
        this.podKey = resource.podKey;
        this.validatedOn = resource.validatedOn;
        this.createdOn = resource.createdOn;
        this.offerRating = resource.offerRating;
        // A new map rather than the source's reference, so adding or removing attributes on the
        // copy leaves the source's map untouched; the keys and values are immutable strings.
        this.attributes = new HashMap<String, String>();
        // When the source map is empty the copy is skipped, and the new map stays empty either
        // way.
        if (!resource.attributes.isEmpty()) {
            this.attributes.putAll(resource.attributes);
        }
        this.serverPayload = resource.serverPayload;
        this.podPayload = resource.podPayload;
    }
    
    public Rating getOfferRating() {
        return this.offerRating;
    }

    public void setOfferRating(Rating offerRating) {
        this.offerRating = offerRating;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public OfferResource getOffer() {
        return this.offer;
    }

    public void setOffer(OfferResource offer) {
        this.offer = offer;
    }

    public void setStatus(OfferStatus status) {
        this.status = status;
    }

    public OfferStatus getStatus() {
        return this.status;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserKey() {
        return this.userKey;
    }

    public void setValidatedOn(Date validatedOn) {
        this.validatedOn = validatedOn;
    }

    public Date getValidatedOn() {
        return this.validatedOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getCreatedOn() {
        return this.createdOn;
    }

    public void setPodKey(String podKey) {
        this.podKey = podKey;
    }

    public String getPodKey() {
        return this.podKey;
    }

    public void setSiteGroupKey(String siteGroupKey) {
        this.siteGroupKey = siteGroupKey;
    }

    public String getSiteGroupKey() {
        return this.siteGroupKey;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the server returned payload
     */
    public String getServerPayload() {
        return this.serverPayload;
    }

    public void setServerPayload(String serverPayload) {
        this.serverPayload = serverPayload;
    }

    public String getPodPayload() {
        return this.podPayload;
    }

    public void setPodPayload(String podPayload) {
        this.podPayload = podPayload;
    }

    @Override
    public String toString() {
        // Calls getName on the offer directly, so offer must be set before this runs. A null
        // transactionId prints as "null".
        return "OfferDelivery name:" + this.offer.getName() + " (" + this.transactionId + ")";
    }

}
