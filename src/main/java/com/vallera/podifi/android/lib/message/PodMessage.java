/*
 * Wraps one Type value, whose enum has the single constant CLOSER_RANGE_REQUESTED.
 */
package com.vallera.podifi.android.lib.message;

/**
 * Message object.
 */
public class PodMessage {

	private final Type type;

	public PodMessage(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public enum Type {
		CLOSER_RANGE_REQUESTED
	}

}
