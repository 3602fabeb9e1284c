/*
 * Carries the outcome of a beacon check as a Type, either success or the failure that occurred,
 * together with the Beacon it concerns. Both are set once in the constructor.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Beacon;

public class CheckBeaconMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_INVALID,
        FAILED_NO_CONNECTION;
    }

    private final Type type;
    private final Beacon beacon;

    public CheckBeaconMessage(Type type, Beacon beacon) {
        this.type = type;
        this.beacon = beacon;
    }

    public Type getType() {
        return type;
    }

    public Beacon getBeacon() {
        return beacon;
    }
}
