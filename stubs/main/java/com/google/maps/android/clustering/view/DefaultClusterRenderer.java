// Stand-in for android-maps-utils' DefaultClusterRenderer: draws a ClusterManager's items, each as
// its own marker in the manager's marker collection. render(items) removes the markers of items no
// longer there and, for each new item, fills MarkerOptions (position first) through
// onBeforeClusterItemRendered, adds the marker, then calls onClusterItemRendered. getMarker(item)
// and getClusterItem(marker) map between the two (the latter for the manager's click routing).
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final ClusterManager<T> clusterManager;
    private final Map<T, Marker> markers = new LinkedHashMap<T, Marker>();

    public DefaultClusterRenderer(final Context context, final GoogleMap map, final ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    protected void onBeforeClusterItemRendered(final T item, final MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(final T clusterItem, final Marker marker) {
    }

    public Marker getMarker(final T clusterItem) {
        return this.markers.get(clusterItem);
    }

    public T getClusterItem(final Marker marker) {
        for (Map.Entry<T, Marker> entry : this.markers.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * This stub applies changes at once. The library's renderer animates marker changes.
     */
    public void render(final Set<T> items) {
        for (T item : new ArrayList<T>(this.markers.keySet())) {
            if (!items.contains(item)) {
                this.clusterManager.getMarkerCollection().remove(this.markers.remove(item));
            }
        }
        for (T item : items) {
            if (!this.markers.containsKey(item)) {
                MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, markerOptions);
                Marker marker = this.clusterManager.getMarkerCollection().addMarker(markerOptions);
                this.markers.put(item, marker);
                onClusterItemRendered(item, marker);
            }
        }
    }
}
