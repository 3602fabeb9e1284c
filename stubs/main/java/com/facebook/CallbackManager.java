// Stand-in for the Facebook SDK's CallbackManager: holds the callbacks registered per request code
// (login.LoginManager registers the sign-in's) and hands an activity result to the one for its
// request code; onActivityResult answers whether one took it.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    private CallbackManager() {
    }

    public synchronized void registerCallback(final int requestCode, final Callback callback) {
        this.callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Callback callback;
        synchronized (this) {
            callback = this.callbacks.get(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
