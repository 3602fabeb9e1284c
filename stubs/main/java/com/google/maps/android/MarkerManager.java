// Stand-in for android-maps-utils' MarkerManager: groups a map's markers into collections, each with
// its own info window adapter; as the map's info window adapter it asks the adapter of the
// collection that holds the marker. Used by the stand-in ClusterManager.
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Only the info window adapter role is kept, while android-maps-utils' MarkerManager also hands
 * marker clicks, info window clicks and drags to the listeners of the marker's collection.
 */
public class MarkerManager implements GoogleMap.InfoWindowAdapter {

    private final GoogleMap map;
    private final List<Collection> collections = new ArrayList<Collection>();

    public MarkerManager(final GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        Collection collection = new Collection();
        this.collections.add(collection);
        return collection;
    }

    private Collection collectionOf(final Marker marker) {
        for (Collection collection : this.collections) {
            if (collection.markers.contains(marker)) {
                return collection;
            }
        }
        return null;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        Collection collection = collectionOf(marker);
        if (collection != null && collection.infoWindowAdapter != null) {
            return collection.infoWindowAdapter.getInfoWindow(marker);
        }
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        Collection collection = collectionOf(marker);
        if (collection != null && collection.infoWindowAdapter != null) {
            return collection.infoWindowAdapter.getInfoContents(marker);
        }
        return null;
    }

    public class Collection {

        private final Set<Marker> markers = new LinkedHashSet<Marker>();
        private GoogleMap.InfoWindowAdapter infoWindowAdapter;

        public Marker addMarker(final MarkerOptions options) {
            Marker marker = map.addMarker(options);
            this.markers.add(marker);
            return marker;
        }

        public boolean remove(final Marker marker) {
            if (this.markers.remove(marker)) {
                marker.remove();
                return true;
            }
            return false;
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(this.markers);
        }

        public void setOnInfoWindowAdapter(final GoogleMap.InfoWindowAdapter adapter) {
            this.infoWindowAdapter = adapter;
        }
    }
}
