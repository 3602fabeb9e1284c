package com.vallera.podifi.android.lib.pod.comms;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolMessage;

/**
 * Pod client defines how to interact with the pod
 */
public interface PodClient {

    /**
     * Sends a request to the pod and returns its response
     */
    public PodProtocolMessage exchange(PodProtocolMessage request) throws Exception;

    /**
     * Indicates if the pod has connected
     */
    boolean isPodConnected();

    /**
     * Close any pod resources
     */
    void close();
}
