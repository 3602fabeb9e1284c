/*
 * Bean that pairs a channel key with its display name; the setters store values as given.
 */
package com.vallera.podifi.android.lib.resource.core;

/**
 * A sales channel a loyalty scheme is offered on.
 */
public class ChannelResource {

    private String channelKey;
    private String name;

    public String getChannelKey() {
        return this.channelKey;
    }

    public void setChannelKey(final String channelKey) {
        this.channelKey = channelKey;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
