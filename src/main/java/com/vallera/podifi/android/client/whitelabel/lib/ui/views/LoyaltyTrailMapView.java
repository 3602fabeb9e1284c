/*
 * Shows the stamps of a loyalty trail as colored map markers and reports taps on a marker's info
 * window to a navigator. init must run first: it creates the site and marker maps and sets up the
 * map's listeners and custom info window. update then rebuilds every marker from the scheme's
 * stamp collections, recording each site's collection state in sitesMap and its marker under the
 * site key in markersMap. When the map loads or first lays out, the camera is fitted to the
 * recorded site locations, and a tap on an info window looks the site up through both maps before
 * passing it on.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;
import com.vallera.podifi.android.sdk.model.Site;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoyaltyTrailMapView extends MapView {

	private final static String TAG = LoyaltyTrailMapView.class.getSimpleName();

	/**
	 * Lifecycle state set by callers through setState; this class itself only sets UNKNOWN, in
	 * each constructor.
	 */
	public static enum LoyaltyTrailMapViewState {
		UNKNOWN, CREATED, RESUMED, PAUSED, DESTROYED;
	}

	/**
	 * How a site's stamp shows on the map; it picks the marker hue and whether a tap supplies a
	 * barcode.
	 */
	private static enum TrailMapCollectionState {
		COLLECTED, AVAILABLE, NOT_YET_AVAILABLE;
	}

	public static interface LoyaltyTrailMapViewNavigator {
		void onLoyaltyTrailMapViewSiteClicked(Site site, String barcode);
	}

	/**
	 * State of every site that got a marker, keyed by Site; also the source of locations for the
	 * camera bounds.
	 */
	private Map<Site, TrailMapCollectionState> sitesMap;
	/**
	 * Marker for each site, keyed by site key; a later site with the same key replaces the earlier
	 * entry while both markers stay on the map.
	 */
	private Map<String, Marker> markersMap;
	private LoyaltyTrailMapViewState state;
	/**
	 * Held weakly so this view does not keep the navigator alive; once the reference is cleared,
	 * clicks are dropped.
	 */
	private WeakReference<LoyaltyTrailMapViewNavigator> navigatorRef;
	private LoyaltyScheme loyaltyScheme;

	/**
	 * Maps the tapped marker back to its site in two steps, by marker id to site key and then by
	 * key to the Site, since sitesMap is keyed by Site objects. It reads navigatorRef, so
	 * setNavigator must have been called first.
	 */
	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			Log.d(TAG, "On marker click! id:" + marker.getId() + " markers map size:" + markersMap.size());
			Site s = null;

			String siteKey = null;
			for (Map.Entry<String, Marker> entry : markersMap.entrySet()) {
				Log.d(TAG, "marker entry key:" + entry.getKey() + " value id:" + entry.getValue().getId());
				if (entry.getValue().getId().equals(marker.getId())) {
					siteKey = entry.getKey();
					Log.d(TAG, "Marker's site key:" + siteKey);
					break;
				}
			}
			Log.d(TAG, "Site key from markers map:" + siteKey);

			if (siteKey != null) {
				for (Site st : sitesMap.keySet()) {
					if (st.getSiteKey().equals(siteKey)) {
						s = st;
						break;
					}
				}
			}

			LoyaltyTrailMapViewNavigator navigator = navigatorRef.get();
			if (navigator != null) {
				String barcodeStr = null;
				// Only an AVAILABLE stamp gets the scheme's transaction id as barcode; collected
				// and not yet available stamps get null.
				if (s != null && sitesMap.get(s) != null) {
					if (TrailMapCollectionState.AVAILABLE == sitesMap.get(s)) {
						barcodeStr = loyaltyScheme.getLoyaltyPoints().getTransactionId();
					} else {
						barcodeStr = null;
					}
				}
				// If no site matches the marker, the navigator is not called at all.
				if (s != null) {
					navigator.onLoyaltyTrailMapViewSiteClicked(s, barcodeStr);
				}
			}
		}
	};

	public void setState(LoyaltyTrailMapViewState state) {
		this.state = state;
	}

	public LoyaltyTrailMapViewState getState() {
		return state;
	}

	public LoyaltyTrailMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setState(LoyaltyTrailMapViewState.UNKNOWN);
	}

	public LoyaltyTrailMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setState(LoyaltyTrailMapViewState.UNKNOWN);
	}

	public LoyaltyTrailMapView(Context context, GoogleMapOptions options) {
		super(context, options);
		setState(LoyaltyTrailMapViewState.UNKNOWN);
	}

	public LoyaltyTrailMapView(Context context) {
		super(context);
		setState(LoyaltyTrailMapViewState.UNKNOWN);
	}

	public void setNavigator(LoyaltyTrailMapViewNavigator navigator) {
		navigatorRef = new WeakReference<LoyaltyTrailMapViewNavigator>(navigator);
	}

	/**
	 * Must be called before update, which clears the maps created here. If getMap returns null
	 * nothing else is set up, and addMarkerForSite then adds no markers.
	 */
	public void init(WhiteLabelApplication application) {
		sitesMap = new HashMap<Site, TrailMapCollectionState>();
		markersMap = new HashMap<String, Marker>();
		final GoogleMap map = getMap();

		if (map != null) {
			map.setMyLocationEnabled(true);
			map.setBuildingsEnabled(true);
			LayoutInflater inflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			MapViewInfoWindowAdapter infoWindowAdapter = new MapViewInfoWindowAdapter(inflater);
			map.setInfoWindowAdapter(infoWindowAdapter);
			map.setOnInfoWindowClickListener(infoWindowClickListener);
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition cpos) {
					Log.d(TAG, "Camera update:---------------");
					Log.d(TAG, "Zoom:" + cpos.zoom);
					Log.d(TAG, "Target:" + cpos.target.latitude + "," + cpos.target.longitude);
					Log.d(TAG, "Tilt:" + cpos.tilt);
					Log.d(TAG, "Bearing:" + cpos.bearing);
				}
			});
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					handleOnMapLoaded(map);
				}
			});
			// The camera is fitted both on map load and on the first global layout, so it may move
			// twice; the layout listener removes itself so it runs once.
			if (getViewTreeObserver().isAlive()) {
				getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						Log.d(TAG, "onGlobalLayout()");
						// The removal method was renamed in Jelly Bean, so older platforms need
						// the old name.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						handleOnMapLoaded(map);
					}
				});
			}
		}
	}

	/**
	 * Builds bounds around every site location in sitesMap and moves the camera to show them all
	 * with no padding.
	 */
	private void handleOnMapLoaded(final GoogleMap map) {
		LatLngBounds.Builder boundsCreator = new LatLngBounds.Builder();

		boolean hasEntries = false;
		for (Map.Entry<Site, TrailMapCollectionState> entry : sitesMap.entrySet()) {
			Location l = entry.getKey().getLocation();
			if (l != null) {
				boundsCreator.include(new LatLng(l.getLatitude(), l.getLongitude()));
				hasEntries = true;
			}
		}

		// LatLngBounds.Builder.build throws when no point was included, so the move is skipped
		// when no site has a location, for example before update runs.
		if (hasEntries) {
			// Change the map to show the latlng bounds accordingly
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsCreator.build(), 0));
		}

	}

	/**
	 * Claims the touch stream for the map while a finger is down so an enclosing scrolling view
	 * does not take over map gestures, then lets the parent intercept again on release. It returns
	 * true whatever the map's own dispatch returned.
	 */
	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		final int action = ev.getAction();
		Log.d(TAG, "Dispatch touch event:" + ev.getAction());
		Log.d(TAG, "Parent:" + getParent());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Disallow parent views from intercepting touch events
			getParent().requestDisallowInterceptTouchEvent(true);
			break;

		case MotionEvent.ACTION_UP:
			// Allow parent views to resume normal touch event handling
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		default:
			break;
		}

		// Continue with the default event dispatch cycle so that the map
		// responds to the event
		super.dispatchTouchEvent(ev);
		return true;
	}

	/**
	 * Replaces all markers with ones for the given scheme; the scheme is stored first because
	 * getCollectionState and the click listener read it.
	 */
	public void update(LoyaltyScheme loyaltyScheme) {
		final GoogleMap map = getMap();
		this.loyaltyScheme = loyaltyScheme;
		sitesMap.clear();
		markersMap.clear();
		if (map != null) {
			map.clear();
		}
		List<LoyaltySchemeBalanceStampCollection> colList = loyaltyScheme.getLoyaltyPoints().getStampCollection();

		for (LoyaltySchemeBalanceStampCollection col : colList) {
			Site site = col.getSite();
			addMarkerForSite(col, map, site);
		}
	}

	private void addMarkerForSite(LoyaltySchemeBalanceStampCollection collection, final GoogleMap map, Site site) {
		Location loc = site.getLocation();
		String name = site.getName();
		// Sites lacking a location or name, or any site when there is no map, get no marker and no
		// sitesMap entry, so they neither appear, count toward the bounds nor respond to clicks.
		if (loc != null && name != null && map != null) {
			MarkerOptions mo = new MarkerOptions();
			mo.position(new LatLng(loc.getLatitude(), loc.getLongitude()));
			mo.title(name);

			TrailMapCollectionState collectionState = getCollectionState(collection);
			// The integer resources give the hue passed to defaultMarker, which takes 0 to 360; 0
			// stays only if no case matches.
			float hueColor = 0.0f;
			switch (collectionState) {
			case AVAILABLE:
				hueColor = getResources().getInteger(R.integer.map_marker_colour_hue_available);
				break;
			case COLLECTED:
				hueColor = getResources().getInteger(R.integer.map_marker_colour_hue_collected);
				break;
			case NOT_YET_AVAILABLE:
				hueColor = getResources().getInteger(R.integer.map_marker_colour_hue_not_yet_available);
				break;
			default:
				break;
			}
			mo.icon(BitmapDescriptorFactory.defaultMarker(hueColor));
			Marker marker = map.addMarker(mo);
			sitesMap.put(site, collectionState);
			markersMap.put(site.getSiteKey(), marker);
		}
	}

	/**
	 * For UNIQUE trails any uncollected stamp is AVAILABLE. For ORDERED trails only the
	 * uncollected stamp with the lowest number is AVAILABLE and the other uncollected ones are
	 * NOT_YET_AVAILABLE. Any other collection type yields COLLECTED.
	 */
	private TrailMapCollectionState getCollectionState(LoyaltySchemeBalanceStampCollection trailStampCollection) {
		TrailMapCollectionState res = TrailMapCollectionState.COLLECTED;
		if (loyaltyScheme.getCollectionType() == LoyaltySchemeCollectionType.ORDERED) {
			if (trailStampCollection.isCollected()) {
				res = TrailMapCollectionState.COLLECTED;
			} else {
				int currentStamp = trailStampCollection.getStamp();
				// -1 means no uncollected stamp seen yet. Example: stamp 1 collected, 2 and 3
				// uncollected; 1 is skipped, 2 sets the lowest, 3 is not lower, so stamp 2 is
				// AVAILABLE and stamp 3 NOT_YET_AVAILABLE.
				int currentLowestUncollectedStamp = -1;
				for (LoyaltySchemeBalanceStampCollection stampCollection : loyaltyScheme.getLoyaltyPoints().getStampCollection()) {
					if (currentLowestUncollectedStamp == -1 && !stampCollection.isCollected()) {
						currentLowestUncollectedStamp = stampCollection.getStamp();
					} else if (currentLowestUncollectedStamp > stampCollection.getStamp() && !stampCollection.isCollected()) {
						currentLowestUncollectedStamp = stampCollection.getStamp();
					}
				}

				if (currentStamp == currentLowestUncollectedStamp) {
					res = TrailMapCollectionState.AVAILABLE;
				} else {
					res = TrailMapCollectionState.NOT_YET_AVAILABLE;
				}
			}
		} else if (loyaltyScheme.getCollectionType() == LoyaltySchemeCollectionType.UNIQUE) {
			if (trailStampCollection.isCollected()) {
				res = TrailMapCollectionState.COLLECTED;
			} else {
				res = TrailMapCollectionState.AVAILABLE;
			}
		}
		return res;
	}
}
