/*
 * Reports how a consumer update ended, as success, no connection or a general failure, together
 * with the Consumer it concerns. Both fields are set once.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Consumer;

public class UpdateConsumerMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_NO_CONNECTION;
    }

    private final Type type;
    private final Consumer consumer;

    public UpdateConsumerMessage(Type type, Consumer consumer) {
        this.type = type;
        this.consumer = consumer;
    }

    public Type getType() {
        return type;
    }

    public Consumer getConsumer() {
        return consumer;
    }
}
