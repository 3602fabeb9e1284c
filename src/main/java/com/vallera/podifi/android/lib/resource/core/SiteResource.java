/*
 * Mutable bean implementing Site that Jackson fills from and writes back to the platform's JSON.
 * Most fields are stored and returned exactly as set. The location is the exception: it is kept as
 * the raw string, written out unchanged by getLocationStr, and turned into an android Location by
 * getLocation on each call. Opening hours and address are stored as their concrete resource
 * classes but handed out as the SDK interfaces, so callers see only Site's types.
 */
package com.vallera.podifi.android.lib.resource.core;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.sdk.model.Address;
import com.vallera.podifi.android.sdk.model.OpeningHours;
import com.vallera.podifi.android.sdk.model.Site;

import java.util.List;

/**
 * A site as exchanged with the platform; the location travels as the "lat,lng" string.
 */
public class SiteResource implements Site {

    private String siteKey;
    private String name;
    private String description;
    private List<String> pods;
    /**
     * Holds the raw location string from the platform. The Location form is derived from it on
     * demand, never stored beside it, so a later setLocation changes what getLocation returns.
     */
    private String location;
    private String accountKey;
    private String imageUrl;
    private String openingDetails;
    private OpeningHoursResource openingHours;
    private AddressResource address;
    private String contactName;
    private String contactEmail;
    private String contactPhone;
    private List<String> siteGroupKeys;

    @Override
    public String getSiteKey() {
        return this.siteKey;
    }

    public void setSiteKey(final String siteKey) {
        this.siteKey = siteKey;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public List<String> getPods() {
        // Returns the stored list itself, so a caller's changes show in this resource. It is null
        // if never set.
        return this.pods;
    }

    public void setPods(final List<String> pods) {
        this.pods = pods;
    }

    /**
     * Exposes the raw string under the JSON name location, so serializing writes the location back
     * in the same string form it arrived in.
     */
    @JsonProperty("location")
    public String getLocationStr() {
        return this.location;
    }

    /**
     * Ignored by Jackson, so the derived Location is not written out next to the string. Each call
     * builds it afresh through ResourceUtils.getLocation from the current field.
     */
    @JsonIgnore
    @Override
    public Location getLocation() {
        return ResourceUtils.getLocation(this.location);
    }

    /**
     * Receives the JSON location string. It pairs with getLocationStr, not getLocation, so reading
     * and writing both use the string form.
     */
    @JsonProperty("location")
    public void setLocation(final String location) {
        this.location = location;
    }

    @Override
    public String getAccountKey() {
        return this.accountKey;
    }

    public void setAccountKey(final String accountKey) {
        this.accountKey = accountKey;
    }

    @Override
    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getOpeningDetails() {
        return this.openingDetails;
    }

    public void setOpeningDetails(final String openingDetails) {
        this.openingDetails = openingDetails;
    }

    @Override
    public OpeningHours getOpeningHours() {
        return this.openingHours;
    }

    /**
     * The parameter is the concrete resource class, so Jackson has a class to build from the JSON.
     * getOpeningHours returns the same object typed as OpeningHours.
     */
    public void setOpeningHours(final OpeningHoursResource openingHours) {
        this.openingHours = openingHours;
    }

    @Override
    public Address getAddress() {
        return this.address;
    }

    /**
     * As with opening hours, Jackson builds an AddressResource here, and getAddress hands it out
     * as the Address interface.
     */
    public void setAddress(final AddressResource address) {
        this.address = address;
    }

    @Override
    public String getContactName() {
        return this.contactName;
    }

    public void setContactName(final String contactName) {
        this.contactName = contactName;
    }

    @Override
    public String getContactEmail() {
        return this.contactEmail;
    }

    public void setContactEmail(final String contactEmail) {
        this.contactEmail = contactEmail;
    }

    @Override
    public String getContactPhone() {
        return this.contactPhone;
    }

    public void setContactPhone(final String contactPhone) {
        this.contactPhone = contactPhone;
    }

    @Override
    public List<String> getSiteGroupKeys() {
        // Returns the stored list itself, null if never set; it is not copied.
        return this.siteGroupKeys;
    }

    public void setSiteGroupKeys(final List<String> siteGroupKeys) {
        this.siteGroupKeys = siteGroupKeys;
    }
}
