// Stand-in for Google Play services' LocationServices: the location API to build a GoogleApiClient
// with (it runs on the framework's LocationManager) and the fused location provider.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API", Context.LOCATION_SERVICE);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
