// Stand-in for Google Play services' FusedLocationProviderApi: hands on to the framework's
// LocationManager (so Robolectric's ShadowLocationManager can feed it). getLastLocation answers the
// newest last known location of the enabled providers (null while the client is not connected);
// requestLocationUpdates registers the listener on every provider but the passive one, on the main
// looper, with the request's fastest interval and smallest displacement; removeLocationUpdates
// unregisters it. Updates stop reaching a listener once its client is disconnected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub makes FusedLocationProviderApi a class; in Play services it is an interface, reached
 * through LocationServices.FusedLocationApi.
 */
public class FusedLocationProviderApi {

    private static final String TAG = FusedLocationProviderApi.class.getSimpleName();

    /**
     * One framework listener per fused listener; it forwards to every provider's updates.
     */
    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(final GoogleApiClient client) {
        if (!client.isConnected()) {
            Log.w(TAG, "getLastLocation: client not connected");
            return null;
        }
        LocationManager locationManager = getLocationManager(client);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
        }
        return best;
    }

    /**
     * Returns nothing in this stub; the Play services method returns a PendingResult of the
     * request's Status.
     */
    public synchronized void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
            final LocationListener listener) {
        checkConnected(client);
        LocationManager locationManager = getLocationManager(client);
        android.location.LocationListener forwarder = this.registered.get(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
        forwarder = new ForwardingListener(client, listener);
        this.registered.put(listener, forwarder);
        Log.d(TAG, "Requesting updates " + request);
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // The request's priority is not used here; in Play services it sets the trade-off
                // between accuracy and power.
                locationManager.requestLocationUpdates(provider, request.getMinTime(),
                        request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
            }
        }
    }

    public synchronized void removeLocationUpdates(final GoogleApiClient client, final LocationListener listener) {
        checkConnected(client);
        android.location.LocationListener forwarder = this.registered.remove(listener);
        if (forwarder != null) {
            getLocationManager(client).removeUpdates(forwarder);
        }
    }

    private static void checkConnected(final GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static LocationManager getLocationManager(final GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private final class ForwardingListener implements android.location.LocationListener {

        private final GoogleApiClient client;
        private final LocationListener listener;

        ForwardingListener(final GoogleApiClient client, final LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(final Location location) {
            if (this.client.isConnected()) {
                this.listener.onLocationChanged(location);
            } else {
                synchronized (FusedLocationProviderApi.this) {
                    if (registered.get(this.listener) == this) {
                        registered.remove(this.listener);
                    }
                }
                getLocationManager(this.client).removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    }
}
