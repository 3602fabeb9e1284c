// Stand-in for Google Maps' MapsInitializer: the stand-in map needs no renderer to be loaded, so
// initializing only logs.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

public final class MapsInitializer {

    private static final String TAG = MapsInitializer.class.getSimpleName();

    private MapsInitializer() {
    }

    public static void initialize(final Context context) {
        Log.d(TAG, "Maps initialized for " + context.getPackageName());
    }
}
