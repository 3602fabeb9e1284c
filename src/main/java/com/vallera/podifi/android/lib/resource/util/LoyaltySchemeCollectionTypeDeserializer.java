/*
 * Reads a LoyaltySchemeCollectionType for Jackson from a JSON string holding the constant's exact
 * name, as written by LoyaltySchemeCollectionTypeSerializer.
 */
package com.vallera.podifi.android.lib.resource.util;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;

import java.io.IOException;

/**
 * Deserializes a collection type from its constant name
 *
 */
public class LoyaltySchemeCollectionTypeDeserializer extends JsonDeserializer<LoyaltySchemeCollectionType> {

	private static final String TAG = LoyaltySchemeCollectionTypeDeserializer.class.getSimpleName();
	
	@Override
	public LoyaltySchemeCollectionType deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

		LoyaltySchemeCollectionType ct = null;
		JsonToken jt = p.getCurrentToken();
		// Only a string token is looked up; a number, object or JSON null leaves the result null
		// without any exception.
		if (jt == JsonToken.VALUE_STRING) {
			String name = p.getText();
			Log.d(TAG, "name is:" + name);
			try {
				// valueOf is case-sensitive and throws for a name with no constant; that is caught
				// and logged, and null is returned so the rest of the document still deserializes.
				ct = LoyaltySchemeCollectionType.valueOf(name);
			} catch(Exception e) {
				Log.w(TAG, "Could not find enum constant for LoyaltySchemeCollectionType:" + name, e);
			}			
		}
		return ct;
	}

}
