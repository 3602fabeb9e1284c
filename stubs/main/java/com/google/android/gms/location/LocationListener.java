// Stand-in for Google Play services' location LocationListener: receives the fused provider's
// location updates (see FusedLocationProviderApi).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
