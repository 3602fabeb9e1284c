// Stand-in for Google Maps' GoogleMap, the map shown by a (stand-in) MapView. It keeps the markers
// added, the camera and the settings and listeners set, and calls the listeners as the real map
// does, so the app's own logic runs:
// - each marker is a small child view of the MapView (tag: its Marker; content description: its
//   title; colour: its icon's hue), placed by Web Mercator projection from the camera. Clicking it
//   (View.performClick) calls the marker click listener; unless that consumes the click, the camera
//   centres on the marker and its info window opens;
// - Marker.showInfoWindow() asks the info window adapter for getInfoWindow, else getInfoContents,
//   else shows the title, and adds that view to the MapView; clicking it calls the info window
//   click listener;
// - moveCamera applies the update for the view's size and then calls the camera change listener;
// - the map-loaded callback is posted on the main looper once the MapView is resumed and laid out.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final String TAG = GoogleMap.class.getSimpleName();

    private static final int MARKER_SIZE_DP = 20;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MapMarker> markers = new ArrayList<MapMarker>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), CameraUpdate.MIN_ZOOM, 0.0f, 0.0f);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled;
    private boolean loaded;
    private int nextMarkerId;
    private View infoWindowView;

    private final Runnable mapLoadedTask = new Runnable() {
        @Override
        public void run() {
            if (onMapLoadedCallback != null) {
                onMapLoadedCallback.onMapLoaded();
            }
        }
    };

    GoogleMap(final MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Only stores the flag in this stub; the real map throws SecurityException when location
     * permission has not been granted.
     */
    public void setMyLocationEnabled(final boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(final boolean enabled) {
        this.buildingsEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return this.uiSettings;
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        this.onMapLoadedCallback = callback;
        if (this.loaded && callback != null) {
            this.handler.post(this.mapLoadedTask);
        }
    }

    public void moveCamera(final CameraUpdate update) {
        moveCameraTo(update.apply(this.cameraPosition, this.mapView.getWidth(), this.mapView.getHeight(),
                getDensity()));
    }

    public Marker addMarker(final MarkerOptions options) {
        MapMarker marker = new MapMarker("m" + this.nextMarkerId++, options);
        this.markers.add(marker);
        this.mapView.addView(marker.view);
        marker.place();
        return marker;
    }

    public void clear() {
        for (MapMarker marker : new ArrayList<MapMarker>(this.markers)) {
            marker.remove();
        }
    }

    private void moveCameraTo(final CameraPosition position) {
        this.cameraPosition = position;
        Log.d(TAG, "Camera moved to " + position);
        for (MapMarker marker : this.markers) {
            marker.place();
        }
        if (this.onCameraChangeListener != null) {
            this.onCameraChangeListener.onCameraChange(position);
        }
    }

    private float getDensity() {
        return this.mapView.getResources().getDisplayMetrics().density;
    }

    private void hideInfoWindow() {
        if (this.infoWindowView != null) {
            this.mapView.removeView(this.infoWindowView);
            this.infoWindowView = null;
        }
    }

    /** Called by the MapView when it is resumed or laid out. */
    void checkLoaded() {
        for (MapMarker marker : this.markers) {
            marker.place();
        }
        if (!this.loaded && this.mapView.isResumed() && this.mapView.getWidth() > 0 && this.mapView.getHeight() > 0) {
            this.loaded = true;
            this.handler.post(this.mapLoadedTask);
        }
    }

    /** Called by the MapView's onDestroy. */
    void destroy() {
        this.handler.removeCallbacks(this.mapLoadedTask);
        clear();
        this.loaded = false;
    }

    CameraPosition getCameraPosition() {
        return this.cameraPosition;
    }

    void restoreCameraPosition(final CameraPosition position) {
        this.cameraPosition = position;
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + this.cameraPosition + ", markers=" + this.markers.size() + ", myLocationEnabled="
                + this.myLocationEnabled + ", buildingsEnabled=" + this.buildingsEnabled + ", " + this.uiSettings + "}";
    }

    private final class MapMarker extends Marker {

        private final View view;

        MapMarker(final String id, final MarkerOptions options) {
            super(id, options);
            int size = Math.round(MARKER_SIZE_DP * getDensity());
            this.view = new View(mapView.getContext());
            this.view.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
            this.view.setBackgroundColor(getIconColor());
            this.view.setContentDescription(getTitle());
            this.view.setTag(this);
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onClicked();
                }
            });
        }

        /** Puts the view's centre on the marker's point as projected from the camera. */
        void place() {
            double worldSize = CameraUpdate.TILE_SIZE_DP * getDensity() * Math.pow(2.0, cameraPosition.zoom);
            LatLng target = cameraPosition.target;
            // This stub has no horizontal wrap and ignores tilt and bearing, unlike the real map,
            // which repeats the world east and west and rotates and tilts the view; a marker at
            // longitude 179 with the camera at -179 lands almost a whole world away (0.997 - 0.003
            // of the world width).
            double dx = (CameraUpdate.worldX(getPosition().longitude) - CameraUpdate.worldX(target.longitude)) * worldSize;
            double dy = (CameraUpdate.worldY(getPosition().latitude) - CameraUpdate.worldY(target.latitude)) * worldSize;
            int size = this.view.getLayoutParams().width;
            this.view.setTranslationX((float) (mapView.getWidth() / 2.0 + dx - size / 2.0));
            this.view.setTranslationY((float) (mapView.getHeight() / 2.0 + dy - size / 2.0));
            if (infoWindowView != null && infoWindowView.getTag() == this) {
                infoWindowView.setTranslationX(this.view.getTranslationX());
                // The window sits just below the marker in this stub; the real map draws it above
                // the marker, anchored to it.
                infoWindowView.setTranslationY(this.view.getTranslationY() + size);
            }
        }

        private void onClicked() {
            Log.d(TAG, "Marker clicked: " + this);
            if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(this)) {
                return;
            }
            // The camera jumps at once here; the real map's default click animates it.
            moveCameraTo(new CameraPosition(getPosition(), cameraPosition.zoom, cameraPosition.tilt,
                    cameraPosition.bearing));
            showInfoWindow();
        }

        @Override
        public void showInfoWindow() {
            if (!markers.contains(this)) {
                return;
            }
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(this);
                if (window == null) {
                    // getInfoContents is used as the whole window in this stub; the real map puts
                    // it inside its default frame.
                    window = infoWindowAdapter.getInfoContents(this);
                }
            }
            if (window == null) {
                if (getTitle() == null) {
                    return;
                }
                // Only the title is shown here; the real default window also shows the snippet.
                TextView titleView = new TextView(mapView.getContext());
                titleView.setText(getTitle());
                window = titleView;
            }
            hideInfoWindow();
            window.setTag(this);
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(MapMarker.this);
                    }
                }
            });
            infoWindowView = window;
            // The view is added live in this stub; the real map draws it as an image, so later
            // changes to it, or buttons inside it, have no effect there.
            mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            place();
        }

        @Override
        public void remove() {
            if (markers.remove(this)) {
                if (infoWindowView != null && infoWindowView.getTag() == this) {
                    hideInfoWindow();
                }
                mapView.removeView(this.view);
                setVisible(false);
            }
        }
    }
}
