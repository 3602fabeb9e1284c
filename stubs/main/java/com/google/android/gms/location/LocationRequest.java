// Stand-in for Google Play services' LocationRequest: the priority, interval, fastest interval and
// smallest displacement of a fused location request (chained setters); FusedLocationProviderApi
// hands the fastest interval and the displacement on to the framework's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    /**
     * Negative means unset, and then the interval itself is used; Play services instead takes a
     * sixth of the interval.
     */
    private long fastestInterval = -1L;
    private float smallestDisplacement;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(final int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(final long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(final long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(final float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("invalid displacement: " + meters);
        }
        this.smallestDisplacement = meters;
        return this;
    }

    /**
     * Updates come no faster than the fastest interval, which defaults to the interval.
     */
    long getMinTime() {
        return this.fastestInterval < 0 ? this.interval : Math.min(this.fastestInterval, this.interval);
    }

    float getSmallestDisplacement() {
        return this.smallestDisplacement;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + this.priority + ", interval=" + this.interval
                + ", fastestInterval=" + getMinTime() + ", smallestDisplacement=" + this.smallestDisplacement + "}";
    }
}
