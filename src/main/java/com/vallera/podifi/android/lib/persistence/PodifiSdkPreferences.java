/*
 * Saves and reads an installation identifier string in a private SharedPreferences file named
 * after this class.
 */
package com.vallera.podifi.android.lib.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.prefs.Preferences;

public class PodifiSdkPreferences {

    private static final String PREFERENCES_NAME = PodifiSdkPreferences.class.getSimpleName();

    /**
     * The key is built from the java.util.prefs.Preferences class name plus a suffix, so renaming
     * either would orphan stored values.
     */
    private static final String KEY_UNIQUE_INSTALLATION_IDENTIFIER = Preferences.class.getName() + ".uniqueInstallationIdentifier";

    private SharedPreferences preferences;

    public PodifiSdkPreferences(Context ctx) {
        preferences = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setUniqueInstallationIdentifier(String uniqueInstallationIdentifier) {
        // commit writes synchronously and blocks until the value is stored.
        preferences.edit().putString(KEY_UNIQUE_INSTALLATION_IDENTIFIER, uniqueInstallationIdentifier).commit();
    }

    public String getUniqueInstallationIdentifier() {
        // Returns null until a value has been set.
        return preferences.getString(KEY_UNIQUE_INSTALLATION_IDENTIFIER, null);
    }

}
