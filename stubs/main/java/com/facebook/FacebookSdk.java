// Stand-in for the Facebook SDK's FacebookSdk: sdkInitialize keeps the application context and reads
// the app id from the manifest's <meta-data android:name="com.facebook.sdk.ApplicationId">; a
// sign-in (see login.LoginManager) fails before this or without an app id.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = FacebookSdk.class.getSimpleName();

    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(final Context context) {
        applicationContext = context.getApplicationContext();
        applicationId = null;
        try {
            ApplicationInfo info = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData != null ? metaData.get(APPLICATION_ID_PROPERTY) : null;
            if (value != null) {
                applicationId = value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not read the manifest's meta-data", e);
        }
        Log.d(TAG, "Initialized, app id:" + applicationId);
    }

    /**
     * Before sdkInitialize this stub returns null, where the Facebook SDK throws.
     */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
