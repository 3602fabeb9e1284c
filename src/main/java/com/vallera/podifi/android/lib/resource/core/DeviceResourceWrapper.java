package com.vallera.podifi.android.lib.resource.core;

/**
 * Envelope whose single property, device, holds the consumer device in a response.
 */
public class DeviceResourceWrapper {

    /**
     * This stays null when the response lacks the property, so callers must check it.
     */
    private DeviceResource device;

    public DeviceResource getDevice() {
        return this.device;
    }

    public void setDevice(final DeviceResource device) {
        this.device = device;
    }
}
