// Stand-in for Google Maps' MapView: a plain FrameLayout that holds a stand-in GoogleMap (made in
// onCreate, dropped in onDestroy; getMap() is null outside that span). The map's markers and info
// window are its child views (see GoogleMap). It saves the camera in onSaveInstanceState and
// restores it in onCreate; the map counts as loaded once the view is resumed and laid out.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String TAG = MapView.class.getSimpleName();

    private static final String KEY_CAMERA = MapView.class.getName() + ".camera";

    private GoogleMap map;
    private boolean resumed;

    public MapView(final Context context) {
        super(context);
    }

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This stub ignores the options, while Google Maps applies them to the map.
     */
    public MapView(final Context context, final GoogleMapOptions options) {
        super(context);
    }

    public void onCreate(final Bundle savedInstanceState) {
        if (this.map == null) {
            this.map = new GoogleMap(this);
        }
        Bundle camera = savedInstanceState != null ? savedInstanceState.getBundle(KEY_CAMERA) : null;
        if (camera != null) {
            this.map.restoreCameraPosition(new CameraPosition(
                    new LatLng(camera.getDouble("latitude"), camera.getDouble("longitude")),
                    camera.getFloat("zoom"), camera.getFloat("tilt"), camera.getFloat("bearing")));
        }
    }

    public void onResume() {
        this.resumed = true;
        if (this.map != null) {
            this.map.checkLoaded();
        }
    }

    public void onPause() {
        this.resumed = false;
    }

    public void onDestroy() {
        this.resumed = false;
        if (this.map != null) {
            this.map.destroy();
            this.map = null;
        }
    }

    public void onSaveInstanceState(final Bundle outState) {
        if (this.map != null) {
            CameraPosition position = this.map.getCameraPosition();
            Bundle camera = new Bundle();
            camera.putDouble("latitude", position.target.latitude);
            camera.putDouble("longitude", position.target.longitude);
            camera.putFloat("zoom", position.zoom);
            camera.putFloat("tilt", position.tilt);
            camera.putFloat("bearing", position.bearing);
            outState.putBundle(KEY_CAMERA, camera);
        }
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory: nothing cached to free");
    }

    public GoogleMap getMap() {
        return this.map;
    }

    boolean isResumed() {
        return this.resumed;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.map != null) {
            this.map.checkLoaded();
        }
    }
}
