// Stand-in for Google Maps' Marker: a marker on a map, made only by the map (the stand-in
// GoogleMap subclasses it). It keeps its id, position, title and icon colour; showInfoWindow() and
// remove() act on the map that holds it (remove() is used by the stand-in clustering).
package com.google.android.gms.maps.model;

public abstract class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final int iconColor;
    private boolean visible = true;

    protected Marker(final String id, final MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in the marker options");
        }
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        BitmapDescriptor icon = options.getIcon();
        this.iconColor = (icon != null ? icon : BitmapDescriptorFactory.defaultMarker(0.0f)).getColor();
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isVisible() {
        return this.visible;
    }

    protected void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * This is protected in this stub, while Google Maps' Marker makes getPosition public.
     */
    protected LatLng getPosition() {
        return this.position;
    }

    protected int getIconColor() {
        return this.iconColor;
    }

    public abstract void showInfoWindow();

    public abstract void remove();

    @Override
    public String toString() {
        return "Marker{id=" + this.id + ", title=" + this.title + ", position=" + this.position + "}";
    }
}
