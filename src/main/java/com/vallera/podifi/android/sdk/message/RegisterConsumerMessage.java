/*
 * Reports how consumer registration ended, as success or one of five failure Types, together with
 * the Consumer involved. The failures include an existing user and device confirmation or
 * ownership-change refusals.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Consumer;

public class RegisterConsumerMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_NO_CONNECTION,
        FAILED_USER_EXISTS,
        FAILED_DEVICE_CONFIRM_NEEDED,
        FAILED_DEVICE_OWNERSHIP_CHANGE_NOT_ALLOWED;
    }

    private final Type type;
    private final Consumer consumer;

    public RegisterConsumerMessage(Type type, Consumer consumer) {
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
