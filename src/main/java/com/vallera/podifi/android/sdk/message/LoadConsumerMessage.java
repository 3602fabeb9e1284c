/*
 * Holds whether loading a Consumer succeeded or failed, plus the Consumer itself. The constructor
 * takes the type first, although the fields are declared in the reverse order.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Consumer;

public class LoadConsumerMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final Consumer consumer;
    private final Type type;

    public LoadConsumerMessage(Type type, Consumer consumer) {
        this.consumer = consumer;
        this.type = type;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public Type getType() {
        return type;
    }
}
