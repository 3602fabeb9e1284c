/*
 * Reports only how a consumer password reset ended: success, no connection, or a general failure.
 */
package com.vallera.podifi.android.sdk.message;

public class ResetConsumerPasswordMessage {
    public enum Type {
        SUCCESS,
        FAILED_NO_CONNECTION,
        FAILED;
    }

    private final Type type;

    public ResetConsumerPasswordMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
