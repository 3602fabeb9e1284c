/*
 * Describes a beacon by its uuid, major and minor identifiers, together with the screen, action,
 * resource, message and user data tied to it.
 */
package com.vallera.podifi.android.sdk.model;

import com.vallera.podifi.android.lib.resource.core.BeaconResource;

public abstract class Beacon {

    /**
     * Only the three identifiers are set here, so every other getter returns whatever a freshly
     * constructed BeaconResource holds.
     */
    public static Beacon get(String uuid, String major, String minor) {
        BeaconResource br = new BeaconResource();

        br.setUuid(uuid);
        br.setMajor(major);
        br.setMinor(minor);

        return br;
    }

    public abstract String getScreen();

    public abstract String getScreenTitle();

    public abstract String getUuid();

    public abstract String getAction();

    public abstract String getResource();

    public abstract String getLocation();

    public abstract String getMajor();

    public abstract String getMinor();

    public abstract String getTitle();

    public abstract String getMessage();

    public abstract String getConsumerKey();

    public abstract String getUsername();
}
