// Stand-in for Google Play services' Api: names an API a GoogleApiClient is built with and the
// Android system service the API runs on (e.g. LocationServices.API on the LocationManager); the
// client's connection fails when the device has no such service.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;
    private final String systemServiceName;

    public Api(final String name, final String systemServiceName) {
        this.name = name;
        this.systemServiceName = systemServiceName;
    }

    String getSystemServiceName() {
        return this.systemServiceName;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
