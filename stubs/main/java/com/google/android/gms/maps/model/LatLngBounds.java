// Stand-in for Google Maps' LatLngBounds: the box from southwest to northeast that a Builder grows
// to include its points (taking the shorter way round in longitude); building it without a point
// fails.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * This constructor is private here, while Google Maps makes it public and throws if the
     * southwest latitude is north of the northeast one.
     */
    private LatLngBounds(final LatLng southwest, final LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(final LatLng point) {
            this.south = Math.min(this.south, point.latitude);
            this.north = Math.max(this.north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(this.west)) {
                this.west = lng;
                this.east = lng;
            } else if (!containsLongitude(lng)) {
                // grow towards whichever side adds the smaller span
                if (eastwardDistance(this.east, lng) < eastwardDistance(lng, this.west)) {
                    this.east = lng;
                } else {
                    this.west = lng;
                }
            }
            return this;
        }

        private boolean containsLongitude(final double lng) {
            if (this.west <= this.east) {
                return this.west <= lng && lng <= this.east;
            }
            return this.west <= lng || lng <= this.east;
        }

        private static double eastwardDistance(final double from, final double to) {
            return ((to - from) % 360.0 + 360.0) % 360.0;
        }

        public LatLngBounds build() {
            if (Double.isNaN(this.west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(this.south, this.west), new LatLng(this.north, this.east));
        }
    }
}
