// Stand-in for Flurry's FlurryAgent (analytics): init(context, key) starts a session for the
// application (a later init with another application, as in a new Robolectric test, starts a new one
// and forgets the old events); setUserId keeps the user; logEvent keeps each event (name, a copy of
// its parameters, the user at the time) and logs it when logging is enabled; events before init are
// dropped. Nothing is sent anywhere. The one extra call, getLoggedEvents(), reads back the events
// kept in this session.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
    private static final List<Event> EVENTS = new ArrayList<Event>();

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
            EVENTS.clear();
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
        EVENTS.add(event);
        if (logEnabled) {
            Log.d(TAG, "Event: " + event);
        }
    }

    /**
     * Stand-in only: the events kept since init, oldest first.
     */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<Event>(EVENTS);
    }
}
