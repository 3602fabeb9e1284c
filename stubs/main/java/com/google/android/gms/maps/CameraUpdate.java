// Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory, which the
// stand-in GoogleMap applies to its camera for its view's size. Also holds the Web Mercator maths
// (256 dp world at zoom 0) that the map uses to place markers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    static final double TILE_SIZE_DP = 256.0;

    private static final double MAX_LATITUDE = 85.0511287798;

    CameraUpdate() {
    }

    /**
     * @param width the map's width in pixels
     * @param height the map's height in pixels
     * @param density pixels per dp
     */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);

    static float clampZoom(final double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** The x of a longitude on a world of width 1. */
    static double worldX(final double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** The y of a latitude on a world of height 1 (north at 0). */
    static double worldY(final double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    static double latitudeOf(final double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
    }
}
