/*
 * Immutable event object holding a single Type, fixed at construction and returned by getType.
 */
package com.vallera.podifi.android.lib.switchingservice.message;

/**
 * Network event reported by the switching service to its listeners.
 */
public class SwitchingServiceMessage {
    /**
     * The events fall into groups: pod network, platform link, Wi-Fi radio state, Wi-Fi
     * connection, and mobile data. The constructor does not reject a null type.
     */
    public enum Type {
        POD_CONNECTED,
        POD_CONNECTING,
        POD_DISCONNECTED,
        POD_NETWORK_IN_RANGE,
        POD_NETWORK_NOT_IN_RANGE,
        PLATFORM_CONNECTED,
        PLATFORM_CONNECTING,
        PLATFORM_DISCONNECTED,
        WIFI_ENABLED,
        WIFI_ENABLING,
        WIFI_DISABLED,
        WIFI_CONNECTED,
        WIFI_DISCONNECTED,
        MOBILE_DATA_CONNECTED;
    }

    private final Type type;

    public SwitchingServiceMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
