/*
 * Static helpers that read device settings. One reports whether either the GPS or the network
 * location provider is enabled. The other reports whether the poor Wi-Fi connection avoidance
 * setting is on, read from the settings table that fits the API level, with a fallback default
 * when the setting is absent.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

public class SettingsUtils {

    private static final String TAG = SettingsUtils.class.getSimpleName();

    /**
     * Each provider is checked in its own try block, so an exception from one leaves only that
     * flag false and does not hide the other. Returns true if either provider is enabled.
     */
    public static boolean hasLocationServicesEnabled(LocationManager lm) {

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.w(TAG, "Could not populate gps enabled from gps provider",ex);
        }

        try{
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){
            Log.w(TAG, "Could not populate network enabled from network provider", ex);
        }

        Log.d(TAG, "location services enabled check, gps:" + gpsEnabled +" network:"+networkEnabled);

        return gpsEnabled || networkEnabled;
    }

    /**
     * -1 marks "setting absent". API 17 and up read Settings.Global, API 15 to 16 read
     * Settings.Secure, and older levels read nothing. A stored 1 gives true and any other stored
     * value gives false. When the setting is absent, API 17 and up fall back to the platform
     * default via reflection, which gives false if that fails; older levels return true. Example:
     * on API 16 with no stored value, resultCode stays -1 and the result is true.
     */
    public static boolean isAvoidingPoorConnections(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();

        int resultCode = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            resultCode = getJBMR1Value(cr, "wifi_watchdog_poor_network_test_enabled", -1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            resultCode = Settings.Secure.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
        }

        boolean result;
        if (resultCode != -1) {
            result = (resultCode == 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // fall back to the platform default via reflection
                    Class c = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                    Field defValue = c.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");

                    if (!defValue.isAccessible()) {
                        defValue.setAccessible(true);
                    }

                    result = defValue.getBoolean(null);
                } catch (Exception ex) {
                    Log.w(TAG, "Exception when setting fetching from wifi watchdog", ex);
                    result = false;
                }
            } else {
                result = true;
            }

        }

        return result;
    }

    /**
     * Kept in a separate method marked TargetApi because Settings.Global only exists from API 17.
     * It is only called after the version check above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static int getJBMR1Value(ContentResolver cr, String key, int def) {
        return Settings.Global.getInt(cr, key, def);
    }

}
