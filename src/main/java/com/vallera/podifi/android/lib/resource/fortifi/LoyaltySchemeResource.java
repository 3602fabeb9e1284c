/*
 * Jackson-mapped bean implementing LoyaltyScheme that holds a scheme's account and scheme keys,
 * state, names, images, reward tiers, tags, site groups, channels, default points and check-in
 * frequency, and terms. Most properties map to JSON by bean name. stateChangedOn uses the key
 * stateChangedon. location travels as a raw string and is parsed into an Android Location only
 * when asked for. collectionType goes through custom serializer classes. loyaltyPoints is left out
 * of JSON, so code must fill it in after reading.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.resource.core.ChannelResource;
import com.vallera.podifi.android.lib.resource.core.SiteGroupResource;
import com.vallera.podifi.android.lib.resource.core.SiteResource;
import com.vallera.podifi.android.lib.resource.incentifi.TagResource;
import com.vallera.podifi.android.lib.resource.incentifi.TermsAndConditionsResource;
import com.vallera.podifi.android.lib.resource.util.LoyaltySchemeCollectionTypeDeserializer;
import com.vallera.podifi.android.lib.resource.util.LoyaltySchemeCollectionTypeSerializer;
import com.vallera.podifi.android.sdk.model.CheckInFrequencyType;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeState;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;
import com.vallera.podifi.android.sdk.model.TermsAndConditions;

import java.util.Date;
import java.util.List;

public class LoyaltySchemeResource implements LoyaltyScheme {

	/**
	 * Fields have package access, so other classes in this package can read or write them without
	 * going through the accessors.
	 */
	String description;

	String accountName;
	
	String loyaltySchemeKey;

	LoyaltySchemeState state;

	Date stateChangedOn;

	String closedMessage;

	String name;

	/**
	 * Jackson reads and writes this value through the two named classes instead of its default
	 * handling, so any change to its JSON form belongs in those classes.
	 */
	@JsonDeserialize(using = LoyaltySchemeCollectionTypeDeserializer.class)
	@JsonSerialize(using = LoyaltySchemeCollectionTypeSerializer.class)
	LoyaltySchemeCollectionType collectionType;

	String cardImageUrl;

	String stampImageUrl;

	SiteResource site;

	List<RewardTierResource> rewardTiers;

	List<TagResource> tags;

	List<SiteGroupResource> siteGroups;

	/**
	 * Raw location text as it appears in JSON; getLocation converts it on each call and does not
	 * cache the result.
	 */
	String location;

    /**
     * Held as text, unlike defaultFrequency, which is an int and reads 0 when absent.
     */
    String defaultPoints;

    int defaultFrequency;

    TermsAndConditionsResource termsAndConditions;

	/**
	 * Skipped by Jackson in both directions, so a deserialized scheme has null here until
	 * setLoyaltyPoints is called.
	 */
	@JsonIgnore
	LoyaltySchemeBalanceResource loyaltyPoints;

	String accountKey;

    CheckInFrequencyType defaultFrequencyType;

    List<ChannelResource> channels;

	public LoyaltySchemeResource() {
	}

	public String getAccountKey(){
		return accountKey;
	}

	public void setAccountKey(String accountKey){
		this.accountKey = accountKey;
	}

	@Override
	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getLoyaltySchemeKey() {
		return loyaltySchemeKey;
	}

	public void setLoyaltySchemeKey(String loyaltySchemeKey) {
		this.loyaltySchemeKey = loyaltySchemeKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


    public String getDefaultPoints() {
        return defaultPoints;
    }

    public void setDefaultPoints(String defaultPoints) {
        this.defaultPoints = defaultPoints;
    }

    public int getDefaultFrequency() {
        return defaultFrequency;
    }

    public void setDefaultFrequency(int defaultFrequency) {
        this.defaultFrequency = defaultFrequency;
    }

    public CheckInFrequencyType getDefaultFrequencyType() {
        return defaultFrequencyType;
    }

    public void setDefaultFrequencyType(CheckInFrequencyType defaultFrequencyType) {
        this.defaultFrequencyType = defaultFrequencyType;
    }



    public List<ChannelResource> getChannels() {
        return channels;
    }

    public void setChannels(List<ChannelResource> channels) {
        this.channels = channels;
    }

    public List<SiteGroupResource> getSiteGroups() {
		return siteGroups;
	}

	public void setSiteGroups(List<SiteGroupResource> siteGroups) {
		this.siteGroups = siteGroups;
	}

	public List<RewardTierResource> getRewardTiers() {
		return rewardTiers;
	}

	public void setRewardTiers(List<RewardTierResource> rewardTiers) {
		this.rewardTiers = rewardTiers;
	}

	public String getCardImageUrl() {
		return cardImageUrl;
	}

	public void setCardImageUrl(String cardImageUrl) {
		this.cardImageUrl = cardImageUrl;
	}

	public LoyaltySchemeState getState() {
		return state;
	}

	public void setState(LoyaltySchemeState state) {
		this.state = state;
	}

	// JSON field name is spelled with a lowercase "o"
	@JsonProperty("stateChangedon")
	public Date getStateChangedOn(){
		return stateChangedOn;
	}

	@JsonProperty("stateChangedon")
	public void setStateChangedOn(Date stateChangedOn){
		this.stateChangedOn = stateChangedOn;
	}

	public String getClosedMessage() {
		return closedMessage;
	}

	public void setClosedMessage(String closedMessage) {
		this.closedMessage = closedMessage;
	}

	/**
	 * Exposes the raw string as the JSON location property, so Jackson writes the text rather than
	 * a Location object.
	 */
	@JsonProperty("location")
	public String getLocationStr() {
		return location;
	}

	/**
	 * Parses the stored string through ResourceUtils.getLocation on every call; ignored by Jackson
	 * so the parsed object never appears in JSON.
	 */
	@JsonIgnore
	public Location getLocation(){
		return ResourceUtils.getLocation(location);
	}
	/**
	 * Stores text only; the parsed form is built later by getLocation.
	 */
	@JsonProperty("location")
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * Declared to return the Site interface while the setter accepts only SiteResource, so callers
	 * get the interface view of the stored object.
	 */
	public Site getSite() {
		return site;
	}

	public void setSite(SiteResource site) {
		this.site = site;
	}

	@Override
	public LoyaltySchemeCollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(LoyaltySchemeCollectionType collectionType) {
		this.collectionType = collectionType;
	}

	/**
	 * Hands the stored TagResource list and Tag.class to ResourceUtils.emptyOrList and returns its
	 * result as List<Tag>, rather than exposing the raw field.
	 */
	@Override
	public List<Tag> getTags() {
		return ResourceUtils.emptyOrList(tags,Tag.class);
	}

	public void setTags(List<TagResource> tags){
		this.tags = tags;
	}

	@Override
	public String getStampImageUrl() {
		return stampImageUrl;
	}

	public void setStampImageUrl(String stampImageUrl) {
		this.stampImageUrl = stampImageUrl;
	}

	public void setDescription(String description){
		this.description = description;
	}

	public String getDescription(){
		return this.description;
	}

	public void setTermsAndConditions(TermsAndConditionsResource termsAndConditions){
		this.termsAndConditions = termsAndConditions;
	}

	/**
	 * Returns the stored TermsAndConditionsResource through the TermsAndConditions interface type.
	 */
	@Override
	public TermsAndConditions getTermsAndConditions() {
		return termsAndConditions;
	}

	public void setLoyaltyPoints(LoyaltySchemeBalanceResource loyaltyPoints){
		this.loyaltyPoints = loyaltyPoints;
	}

	@Override
	public LoyaltySchemeBalanceResource getLoyaltyPoints() {
		return loyaltyPoints;
	}
}
