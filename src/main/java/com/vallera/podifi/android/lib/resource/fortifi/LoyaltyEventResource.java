/*
 * Mutable bean for one loyalty event: its type, the scheme key and site-group keys it applies to,
 * the pod's MAC address and payload, when it was validated, and a client-side SUCCESS or FAIL
 * status. Each getter returns the stored reference exactly as set, with no copying or checks.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

import java.util.Date;
import java.util.List;

public class LoyaltyEventResource {

	private String loyaltySchemeKey;
	private LoyaltyEventType type;
	private List<String> siteGroupKeys;
	private String podMacAddress;
	private Date validatedOn;

    private String podPayload;



	private ClientStatus clientStatus;

	/**
	 * Outcome recorded on the client side; a freshly constructed object has a null status until
	 * setClientStatus is called.
	 */
	public static enum ClientStatus {
		SUCCESS, FAIL
	};

	public LoyaltyEventResource() {
	}

	public String getLoyaltySchemeKey() {
		return loyaltySchemeKey;
	}

	public void setLoyaltySchemeKey(String loyaltySchemeKey) {
		this.loyaltySchemeKey = loyaltySchemeKey;
	}

	public LoyaltyEventType getType() {
		return type;
	}

	public void setType(LoyaltyEventType type) {
		this.type = type;
	}

	/**
	 * Returns the list object itself, so edits made through it by a caller show up here too.
	 */
	public List<String> getSiteGroupKeys() {
		return siteGroupKeys;
	}

	public void setSiteGroupKeys(List<String> siteGroupKeys) {
		this.siteGroupKeys = siteGroupKeys;
	}

	public String getPodMacAddress() {
		return podMacAddress;
	}

	public void setPodMacAddress(String podMacAddress) {
		this.podMacAddress = podMacAddress;
	}

	public Date getValidatedOn() {
		return validatedOn;
	}

	public void setValidatedOn(Date validatedOn) {
		this.validatedOn = validatedOn;
	}

	public ClientStatus getClientStatus() {
		return clientStatus;
	}

	public void setClientStatus(ClientStatus clientStatus) {
		this.clientStatus = clientStatus;
	}

	public void setPodPayload(String podPayload) {
		this.podPayload = podPayload;
	}

	public String getPodPayload() {
		return podPayload;
	}


}
