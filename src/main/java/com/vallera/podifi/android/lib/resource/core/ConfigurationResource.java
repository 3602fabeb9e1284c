/*
 * Answers typed configuration lookups from a private map that newInstance fills by copying the
 * caller's map, so later changes to that map do not reach it. Each typed getter reads the raw
 * value by key. It returns the supplied default when the key is absent or maps to null, and
 * otherwise converts the value through its string form. asMap hands out a fresh copy instead of
 * the stored map.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vallera.podifi.android.sdk.model.Configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationResource extends Configuration {
	/**
	 * The map is created once and never replaced; after construction only reads touch it.
	 */
	private final Map<String, Object> configuration = new HashMap<String, Object>();
	
	public static ConfigurationResource newInstance(Map<String, Object> map) {
		return new ConfigurationResource(map);
	}
	
	/**
	 * A null map gives an empty configuration, so every getter then returns its default.
	 */
	private ConfigurationResource(final Map<String, Object> map) {
		if(map != null) {
			this.configuration.putAll(map);
		}
	}
	
	private Map<String, Object> getConfigurationMap() {
		return (this.configuration != null) 
				? this.configuration
				: Collections.<String, Object>emptyMap() ;
	}
	
	@Override
	public String getString(final String key, final String defValue) {
		final Object valueObj = getConfigurationMap().get(key);
		return (valueObj != null) 
				? String.valueOf(valueObj)
				: defValue;
	}
	
	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		final Object valueObj = getConfigurationMap().get(key);
		// Only the text "true", in any letter case, counts as true, so a stored "yes" or "1" gives
		// false rather than the default.
		return (valueObj != null) 
				? valueObj.toString().equalsIgnoreCase("true")
				: defValue;
	}
	
	@Override
	public int getInt(final String key, final int defValue) {
		final Object valueObj = getConfigurationMap().get(key);
		if(valueObj != null) {
			int retValue = defValue;
			// Unparsable text falls back to the default, so a stored "3.5" or "abc" gives
			// defValue.
			try { retValue = Integer.parseInt(valueObj.toString()); } catch(final Exception e) { /* SUPPRESS */ }
			return retValue;
		}
		return defValue;
	}
	
	@Override
	public double getDouble(final String key, final double defValue) {
		final Object valueObj = getConfigurationMap().get(key);
		if(valueObj != null) {
			double retValue = defValue;
			try { retValue = Double.parseDouble(valueObj.toString()); } catch(final Exception e) { /* SUPPRESS */ }
			return retValue;
		}
		return defValue;
	}
	
	@Override
	public boolean containsKey(final String key) {
		return getConfigurationMap().containsKey(key);
	}
	
	@Override
	public String toString() {
		return getConfigurationMap().toString();
	}

	@JsonIgnore
	@Override
	public Map<String, Object> asMap() {
		// A new HashMap is returned each call, so changes made by the caller leave the stored
		// configuration untouched; @JsonIgnore keeps it out of JSON output.
		final Map<String, Object> mapObj = new HashMap<String, Object>();
		if(this.configuration != null) {
			mapObj.putAll(this.configuration);
		}
		return mapObj;
	}
}
