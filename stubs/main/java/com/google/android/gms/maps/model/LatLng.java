// Stand-in for Google Maps' LatLng: a point in degrees; the latitude is clamped to [-90, 90] and the
// longitude wrapped into [-180, 180).
package com.google.android.gms.maps.model;

/**
 * This stub has no equals or hashCode, so equal points compare by identity, unlike Google Maps.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(final double latitude, final double longitude) {
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }

    @Override
    public String toString() {
        return "lat/lng: (" + this.latitude + "," + this.longitude + ")";
    }
}
