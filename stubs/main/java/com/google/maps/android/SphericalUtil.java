// Stand-in for android-maps-utils' SphericalUtil: the point a distance away along a heading on a
// sphere of the Earth's mean radius (great-circle destination formula).
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {

    /** The Earth's mean radius in metres. */
    private static final double EARTH_RADIUS = 6371009.0;

    private SphericalUtil() {
    }

    /**
     * @param from the start point
     * @param distance metres to travel
     * @param heading degrees clockwise from north
     */
    public static LatLng computeOffset(final LatLng from, final double distance, final double heading) {
        double angularDistance = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double sinLat = Math.sin(fromLat) * Math.cos(angularDistance)
                + Math.cos(fromLat) * Math.sin(angularDistance) * Math.cos(bearing);
        double dLng = Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(fromLat),
                Math.cos(angularDistance) - Math.sin(fromLat) * sinLat);
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }
}
