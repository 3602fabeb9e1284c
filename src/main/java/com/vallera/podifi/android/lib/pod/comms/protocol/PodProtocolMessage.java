/*
 * What serialize needs from any message: the verb and version for the first line, and the ordered
 * attributes.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol.PodProtocolVersion;

import java.util.Map;

public interface PodProtocolMessage {

    public String getVerb();

    public Map<String, String> getAttributes();

    public PodProtocolVersion getProtocolVersion();
}
