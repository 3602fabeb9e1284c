// Stand-in for Flurry's FlurryAgent (analytics): init(context, key) starts a session for the
// application (a later init with another application, as in a new Robolectric test, starts a new one
// and forgets the user); setUserId keeps the user; logEvent logs each event (name, a copy of its
// parameters, the user at the time) when logging is enabled; events before init are dropped.
// Nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = FlurryAgent.class.getSimpleName();

    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;
        public final String userId;

        Event(final String name, final Map<String, String> parameters, final String userId) {
            this.name = name;
            this.parameters = parameters;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return this.name + this.parameters + (this.userId != null ? " user:" + this.userId : "");
        }
    }

    private static Context sessionContext;
    private static String apiKey;
    private static String userId;
    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static synchronized void setLogEnabled(final boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void init(final Context context, final String key) {
        Context applicationContext = context.getApplicationContext();
        if (sessionContext != applicationContext) {
            sessionContext = applicationContext;
            userId = null;
        }
        apiKey = key;
        if (logEnabled) {
            Log.d(TAG, "Session started for " + applicationContext.getPackageName() + " with key " + apiKey);
        }
    }

    public static synchronized void setUserId(final String id) {
        userId = id;
    }

    public static synchronized void logEvent(final String eventName, final Map<String, String> parameters) {
        if (sessionContext == null) {
            Log.w(TAG, "init not called, event dropped: " + eventName);
            return;
        }
        Event event = new Event(eventName, Collections.unmodifiableMap(parameters == null
                ? new HashMap<String, String>() : new HashMap<String, String>(parameters)), userId);
        if (logEnabled) {
            Log.d(TAG, "Event: " + event);
        }
    }
}
