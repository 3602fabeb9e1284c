// Stand-in for the Facebook SDK's LoginManager: runs the sign-ins a LoginButton starts. There is no
// Facebook to ask, so a sign-in is accepted at once: it needs FacebookSdk.sdkInitialize and an app
// id, and gives an AccessToken made for this device (a random token, the device's ANDROID_ID as user
// id), the same one until logOut() forgets it. As with the real sign-in activity, the result comes
// back as an activity result (request code REQUEST_CODE) to the fragment that started it, whose
// onActivityResult passes it to its CallbackManager, and so to the callback registered through
// registerCallback (without a fragment it goes to that CallbackManager directly).
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final String TAG = LoginManager.class.getSimpleName();

    public static final int REQUEST_CODE = 0xface;

    private static final String EXTRA_TOKEN = LoginManager.class.getName() + ".token";
    private static final String EXTRA_APPLICATION_ID = LoginManager.class.getName() + ".applicationId";
    private static final String EXTRA_USER_ID = LoginManager.class.getName() + ".userId";
    private static final String EXTRA_ERROR = LoginManager.class.getName() + ".error";

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public synchronized void logOut() {
        this.currentAccessToken = null;
    }

    public void registerCallback(final CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(final int resultCode, final Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                    callback.onError(new FacebookException(data != null ? data.getStringExtra(EXTRA_ERROR) : "no result"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                            data.getStringExtra(EXTRA_APPLICATION_ID), data.getStringExtra(EXTRA_USER_ID))));
                }
                return true;
            }
        });
    }

    /**
     * Signs in and returns the result to the fragment's onActivityResult, or, without a fragment, to
     * the callback manager.
     */
    public void logInWithReadPermissions(final Fragment fragment, final CallbackManager callbackManager,
            final Collection<String> permissions) {
        // The permissions are only logged, never asked for or granted as the Facebook SDK would.
        Log.d(TAG, "Sign-in asking for " + permissions);
        // No sign-in activity opens: the result is built here and delivered before this method
        // returns.
        Intent result = signIn();
        if (fragment != null) {
            fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, result);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, result);
        }
    }

    private synchronized Intent signIn() {
        Intent result = new Intent();
        Context context = FacebookSdk.getApplicationContext();
        String applicationId = FacebookSdk.getApplicationId();
        if (context == null) {
            return result.putExtra(EXTRA_ERROR, "The SDK has not been initialized, call FacebookSdk.sdkInitialize first");
        }
        if (applicationId == null) {
            return result.putExtra(EXTRA_ERROR, "No app id in the manifest (" + FacebookSdk.APPLICATION_ID_PROPERTY + ")");
        }
        if (this.currentAccessToken == null) {
            this.currentAccessToken = new AccessToken(UUID.randomUUID().toString().replace("-", ""), applicationId,
                    userIdOf(context));
        }
        // the token travels back in the result as the real sign-in activity's would
        return result.putExtra(EXTRA_TOKEN, this.currentAccessToken.getToken())
                .putExtra(EXTRA_APPLICATION_ID, applicationId)
                .putExtra(EXTRA_USER_ID, userIdOf(context));
    }

    private static String userIdOf(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
