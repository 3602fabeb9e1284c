package com.vallera.podifi.android.client.whitelabel.lib.location;

import android.location.Location;

/**
 * Something with a place on the map, used for sorting by distance.
 */
public interface Locatable {

    /**
     * @return the location, or null when it has none
     */
    Location getLocation();
}
