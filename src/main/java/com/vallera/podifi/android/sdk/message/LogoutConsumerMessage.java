/*
 * Reports only whether logging a consumer out succeeded or failed, fixed at construction.
 */
package com.vallera.podifi.android.sdk.message;

public class LogoutConsumerMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final Type type;

    public LogoutConsumerMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
