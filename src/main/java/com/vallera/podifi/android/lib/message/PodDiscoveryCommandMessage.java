/*
 * Carries a SUCCESS or FAILED type and an optional pod service info. The one-argument constructor
 * leaves the info null.
 */
package com.vallera.podifi.android.lib.message;

import com.vallera.podifi.android.lib.pod.comms.WifiPodClient;

/**
 * Message object.
 */
public class PodDiscoveryCommandMessage {

    private final Type type;
    /**
     * There is no setter, so this is set only by the constructor and stays null when the message
     * is built with a type alone.
     */
    private WifiPodClient.PodServiceInfo podServiceInfo;

    public PodDiscoveryCommandMessage(Type type) {
        this(type, null);
    }

    public PodDiscoveryCommandMessage(Type type, WifiPodClient.PodServiceInfo podServiceInfo) {
        this.type = type;
        this.podServiceInfo = podServiceInfo;
    }

    public WifiPodClient.PodServiceInfo getPodServiceInfo() {
        return podServiceInfo;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        SUCCESS , FAILED
    }

}
