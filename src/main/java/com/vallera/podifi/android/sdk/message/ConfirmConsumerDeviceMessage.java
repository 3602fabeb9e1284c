/*
 * Reports only the outcome of confirming a consumer device, as one of three Type values fixed at
 * construction.
 */
package com.vallera.podifi.android.sdk.message;

public class ConfirmConsumerDeviceMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_NO_CONNECTION;
    }

    private final Type type;

    public ConfirmConsumerDeviceMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
