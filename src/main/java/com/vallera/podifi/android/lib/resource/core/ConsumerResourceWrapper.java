package com.vallera.podifi.android.lib.resource.core;

/**
 * Envelope whose single property, consumer, holds the consumer in a response.
 */
public class ConsumerResourceWrapper {

    /**
     * This stays null when the response lacks the property, so callers must check it.
     */
    private ConsumerResource consumer;

    public ConsumerResource getConsumer() {
        return this.consumer;
    }

    public void setConsumer(final ConsumerResource consumer) {
        this.consumer = consumer;
    }
}
