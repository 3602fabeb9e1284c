/*
 * Writes a HeroImageScreen as its constant name, the text HeroImageScreenDeserializer reads back
 * with valueOf, so a value round-trips.
 */
package com.vallera.podifi.android.lib.resource.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vallera.podifi.android.sdk.model.HeroImageScreen;

import java.io.IOException;

/**
 * Serializes hero screens
 *
 */
public class HeroImageScreenSerializer extends JsonSerializer<HeroImageScreen> {

	@Override
	public void serialize(HeroImageScreen screen, JsonGenerator gen,
			SerializerProvider serializers) throws IOException,
			JsonProcessingException {
		if (screen == null) {
			gen.writeNull();
		} else {
			// name() rather than toString(), so an overridden toString cannot change the written
			// value.
			gen.writeString(screen.name());
		}
	}

}
