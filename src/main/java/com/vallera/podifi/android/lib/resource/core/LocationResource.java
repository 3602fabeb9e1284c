/*
 * Immutable latitude and longitude pair that Jackson writes as one "lat,lon" string, for example
 * 51.5 and -0.12 as "51.5,-0.12".
 */
package com.vallera.podifi.android.lib.resource.core;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

public class LocationResource {
	private final double latitude;
	private final double longitude;
	
	public LocationResource(final double latitude, final double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	@JsonIgnore
	public static LocationResource get(final Location loc) {
		LocationResource result = null;
		if(loc != null) {
			result = new LocationResource(loc.getLatitude(), loc.getLongitude());
		}
		return result;
	}
	
	@JsonValue
	public String getLocationStr() {
		// As the @JsonValue, this string stands for the whole object in JSON; the two coordinate
		// getters are ignored.
		return (latitude + "," + longitude);
	}
	
	@JsonIgnore
	public double getLatitude() { 
		return latitude; 
	}
	
	@JsonIgnore
	public double getLongitude() { 
		return longitude; 
	}
}
