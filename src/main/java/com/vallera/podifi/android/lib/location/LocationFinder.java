package com.vallera.podifi.android.lib.location;

import android.location.Location;

/**
 * Source of the device's current position.
 */
public interface LocationFinder {

    /**
     * @return the last known location, or null when none is known
     */
    Location getLastKnownLocation();
}
