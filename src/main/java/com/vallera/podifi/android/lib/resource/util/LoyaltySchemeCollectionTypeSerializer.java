/*
 * Writes a LoyaltySchemeCollectionType as its constant name, matching what
 * LoyaltySchemeCollectionTypeDeserializer expects.
 */
package com.vallera.podifi.android.lib.resource.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;

import java.io.IOException;

/**
 * Serializes a collection type as its constant name
 *
 */
public class LoyaltySchemeCollectionTypeSerializer extends JsonSerializer<LoyaltySchemeCollectionType> {

	@Override
	public void serialize(LoyaltySchemeCollectionType ct, JsonGenerator gen,
			SerializerProvider serializers) throws IOException,
			JsonProcessingException {
		if (ct == null) {
			gen.writeNull();
		} else {
			// name() is fixed per constant, unlike toString(), so the written text always matches
			// a valueOf lookup.
			gen.writeString(ct.name());
		}
	}
}
