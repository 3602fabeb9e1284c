package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.model.AppConfiguration;
import com.vallera.podifi.android.sdk.model.Configuration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Take care of storing and retrieving values from shared preferences
 * 
 */
public class Preferences {

    private static final String TAG = Preferences.class.getSimpleName();

    private final SharedPreferences preferences;
    private final Context context;

    /**
     * The preferences file is named after this class, so renaming the class orphans stored values.
     */
    private static final String PREFERENCES_NAME = Preferences.class.getSimpleName();

    private static final String KEY_FIRST_RUN = "firstRun";
    /**
     * Most keys are prefixed with the full class name, but a few are plain strings; changing
     * either form loses stored values.
     */
    private static final String KEY_DIALOG_POOR_CONNECTIONS = Preferences.class.getName() + ".poorConnectionAvoidanceAlertShown";
    private static final String KEY_DIALOG_LOCATION = Preferences.class.getName() + ".locationOffDialogShown";
    private static final String KEY_MAP_LAST_ZOOM = Preferences.class.getName() + ".mapLastZoom";
    private static final String KEY_MAP_LAST_LAT = Preferences.class.getName() + ".mapLastLat";
    private static final String KEY_MAP_LAST_LON = Preferences.class.getName() + ".mapLastLon";
    private static final String KEY_ENFORCE_LOGIN_STARTUP = "enforce_login_on_startup";
    private static final String KEY_BROWSE_TAB = "BROWSE_TAB";
    private static final String KEY_BEACON_NOTIFICATIONS_ON = Preferences.class.getName() + ".beaconNotificationsEnabled";
    private static final String KEY_BROWSE_VISITED_TAGS = Preferences.class.getName() + ".browseVisitedTags";
    private static final String KEY_APP_CONFIGURATION = Preferences.class.getName() + ".appConfiguration";
    /**
     * AUTO_SHARE is shared by the Twitter and Facebook setters, so the three are one setting.
     */
    private static final String AUTO_SHARE = "AUTO_SHARE";

    private static final String PUSH_ENABLED = "PUSH_ENABLED";

    /** Object mapper used for serialization of appconfiguration to preferences and back */
    private static ObjectMapper objectMapper = new ObjectMapper();

    public Preferences(Context ctx) {
        preferences = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        context = ctx;

        if (objectMapper == null) {
            objectMapper = new ObjectMapper();

            // Set date format
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            objectMapper.setDateFormat(dateFormat);

            // Ignore unknown properties when deserializing
            DeserializationConfig config = objectMapper.getDeserializationConfig();
            config = config.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            objectMapper.setConfig(config);
        }
    }

    /**
     * This should be called whenever the user has signed out
     */
    public void clearAfterLogout() {
        // Only beacon notifications are reset on logout; other settings persist across accounts.
        setBeaconNotificationsEnabled(true);

    }

    public void setFirstRunDone() {
        preferences.edit().putBoolean(KEY_FIRST_RUN, true).apply();
    }

    public boolean isFirstRunDone() {
        // Default is false
        boolean result = preferences.getBoolean(KEY_FIRST_RUN, false);
        return result;
    }

    public void setLocationOffDialogShown() {
        preferences.edit().putBoolean(KEY_DIALOG_LOCATION, true).apply();
    }

    public boolean isLocationOffDialogShown() {
        // Default is false
        boolean result = preferences.getBoolean(KEY_DIALOG_LOCATION, false);
        return result;
    }

    public boolean getAutoShare() {
        // The default comes from a resource, so it applies until the user stores a value.
        boolean defaultShare = context.getResources().getBoolean(R.bool.auto_share_key_enabled);
        return preferences.getBoolean(AUTO_SHARE, defaultShare);
    }

    public void setAutoShare(boolean enabled) {
        preferences.edit().putBoolean(AUTO_SHARE, enabled).apply();
    }

    /**
     * @return whether push notifications are enabled. Default is true
     */
    public boolean isPushEnabled() {
        return preferences.getBoolean(PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        preferences.edit().putBoolean(PUSH_ENABLED, enabled).apply();
    }

    public void setTwitterShare(boolean isChecked) {
        preferences.edit().putBoolean(AUTO_SHARE, isChecked).apply();
    }

    public void setFacebookShare(boolean isChecked) {
        preferences.edit().putBoolean(AUTO_SHARE, isChecked).apply();
    }

    /**
     * Get whether the poor connections dialog has been shown
     * 
     * @return true if the dialog has been shown, otherwise false
     */
    public boolean isPoorConnectionAvoidanceAlertShown() {
        boolean result = preferences.getBoolean(KEY_DIALOG_POOR_CONNECTIONS, false);
        return result;
    }

    /**
     * Update the setting that indicates that the poor connections dialog has been shown
     */
    public void setAvoidPoorConnectionsDialogShown() {
        preferences.edit().putBoolean(KEY_DIALOG_POOR_CONNECTIONS, true).apply();
    }

    /**
     * @return Whether the user should be enforced to login on startup or not: by the app's
     * resource or by the platform's configuration stored from the last search for it
     */
    public boolean isEnforcingLoginOnStartup() {
        return context.getResources().getBoolean(R.bool.enforce_login_on_startup)
                || AppConfiguration.get(getAppConfiguration()).isLoginAtStartup();
    }

    public void setSelectedBrowseTab(String tabName) {
        // A null tab removes the key, so getSelectedBrowseTab returns null afterwards.
        if (tabName != null) {
            preferences.edit().putString(KEY_BROWSE_TAB, tabName).apply();
        } else {
            preferences.edit().remove(KEY_BROWSE_TAB).apply();
        }

    }

    public String getSelectedBrowseTab() {
        String result = preferences.getString(KEY_BROWSE_TAB, null);
        return result;
    }

    /**
     * @return whether the app is configured to redeem directly on a click at the save button.
     */
    public boolean isDirectOptin() {
        return context.getResources().getBoolean(R.bool.directOptinButton);
    }

    /**
     * Get the latest zoom set by the user
     * 
     * @return latest zoom, or -1 if not available
     */
    public float getMapLastZoom() {
        // -1 means no zoom stored yet; callers must treat it as absent.
        float lastZoom = preferences.getFloat(KEY_MAP_LAST_ZOOM, -1);
        Log.d(TAG, "Getting last map zoom value: " + lastZoom);
        return lastZoom;
    }

    /**
     * Store the latest zoom set by the user
     * 
     * @param zoom
     */
    public void setMapLastZoom(float zoom) {
        Log.d(TAG, "Putting last map zoom to:" + zoom);
        preferences.edit().putFloat(KEY_MAP_LAST_ZOOM, zoom).apply();
    }

    /**
     * Store the latest location set by the user
     * 
     * @param loc
     */
    public void setMapLastLocation(Location loc) {
        if (loc != null) {
            SharedPreferences.Editor edit = preferences.edit();
            // Stored as float, so coordinates lose precision beyond about seven significant
            // digits.
            edit.putFloat(KEY_MAP_LAST_LAT, (float) loc.getLatitude());
            edit.putFloat(KEY_MAP_LAST_LON, (float) loc.getLongitude());
            edit.apply();
        }
    }

    /**
     * Get the latest location set by the user, can return null
     * 
     * @return latest selected location or null if not available
     */
    public Location getMapLastLocation() {
        float lat = preferences.getFloat(KEY_MAP_LAST_LAT, 0);
        float lon = preferences.getFloat(KEY_MAP_LAST_LON, 0);

        Location res = null;
        // 0 is the "not stored" marker, so a real location with latitude or longitude exactly 0
        // reads back as null.
        if (lat != 0 && lon != 0) {
            res = new Location(Preferences.class.getSimpleName());
            res.setLatitude(lat);
            res.setLongitude(lon);
        }

        return res;
    }

    /**
     * Update the setting which indicates whether notifications should be displayed for non-triggered beacons
     */
    public void setBeaconNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_BEACON_NOTIFICATIONS_ON, enabled).apply();
    }

    /**
     * @return whether to show notifications for non-triggered beacons. Defaults to true
     */
    public boolean getBeaconNotifictionsEnabled() {
        return preferences.getBoolean(KEY_BEACON_NOTIFICATIONS_ON, true);
    }

    /**
     * Check browse tag for __visited__ flag
     * 
     * @param tagName name of the tag
     * @return whether the tag has been visited
     */
    public boolean isBrowseTagVisited(String tagName) {
        // The returned set must not be modified, so a copy is made before writing in
        // setBrowseTagVisited.
        Set<String> visitedTags = preferences.getStringSet(KEY_BROWSE_VISITED_TAGS, null);

        boolean res = false;

        if (visitedTags != null) {
            res = visitedTags.contains(tagName);
        }
        return res;
    }

    public void setBrowseTagVisited(String tagName) {
        if (tagName != null) {
            Set<String> visitedTags = preferences.getStringSet(KEY_BROWSE_VISITED_TAGS, null);
            // A fresh set is written because SharedPreferences does not reliably save changes to
            // the instance it returned.
            Set<String> visitedTagsUpd = new HashSet<String>();

            if (visitedTags != null) {
                visitedTagsUpd.addAll(visitedTags);
            }

            visitedTagsUpd.add(tagName);
            preferences.edit().putStringSet(KEY_BROWSE_VISITED_TAGS, visitedTagsUpd).apply();
        }
    }

    public void clearBrowseTagsVisited() {
        preferences.edit().remove(KEY_BROWSE_VISITED_TAGS).apply();
    }

    /**
     * Set the app configuration object to preferences
     * 
     * @param appConfiguration
     *            Configuration to store
     */
    public void setAppConfiguration(Configuration appConfiguration) {
        // An empty configuration removes the stored value instead of writing "{}".
        Map<String, Object> configMap = appConfiguration.asMap();

        if (configMap.isEmpty()) {
            preferences.edit().remove(KEY_APP_CONFIGURATION).apply();
        } else {
            try {
                String config = objectMapper.writeValueAsString(configMap);
                preferences.edit().putString(KEY_APP_CONFIGURATION, config).apply();
            } catch (Exception exp) {
                // On a serialization failure the previously stored configuration is left
                // unchanged.
                Log.e(TAG, "Could not serialize appconfiguration!", exp);
            }
        }
    }

    /**
     * Get the stored app configuration.
     * 
     * @return AppConfiguration previously stored in preferences or null if not found
     */
    public Configuration getAppConfiguration() {

        Configuration res = null;
        String configFromPref = preferences.getString(KEY_APP_CONFIGURATION, null);

        if (configFromPref != null) {
            try {
                TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
                };
                HashMap<String, Object> prefMap = objectMapper.readValue(configFromPref, typeRef);
                // Returns null on parse failure, same as when nothing was stored.
                res = AppConfiguration.get(prefMap).getConfiguration();
            } catch (Exception exp) {
                Log.e(TAG, "Could not deserialize appconfiguration!", exp);
            }
        }

        return res;
    }
}
