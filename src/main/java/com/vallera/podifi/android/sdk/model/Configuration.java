/*
 * Gives typed read access to a map of named settings, where each typed getter takes a default
 * value to fall back on.
 */
package com.vallera.podifi.android.sdk.model;

import com.vallera.podifi.android.lib.resource.core.ConfigurationResource;

import java.util.Map;

public abstract class Configuration {

    /**
     * The map goes straight to ConfigurationResource.newInstance, which produces the concrete
     * instance.
     */
    public static Configuration get(Map<String, Object> configurationMap) {
        return ConfigurationResource.newInstance(configurationMap);
    }

    public abstract boolean containsKey(String name);

    public abstract boolean getBoolean(String name, boolean defaultValue);

    public abstract String getString(String name, String defaultValue);

    public abstract int getInt(String name, int defaultValue);

    public abstract double getDouble(String name, double defaultValue);

    public abstract Map<String, Object> asMap();

}
