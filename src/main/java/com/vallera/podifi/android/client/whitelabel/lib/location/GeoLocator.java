/*
 * Wraps a Google Play services fused-location client and passes each location fix to weakly held
 * callbacks. Connecting is lazy: a requestLocationUpdates call on an idle client only starts the
 * connection. onConnected then either delivers the last known location or calls
 * requestLocationUpdates again, and that call now registers a location request. Each fix from that
 * request is stored in lastBestLocation, the updates are removed, and the fix goes out through
 * sendLocationUpdate. When the callback list is empty, removeListener removes updates, and
 * sendLocationUpdate also disconnects the client. As a BroadcastReceiver it re-requests on
 * location-provider changes while an update is pending.
 */
package com.vallera.podifi.android.client.whitelabel.lib.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.vallera.podifi.android.client.whitelabel.lib.utils.LocationUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class for doing location updates. This class shares one
 * Google location services client and location request between multiple
 * location listeners.
 * 
 * Location callbacks are held through WeakReferences to avoid
 * leaks. Use removeListener when no longer used!
 */
public class GeoLocator extends BroadcastReceiver {

    private static final String TAG = GeoLocator.class.getSimpleName();

    /**
     * Set once by the constructor: the interval (ms) and minimum displacement (meters) for the
     * LocationRequest. The interval is also the timeliness window used by getLastKnownLocation.
     */
    private int minNotificationInterval;
    private int fastestNotificationInterval;
    private int minDistance;

    /**
     * onLocationReceived is invoked from sendLocationUpdate, under the GeoLocator lock, for every
     * callback still reachable.
     */
    public interface LocationCallback {
        public void onLocationReceived(Location loc);

        public void onCachedLocationValueExpired();
    }

    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks
        = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.d(TAG, "Location services connected!");
                // On connect, a cached fix is delivered right away. With no cached fix, the call
                // below finds the client connected and registers a location request.
                lastBestLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                if (lastBestLocation == null) {
                    Log.d(TAG, "Could not fetch last best location, requesting location updates");
                    requestLocationUpdates();
                } else {
                    sendLocationUpdate(lastBestLocation);
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.d(TAG, "Location services suspended");
            }
        };

    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener
        = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // Failure is only logged. The client is then neither connected nor connecting, so
                // the next requestLocationUpdates call tries connect() again.
                Log.d(TAG, "Location services connection failed:" + connectionResult);
            }
        };

    private final com.google.android.gms.location.LocationListener locationListener =
        new com.google.android.gms.location.LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                Log.d(TAG, "Got new location:" + LocationUtils.toString(loc));
                // The delivered location is stored. Updates are
                // then removed, so each registered request yields at most one fix. Callbacks
                // receive locations only through sendLocationUpdate.
                lastBestLocation = loc;
                Log.d(TAG, "Got new best location:" + lastBestLocation);
                // Clearing the request here also resets isUpdating while connected, so a later
                // requestLocationUpdates can register a fresh single-fix request.
                removeUpdates();
                sendLocationUpdate(lastBestLocation);
            }
        };

    /**
     * Cached fix shared by onConnected, the location listener, requestLocationUpdates and
     * getLastKnownLocation; it may be null until the provider has a location.
     */
    private Location lastBestLocation;

    private GoogleApiClient googleApiClient;

    public GeoLocator(Context ctx, int minIntervalMs, int fastestIntervalMs, int minDistanceInMeters) {
        minNotificationInterval = minIntervalMs;
        fastestNotificationInterval = fastestIntervalMs;
        minDistance = minDistanceInMeters;
        Log.d(TAG, "min notification interval:"+minIntervalMs+" distance:"+minDistance);
        // The client is built here but not connected; the first requestLocationUpdates call
        // connects it.
        googleApiClient = new GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Loops skip references whose callback has been garbage-collected, but such entries stay in
     * the list, so the isEmpty checks still count them.
     */
    private final CopyOnWriteArrayList<WeakReference<LocationCallback>> locationListeners = new CopyOnWriteArrayList<WeakReference<LocationCallback>>();

    /**
     * Add location callback that will be notified of location updates. 
     * Make sure you remove your callback once not needed anymore with removeListener.
     * @param callback Callback.
     */
    public synchronized void addListener(final LocationCallback callback) {
        // Matching uses equals on live callbacks, so adding an equal callback twice leaves a
        // single entry.
        boolean exists = false;
        for(WeakReference<LocationCallback> locCallbackRef: locationListeners) {
            LocationCallback cb = locCallbackRef.get();
            if(cb != null && cb.equals(callback)) {
                exists = true;
                break;
            }
        }
        if(!exists) {
            locationListeners.add(new WeakReference<LocationCallback>(callback));
        }
    }

    /**
     * Remove location callback after no longer interested in location; also good for memory leaks.
     * @param callback Callback.
     */
    public synchronized void removeListener(final LocationCallback callback) {
        WeakReference<LocationCallback> removalCandidate = null;
        for(WeakReference<LocationCallback> locCbRef : locationListeners) {
            LocationCallback cb = locCbRef.get();
            if(cb != null && cb.equals(callback)) {
               removalCandidate = locCbRef;
               break;
            }
        }
        if(removalCandidate != null) {
            locationListeners.remove(removalCandidate);
        }
        // Emptying the list removes the pending request but leaves the client connected;
        // stopLocationUpdates is what disconnects.
        if(locationListeners.isEmpty()) {
            removeUpdates();
        }
    }

    /**
     * Guards against registering a second request on the shared listener. It is set only after a
     * request is registered, and cleared by removeUpdates (while connected) or
     * stopLocationUpdates.
     */
    private volatile boolean isUpdating = false;

    public synchronized void requestLocationUpdates() {
        Log.d(TAG, "Request location updates, min interval:"+minNotificationInterval+" distance:"+minDistance);
        // Example: on the first call the client is idle, so it only connects and returns with
        // isUpdating still false; onConnected finishes the work.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        } else {
            // With a cached fix available, it is delivered directly and no request is registered.
            lastBestLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastBestLocation != null) {
                sendLocationUpdate(lastBestLocation);
            } else {
                if(!isUpdating) {
                    // The request uses balanced power, minNotificationInterval as interval,
                    // minDistance meters as smallest displacement and fastestNotificationInterval
                    // as fastest interval; e.g. 60000, 10000 and 50 from the constructor.
                    LocationRequest locationRequest = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setInterval(minNotificationInterval)
                            .setSmallestDisplacement(minDistance)
                            .setFastestInterval(fastestNotificationInterval);

                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    isUpdating = true;
                }
                else {
                    Log.d(TAG, "Already updating...");
                }
            }
        }
        Log.d(TAG, "Requesting location updates new state is updating:" + isUpdating);
    }

    private synchronized void refreshRequestingLocationUpdates() {
        // Stopping disconnects the client, so the following request reconnects, and onConnected
        // delivers or re-registers.
        stopLocationUpdates();
        requestLocationUpdates();
    }

    public synchronized void stopLocationUpdates() {

        Log.d(TAG, "Geolocator stop updates...");
        // Updates are removed before disconnecting because removeUpdates acts only while the
        // client is connected.
        if(isUpdating) {
            removeUpdates();
            isUpdating = false;
        }
        else {
            Log.d(TAG,"Geolocator was not updating!");
        }

        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }

        Log.d(TAG, "Requesting stop updates new state:" + isUpdating);
    }

    private synchronized void sendLocationUpdate(Location location) {
        Log.d(TAG, "Sending location update for location :" + LocationUtils.toString(location));
        // A null location reaches no callback and does not trigger the empty-list stop below.
        if(location == null) {
            return;
        }

        for(WeakReference<LocationCallback> listenerRef : locationListeners) {
            LocationCallback cb = listenerRef.get();
            if(cb != null) {
                cb.onLocationReceived(location);
            }
        }

        // With no callbacks left, the request is removed and the client disconnected; the nested
        // synchronized call reuses the lock already held.
        if(locationListeners.isEmpty()) {
            stopLocationUpdates();
        }
    }
    
    /**
     * Return last known location computed by the location services from available sensors.
     * If the cached location is not timely and the client is connected, it is refreshed from the fused location provider first.
     * @return last known location, may be null
     */
    public synchronized Location getLastKnownLocation() {
        
        // if last location was too old, fetch the latest one from location services
        if(!LocationUtils.isLocationTimely(minNotificationInterval, lastBestLocation) && googleApiClient.isConnected()) {
            // getLastLocation may return null, which then replaces the cached value.
            lastBestLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        return lastBestLocation;
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if(intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            Log.d(TAG, LocationManager.PROVIDERS_CHANGED_ACTION);
            synchronized(this) {
                // and refresh when the user disables location sources
                // or enables new ones
                if(isUpdating) {
                    // While isUpdating is true and the client is connected, this call delivers the
                    // provider's last location if there is one, otherwise it only logs; it
                    // registers no second request.
                    requestLocationUpdates();
                }
            }
        }
    }

    private synchronized void removeUpdates() {
        // Exceptions from removal are logged and swallowed, leaving isUpdating unchanged; when
        // disconnected nothing is removed and the flag also stays as it was.
        try {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                isUpdating = false;
            }
        }
        catch (Exception exp) {
            Log.e(TAG, "Location services remove updates failed", exp);
        }
    }
}
