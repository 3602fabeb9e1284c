// Stand-in for android-maps-utils' ClusterManager: keeps its items and, on cluster() (and when the
// camera's zoom changes), has its renderer draw each item as its own marker in the manager's marker
// collection (no grouping of nearby items). Set as the map's marker click, info window click and
// camera change listener, it routes a click on an item's marker or info window to the item
// listeners; getMarkerManager() is the map's info window adapter for the collection.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final MarkerManager markerManager;
    private final MarkerManager.Collection markerCollection;
    private final Set<T> items = new LinkedHashSet<T>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;
    private float lastZoom = -1.0f;

    public ClusterManager(final Context context, final GoogleMap map) {
        this.markerManager = new MarkerManager(map);
        this.markerCollection = this.markerManager.newCollection();
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public MarkerManager getMarkerManager() {
        return this.markerManager;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return this.markerCollection;
    }

    public void setRenderer(final DefaultClusterRenderer<T> renderer) {
        this.renderer.render(new LinkedHashSet<T>());
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterItemClickListener(final OnClusterItemClickListener<T> listener) {
        this.onClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(final OnClusterItemInfoWindowClickListener<T> listener) {
        this.onClusterItemInfoWindowClickListener = listener;
    }

    public synchronized void addItem(final T item) {
        this.items.add(item);
    }

    public synchronized void addItems(final Collection<T> items) {
        this.items.addAll(items);
    }

    public synchronized void clearItems() {
        this.items.clear();
    }

    public void cluster() {
        Set<T> current;
        synchronized (this) {
            current = new LinkedHashSet<T>(this.items);
        }
        // This stub renders at once on the calling thread. The library clusters and renders
        // asynchronously.
        this.renderer.render(current);
    }

    @Override
    public void onCameraChange(final CameraPosition position) {
        if (position.zoom != this.lastZoom) {
            this.lastZoom = position.zoom;
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        T item = this.renderer.getClusterItem(marker);
        return item != null && this.onClusterItemClickListener != null
                && this.onClusterItemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        T item = this.renderer.getClusterItem(marker);
        if (item != null && this.onClusterItemInfoWindowClickListener != null) {
            this.onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
