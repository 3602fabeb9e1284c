// Stand-in for Google Play services' GooglePlayServicesUtil: the services here are the stand-ins
// beside this file, which are always present, so the check answers that they are available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(final Context context) {
        // The context is ignored.
        return ConnectionResult.SUCCESS;
    }
}
