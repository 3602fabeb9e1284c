package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Filters out specified attributes from the original pod protocol message
 *
 */
public class AttributeFilteredPodProtocolMessage implements PodProtocolMessage {

    private final PodProtocolMessage protocolMessage;
    
    /**
     * Holds a copy with the omitted names removed, so insertion order of the original attributes
     * is kept and the wrapped message's map is never changed.
     */
    private Map<String, String> attributesMap;
    
    /**
     * @param message The original pod protocol message
     * @param omitAttributes names of the attributes to filter out 
     */
    public AttributeFilteredPodProtocolMessage(PodProtocolMessage message, String ... omitAttributes) {
        protocolMessage = message;
        attributesMap = new LinkedHashMap<String, String>();
        
        // If the original has no attributes the filtered map stays empty rather than null; names
        // in omitAttributes that are absent are simply ignored.
        if(message.getAttributes() != null) {
            
            // copy the message attributes so the original map is left untouched
            attributesMap.putAll(message.getAttributes());
            
            if(omitAttributes != null) {
                for (String attribute : omitAttributes) {
                    attributesMap.remove(attribute);
                }
            }
        }
    }
    
    @Override
    public PodProtocol.PodProtocolVersion getProtocolVersion() {
        return protocolMessage.getProtocolVersion();
    }
    
    @Override
    public String getVerb() {
        return protocolMessage.getVerb();
    }
    
    /**
     * Returns the live filtered map, so callers that modify it change what later callers of this
     * wrapper see.
     */
    @Override
    public Map<String, String> getAttributes() {
        return attributesMap;
    }
}
