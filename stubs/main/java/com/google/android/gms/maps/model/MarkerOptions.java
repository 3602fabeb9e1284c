// Stand-in for Google Maps' MarkerOptions: the position, title and icon of a marker to add to a map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(final String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(final BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    LatLng getPosition() {
        return this.position;
    }

    String getTitle() {
        return this.title;
    }

    BitmapDescriptor getIcon() {
        return this.icon;
    }
}
