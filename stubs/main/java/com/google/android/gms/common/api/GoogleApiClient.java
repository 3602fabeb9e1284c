// Stand-in for Google Play services' GoogleApiClient: built with connection callbacks, a failure
// listener and its APIs; connect() connects asynchronously on the main looper and then calls
// onConnected(null) on each callback, or onConnectionFailed(SERVICE_MISSING) on each failure
// listener when the device lacks the system service an added API needs. disconnect() drops the
// connection (and a pending connect). getContext() is used by the other Play services stand-ins.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private static final String TAG = GoogleApiClient.class.getSimpleName();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended, unlike Play services, which calls it when
         * the connection to the service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(final ConnectionCallbacks callbacks) {
            this.connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(final OnConnectionFailedListener listener) {
            this.failedListeners.add(listener);
            return this;
        }

        public Builder addApi(final Api api) {
            this.apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            if (this.apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api> apis;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean connecting;
    private boolean connected;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            finishConnect();
        }
    };

    private GoogleApiClient(final Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
        this.apis = new ArrayList<Api>(builder.apis);
    }

    public Context getContext() {
        return this.context;
    }

    public synchronized void connect() {
        if (this.connected || this.connecting) {
            return;
        }
        this.connecting = true;
        this.handler.post(this.connectTask);
    }

    public synchronized void disconnect() {
        this.handler.removeCallbacks(this.connectTask);
        this.connecting = false;
        this.connected = false;
    }

    public synchronized boolean isConnected() {
        return this.connected;
    }

    public synchronized boolean isConnecting() {
        return this.connecting;
    }

    private void finishConnect() {
        Api missing = null;
        synchronized (this) {
            if (!this.connecting) {
                return;
            }
            this.connecting = false;
            for (Api api : this.apis) {
                if (this.context.getSystemService(api.getSystemServiceName()) == null) {
                    missing = api;
                    break;
                }
            }
            this.connected = (missing == null);
        }
        if (missing != null) {
            Log.w(TAG, "No " + missing.getSystemServiceName() + " service for " + missing);
            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
            for (OnConnectionFailedListener listener : this.failedListeners) {
                listener.onConnectionFailed(result);
            }
        } else {
            for (ConnectionCallbacks callbacks : this.connectionCallbacks) {
                callbacks.onConnected(null);
            }
        }
    }
}
