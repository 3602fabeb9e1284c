/*
 * Reports how a server sync ended and whether it brought updates. Both values are fixed in the
 * constructor.
 */
package com.vallera.podifi.android.sdk.message;

public class SyncWithServerMessage {
    public enum Type {
        SUCCESS,
        FAILED,
        FAILED_NO_CONNECTION;
    }

    private final Type type;

    /**
     * Reads the final flag declared just below.
     */
    public boolean hasUpdates() {
        return hasUpdates;
    }

    private final boolean hasUpdates;

    public SyncWithServerMessage(Type type, boolean hasUpdates) {
        this.type = type;
        this.hasUpdates = hasUpdates;
    }

    public Type getType() {
        return type;
    }
}
