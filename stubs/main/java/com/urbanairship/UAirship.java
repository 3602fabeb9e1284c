// Stand-in for Urban Airship's UAirship: takeOff(application, options) makes the shared instance
// with its PushManager (a later takeOff with another Application, as in a new Robolectric test,
// makes a new one; with the same one it is ignored); shared() before takeOff throws
// IllegalStateException. No push service is contacted: see PushManager.deliverPush(Bundle), the
// one extra call, which stands in for the service delivering a push to the app.
package com.urbanairship;

import android.app.Application;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final String TAG = UAirship.class.getSimpleName();

    private static UAirship sharedAirship;

    private final Application application;
    private final PushManager pushManager;

    private UAirship(final Application application) {
        this.application = application;
        this.pushManager = new PushManager(application);
    }

    public static synchronized void takeOff(final Application application, final AirshipConfigOptions options) {
        if (application == null) {
            throw new IllegalArgumentException("Application argument must not be null");
        }
        if (sharedAirship != null && sharedAirship.application == application) {
            Log.w(TAG, "takeOff already called for this application");
            return;
        }
        if (!options.isValid()) {
            throw new IllegalArgumentException("AirshipConfigOptions are missing the app key or secret");
        }
        Log.d(TAG, "Take off, production:" + options.inProduction + " analytics:" + options.analyticsEnabled
                + " sender:" + options.gcmSender);
        sharedAirship = new UAirship(application);
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return this.pushManager;
    }
}
