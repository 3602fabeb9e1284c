/*
 * Puts double quotes around a string unless it already starts and ends with one, and reads the
 * BSSID of the current Wi-Fi connection from the system Wi-Fi service.
 */
package com.vallera.podifi.android.lib.common.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class WifiUtils {

    /**
     * Helper to ensure a string is quoted.
     * @param string where conditional quoting should be applied
     * @return quoted string
     */
    public static String quoted(String string) {
        // A null or empty input becomes "" rather than a pair of quote marks.
        if (TextUtils.isEmpty(string)) {
            string = "";
        }
        else {
            int lastPos = string.length()-1;
            if (lastPos >= 0) {
                // Only adds quotes when either end lacks one: abc becomes "abc", while "abc" is
                // returned as is.
                if (string.charAt(0) != '"' ||
                        string.charAt(lastPos) != '"') {
                    string = "\""+string+"\"";
                }
            }
        }
        return string;
    }
    public static String getCurrentApBssid(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String value = null;
        WifiInfo wi = wm.getConnectionInfo();
        // With no connection info, null is returned.
        if (wi != null) {
            value = wi.getBSSID();
        }
        return value;
    }
}
