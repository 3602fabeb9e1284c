// Stand-in for Google Maps' CameraPosition: where the map's camera looks (target, zoom, tilt,
// bearing).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Unlike Google Maps, the tilt is not range-checked and the bearing is not normalized.
     */
    public CameraPosition(final LatLng target, final float zoom, final float tilt, final float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + this.target + ", zoom=" + this.zoom + ", tilt=" + this.tilt
                + ", bearing=" + this.bearing + "}";
    }
}
