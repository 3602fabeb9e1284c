/*
 * Picks the most useful recent cached position from the device's location providers. The
 * constructor takes the LocationManager from the given Context. getLastKnownLocation asks every
 * provider for its last fix and ignores null fixes and fixes ten minutes old or more. Among the
 * rest it prefers a fix that reports accuracy, then the smaller accuracy radius.
 */
package com.vallera.podifi.android.lib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.Date;
import java.util.List;

public class LocationFinderImpl implements LocationFinder {

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long TIME_DIFF_FRESHNESS = 10L * 60L * 1000L;
    private static final String TAG = LocationFinderImpl.class.getSimpleName();

    private final LocationManager locationManager;

    public LocationFinderImpl(Context ctx) {
        this.locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastKnownLocation() {
        Location result = null;
        // Iterate over all location providers and poll their last location.
        List<String> providerNames = locationManager.getAllProviders();
        for (String providerName : providerNames) {
            try {
                Location loc = locationManager.getLastKnownLocation(providerName);
                if (loc == null) {
                    Log.d(TAG, "Location is null for:" + providerName);
                } else {
                    Log.d(TAG, "Location lat:" + loc.getLatitude() + " lon:" + loc.getLongitude() + " time:"
                         + new Date(loc.getTime()));
                    // Strict comparison: a fix 9 minutes old is kept, while one exactly 10 minutes
                    // old or older is skipped.
                    if (System.currentTimeMillis() - loc.getTime() < TIME_DIFF_FRESHNESS) {
                        // Fresh location. Let's try to get the best out of this.
                        if (result == null) {
                            // Any fresh location is better than none.
                            result = loc;
                        } else if (loc.hasAccuracy() && !result.hasAccuracy()) {
                            result = loc;
                        } else if (loc.hasAccuracy() && result.hasAccuracy() && loc.getAccuracy() < result.getAccuracy()) {
                            result = loc;
                        }
                    }
                }
            } catch (SecurityException se) {
                // A provider that throws is logged and skipped, so the loop still checks the
                // remaining providers.
                Log.w(TAG, "No permission for provider:" + providerName, se);
            } catch (IllegalArgumentException ie) {
                Log.w(TAG, "No provider:" + providerName, ie);
            }
        }
        // Null when no provider gave a fix younger than ten minutes.
        return result;
    }
}
