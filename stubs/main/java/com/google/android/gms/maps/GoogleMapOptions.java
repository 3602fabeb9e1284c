// Stand-in for Google Maps' GoogleMapOptions: the options a MapView can be made with; the code sets
// none, so the stand-in has no option to keep.
package com.google.android.gms.maps;

/**
 * This stub has no option setters, unlike Google Maps' class.
 */
public final class GoogleMapOptions {

    public GoogleMapOptions() {
    }
}
