/*
 * Supplies the info window shown above a map marker: a layout inflated from resources with the
 * marker's title as its text.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.vallera.podifi.android.client.whitelabel.lib.R;

public class MapViewInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private final static String TAG = MapViewInfoWindowAdapter.class.getSimpleName();

	private final LayoutInflater inflater;

	public MapViewInfoWindowAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// By returning null here, we tell the map to use the default frame image for the info window
		return null;
	}

	/**
	 * A non-null result here replaces the whole window, frame included, so getInfoContents is not
	 * asked; a new view is inflated on each call.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		Log.d(TAG, "Getting info window...");
		View v = inflater.inflate(R.layout.fragment_sitelocator_infowindow, null);
		TextView tvTitle = (TextView) v.findViewById(R.id.fragment_sitelocator_infowindow_title);
		String siteName = marker.getTitle();
		tvTitle.setText(siteName);

		return v;
	}

}
