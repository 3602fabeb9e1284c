/*
 * Mutable bean carrying an offer between Jackson and the rest of the library, with no interface of
 * its own. Every getter returns the stored value or reference unchanged, with no defaults,
 * conversion or copying. The one exception is that the site is stored as a SiteResource and handed
 * out as Site. Boxed and primitive fields differ deliberately in what "absent" means: boxed ones
 * stay null, while primitives read false or 0. Nested parts such as tags, terms, blackouts and
 * availability are kept as resource classes so Jackson can build them.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.resource.core.SiteResource;
import com.vallera.podifi.android.sdk.model.Site;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An offer as exchanged with the platform; wrapped as an Offer by ResourceUtils. latitude and longitude are set only in an issue request.
 */
public class OfferResource {

    private String offerKey;
    private String name;
    private String description;
    private String code;
    private String imageUrl;
    /**
     * Boxed, so an offer with no amount reads null rather than 0.0.
     */
    private Double amount;
    /**
     * The time zone is kept as a plain string and is not applied to start, end or publishedOn
     * anywhere in this class.
     */
    private String timeZone;
    /**
     * These are java.util.Date values, stored and returned as the same mutable objects. Changing a
     * returned Date changes the offer.
     */
    private Date start;
    private Date end;
    private Date publishedOn;
    /**
     * Both flags are primitives, so an absent value reads as false.
     */
    private boolean multiple;
    private boolean rewardOffer;
    /**
     * Boxed, unlike multiple and rewardOffer, so unset, true and false are three distinct states.
     * A caller unboxing it must handle null.
     */
    private Boolean withdrawn;
    private List<String> siteGroupKeys;
    /**
     * Stored as the concrete SiteResource so Jackson can build it. getSite exposes it only as
     * Site.
     */
    private SiteResource site;
    /**
     * Raw location string. Unlike SiteResource, no Location is derived from it here.
     */
    private String location;
    private List<TagResource> tags;
    private TermsAndConditionsResource termsAndConditions;
    /**
     * Blackout periods keyed by a string. The keys are neither checked nor ordered here, and the
     * map is returned as stored.
     */
    private Map<String, BlackoutResource> blackouts;
    private OfferAvailabilitiesResource availability;
    /**
     * Boxed so both stay null unless set. A caller must not assume coordinates are present.
     */
    private Double latitude;
    private Double longitude;

    public String getOfferKey() {
        return this.offerKey;
    }

    public void setOfferKey(final String offerKey) {
        this.offerKey = offerKey;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Double getAmount() {
        return this.amount;
    }

    public void setAmount(final Double amount) {
        this.amount = amount;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }

    public Date getStart() {
        return this.start;
    }

    public void setStart(final Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return this.end;
    }

    public void setEnd(final Date end) {
        this.end = end;
    }

    public Date getPublishedOn() {
        return this.publishedOn;
    }

    public void setPublishedOn(final Date publishedOn) {
        this.publishedOn = publishedOn;
    }

    public boolean isMultiple() {
        return this.multiple;
    }

    public void setMultiple(final boolean multiple) {
        this.multiple = multiple;
    }

    public boolean isRewardOffer() {
        return this.rewardOffer;
    }

    public void setRewardOffer(final boolean rewardOffer) {
        this.rewardOffer = rewardOffer;
    }

    public Boolean getWithdrawn() {
        return this.withdrawn;
    }

    public void setWithdrawn(final Boolean withdrawn) {
        this.withdrawn = withdrawn;
    }

    public List<String> getSiteGroupKeys() {
        return this.siteGroupKeys;
    }

    public void setSiteGroupKeys(final List<String> siteGroupKeys) {
        this.siteGroupKeys = siteGroupKeys;
    }

    public Site getSite() {
        return this.site;
    }

    /**
     * Takes the concrete resource class even though getSite returns the interface. Code holding
     * only a Site cannot pass it back in here.
     */
    public void setSite(final SiteResource site) {
        this.site = site;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public List<TagResource> getTags() {
        return this.tags;
    }

    public void setTags(final List<TagResource> tags) {
        this.tags = tags;
    }

    public TermsAndConditionsResource getTermsAndConditions() {
        return this.termsAndConditions;
    }

    public void setTermsAndConditions(final TermsAndConditionsResource termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public Map<String, BlackoutResource> getBlackouts() {
        return this.blackouts;
    }

    public void setBlackouts(final Map<String, BlackoutResource> blackouts) {
        this.blackouts = blackouts;
    }

    public OfferAvailabilitiesResource getAvailability() {
        return this.availability;
    }

    public void setAvailability(final OfferAvailabilitiesResource availability) {
        this.availability = availability;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(final Double longitude) {
        this.longitude = longitude;
    }
}
