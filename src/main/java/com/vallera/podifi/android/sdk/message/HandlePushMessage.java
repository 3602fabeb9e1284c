/*
 * Pairs a success-or-failure Type with the PushMessage it concerns. Both fields are final and set
 * by the constructor.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.PushMessage;

public class HandlePushMessage {
    private final Type type;
    private final PushMessage pushMessage;

    public HandlePushMessage(Type type, PushMessage pushMessage) {
        this.type = type;
        this.pushMessage = pushMessage;
    }

    /**
     * Declared below the fields that use it; Java resolves member types regardless of order.
     */
    public enum Type {
        SUCCESS,
        FAILED;
    }

    public Type getType() {
        return type;
    }

    public PushMessage getPushMessage() {
        return pushMessage;
    }
}
