/*
 * Keeps a token type, token string and DeviceResource in fields of its own and overrides the
 * AccessToken getters to return those fields. It can be built empty and filled by setters, or
 * copied from any AccessToken.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.vallera.podifi.android.sdk.model.AccessToken;
import com.vallera.podifi.android.sdk.model.AccessTokenType;

public class AccessTokenResource extends AccessToken {

	private AccessTokenType type;
	private String accessToken;
	private DeviceResource device;
	
	public AccessTokenResource() {}
	
	/**
	 * Copies only the type and token string; device starts as null and has to be attached later
	 * through setDevice. A null token throws NullPointerException.
	 */
	public AccessTokenResource(AccessToken token) {
		type = token.getType();
		accessToken = token.getAccessToken();
		device = null;
	}
	
	@Override
	public AccessTokenType getType() {
		return type;
	}

	public void setType(AccessTokenType type) {
		this.type = type;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public DeviceResource getDevice() {
		return device;
	}

	public void setDevice(DeviceResource device) {
		this.device = device;
	}
	
	@Override
	public String toString() {
		// The device is left out of this text form.
		return String.format("[AccessToken type:%s, accessToken:%s]", type, accessToken);
	}
}
