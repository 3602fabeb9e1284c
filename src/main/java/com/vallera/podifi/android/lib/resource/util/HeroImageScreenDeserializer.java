/*
 * Turns a JSON string into the HeroImageScreen constant with exactly that name for Jackson, using
 * Enum.valueOf.
 */
package com.vallera.podifi.android.lib.resource.util;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vallera.podifi.android.sdk.model.HeroImageScreen;

import java.io.IOException;

public class HeroImageScreenDeserializer extends JsonDeserializer<HeroImageScreen> {

	private static final String TAG = HeroImageScreenDeserializer.class.getSimpleName();
	
	@Override
	public HeroImageScreen deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		HeroImageScreen s = null;
		JsonToken jt = p.getCurrentToken();
		// Any token other than a string, including JSON null, yields null rather than an error.
		if (jt == JsonToken.VALUE_STRING) {
			String name = p.getText();
			Log.d(TAG, "name is:" + name);
			try {
				// valueOf throws when no constant has that name; the failure is logged at warn
				// level and null is returned, so an unknown name does not abort reading the
				// enclosing object.
				s = HeroImageScreen.valueOf(name);
			} catch(Exception e) {
				Log.w(TAG, "Could not find enum constant for screen:" + name, e);
			}			
		}
		return s;
	}
	
}
