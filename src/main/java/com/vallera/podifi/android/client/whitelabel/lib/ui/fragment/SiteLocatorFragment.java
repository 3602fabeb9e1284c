/*
 * Shows the sites held in the app's displayable cache as clustered map markers, lets the user
 * search for sites from an action bar autocomplete box, and opens a site's detail when its marker
 * info window is tapped. onCreate builds the main-looper marker handler and the search result
 * listener, and onCreateView wires the map, cluster manager, renderer and camera listeners. While
 * the fragment is resumed, cache updates and a delayed start message both reach generateMarkers
 * through that handler. The argument bundle carries state across navigation: showSiteDetail sets
 * the saved-location flag and a marker site key, handleMapLoaded uses the flag, and
 * generateMarkers consumes the key once.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.model.ClusterableSite;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.MapViewInfoWindowAdapter;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ConfigurationUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FlurryHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;
import com.vallera.podifi.android.sdk.model.Site;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteLocatorFragment extends BaseFragment {

    private static final String TAG = SiteLocatorFragment.class.getSimpleName();

    /**
     * Argument key for the flag that makes handleMapLoaded restore the camera from preferences;
     * onResume copies it into mUseLastSavedLocation and showSiteDetail sets it to true.
     */
    private static final String KEY_USE_LAST_SAVED_LOCATION = SiteLocatorFragment.class
            .getName() + ".useSavedLocation";
    /**
     * Argument key for the site key whose marker info window is reopened; generateMarkers reads it
     * and removes it, so it takes effect once.
     */
    private static final String KEY_SAVED_MARKER_SITE_KEY = SiteLocatorFragment.class
            .getName() + ".savedMarkerSiteKey";

    /**
     * Fallback zoom passed to ConfigurationUtils.getResFloat when centering on a chosen site in
     * showSiteOnMap.
     */
    private static final float DEFAULT_SEARCH_ZOOM = 14.0f;
    /**
     * Fallback coordinates passed with the start-state dimen resources, used only when there is
     * neither a saved nor a last known location.
     */
    private static final float DEFAULT_START_LAT = 0.0f;
    private static final float DEFAULT_START_LON = 0.0f;

    /**
     * Message code for marker generation; generateMarkers removes every queued message with this
     * code, so several pending requests collapse into one run.
     */
    private static final int MESSAGE_WHAT_GENERATE_MARKERS = 1;

    /**
     * Looked up in onCreateView and used to show and hide the soft keyboard for mSearchView.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Both are created in onCreateView only when the MapView and its GoogleMap exist; otherwise
     * they stay null.
     */
    private ClusterManager<ClusterableSite> mClusterManager;
    private ClusterableSiteClusterRenderer mClusterRenderer;

    /**
     * Assigned in onCreateOptionsMenu from the search item's action view, so it is null until the
     * menu is created; hideKeyboard checks for that.
     */
    private AutoCompleteTextView mSearchView;
    private MapView mMapView;

    /**
     * Created in onCreate; on a successful search it refills mSearchedSiteList and mSearchAdapter
     * in the same order.
     */
    private FragmentMessageListener<SearchResultMessage> mSearchFilterResultListener;
    /**
     * Dropdown adapter for mSearchView; its getFilter returns SiteFilter, so typing starts a
     * remote search instead of filtering local items.
     */
    ArrayAdapter<Site> mSearchAdapter;
    /**
     * Created lazily by the adapter's getFilter and then reused for every call.
     */
    private Filter mFilter;
    private MenuItemCompat.OnActionExpandListener mMenutItemExpandListener;
    /**
     * Re-read from the arguments on each onResume and used by handleMapLoaded to pick between the
     * saved camera and a computed one.
     */
    private boolean mUseLastSavedLocation;

    /**
     * Runs marker generation on the main looper; built in onCreate before onResume or the cache
     * observer can post to it.
     */
    private Handler mGenerateMarkersHandler;

    /**
     * Registered in onResume and removed in onPause; on a site update it posts a message instead
     * of calling generateMarkers directly, so the work runs on the main looper.
     */
    private final DisplayableCache.DisplayableCacheObserver dispCacheObserver =
            new DisplayableCache.DisplayableCacheObserverAdapter() {
        @Override
        public void onSitesUpdated() {
            Log.d(TAG, "onSitesUpdated()");
            mGenerateMarkersHandler.sendMessage(mGenerateMarkersHandler
                    .obtainMessage(MESSAGE_WHAT_GENERATE_MARKERS));
        }
    };

    /**
     * Latest search results, replaced under SEARCHED_SITES_LOCK; its order matches mSearchAdapter,
     * so a dropdown position maps straight to a site.
     */
    List<Site> mSearchedSiteList = new ArrayList<Site>();
    private final Object SEARCHED_SITES_LOCK = new Object();
    /**
     * Items currently given to the cluster manager; rebuilt by generateMarkers and searched by
     * site key in showMarkerInfoWindow and showSiteOnMap.
     */
    private Set<ClusterableSite> mClusterableSites = new HashSet<ClusterableSite>();
    /**
     * Site to center on during the next onResume; onPause clears it, so it is shown once.
     */
    private Site mInitiallyZoomedSite;

    /**
     * This factory sets the same argument bundle as newInstance(false). The zoomed site is held
     * in a field, not in the arguments.
     */
    public static SiteLocatorFragment newInstance(Site zoomedSite) {
        SiteLocatorFragment slf = newInstance(false);
        slf.mInitiallyZoomedSite = zoomedSite;
        return slf;
    }

    public SiteLocatorFragment() {
    }

    public static SiteLocatorFragment newInstance() {
        return newInstance(false);
    }

    /**
     * All three factories end here, so fragments built through them always have arguments holding
     * both keys, which onResume, showSiteDetail and generateMarkers read.
     */
    public static SiteLocatorFragment newInstance(boolean useLastSavedLocation) {
        SiteLocatorFragment fragment = new SiteLocatorFragment();
        Bundle argBundle = new Bundle();
        argBundle.putBoolean(KEY_USE_LAST_SAVED_LOCATION, useLastSavedLocation);
        // initially no saved marker site key when first creating the fragment
        argBundle.putString(KEY_SAVED_MARKER_SITE_KEY, null);
        fragment.setArguments(argBundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "OnCreateView()");
        View v = inflater.inflate(R.layout.fragment_sitelocator, container, false);
        mMapView = (MapView) v.findViewById(R.id.fragment_sitelocator_mapview);
        // Tapping the info window of a single site marker opens that site's detail through
        // showSiteDetail.
        OnClusterItemInfoWindowClickListener<ClusterableSite> clusterItemInfoWindowClickListener =
                new OnClusterItemInfoWindowClickListener<ClusterableSite>() {
            @Override
            public void onClusterItemInfoWindowClick(ClusterableSite clusterableSite) {
                Log.d(TAG, "Cluster item info window clicked!");
                SiteLocatorFragment.this
                        .showSiteDetail(clusterableSite.getSite());
            }
        };

        // setup the map and the search view
        mInputMethodManager = (InputMethodManager) getApp()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        MapViewInfoWindowAdapter infoWindowAdapter = new MapViewInfoWindowAdapter(
                getAct().getLayoutInflater());

        // The stock layout and text id passed here are not used for rows: getView inflates its own
        // dropdown layout and fills two text views.
        mSearchAdapter = new ArrayAdapter<Site>(getAct(),
                android.R.layout.activity_list_item,
                android.R.id.text1) {

            @Override
            public View getView(int position,
                    View convertView,
                    ViewGroup parent) {

                // Reuses the recycled row when one is given and inflates a new one only when it is
                // null.
                if (convertView == null) {
                    LayoutInflater inflater = getAct()
                            .getLayoutInflater();
                    convertView = inflater
                            .inflate(
                                    R.layout.fragment_sitelocator_searchdropdown,
                                    parent,
                                    false);
                }

                TextView siteName = (TextView) convertView
                        .findViewById(R.id.search_item_venue_name);
                TextView siteAddress = (TextView) convertView
                        .findViewById(R.id.search_item_venue_address);

                Site site = getItem(position);
                // Tags the row with its Site, so the row view itself identifies the item it shows.
                convertView.setTag(site);

                CharSequence name = highlightText(site.getName());
                // The second line shows the city, or an empty string when the site has no address.
                CharSequence address = highlightText(
                        site.getAddress() != null ?
                                site.getAddress().getCity() : "");

                siteName.setText(name);
                siteAddress.setText(address);

                return convertView;
            }

            @Override
            public Filter getFilter() {
                if (mFilter == null) {
                    mFilter = new SiteFilter();
                }

                return mFilter;
            }
        };

        // Opening the search item focuses the box and shows the keyboard; closing it hides the
        // keyboard.
        mMenutItemExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG, "onMenuItemActionExpand");
                // Created on the calling thread, the UI thread for menu callbacks, so the delayed
                // runnable touches views on that thread.
                Handler handler = new Handler();
                // wait for the menu item expand animation to complete
                // before opening the keyboard
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            mSearchView.requestFocus();
                            mInputMethodManager.showSoftInput(mSearchView,
                                    InputMethodManager.SHOW_IMPLICIT);
                            // Reopens the dropdown only when earlier search results are still in
                            // the adapter.
                            if (mSearchAdapter.getCount() > 0) {
                                mSearchView.showDropDown();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception when requesting focus and opening keyboard");
                        }
                    }
                }, 500);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideKeyboard();
                return true;
            }
        };

        // Saves each camera target and zoom to preferences; handleMapLoaded reads them back when
        // mUseLastSavedLocation is true.
        OnCameraChangeListener cameraChangeListner = new OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cpos) {
                Log.d(TAG, "Camera update:---------------");
                Log.d(TAG, "Zoom:" + cpos.zoom);
                Log.d(TAG, "Target:" + cpos.target.latitude + "," + cpos.target.longitude);
                Log.d(TAG, "Tilt:" + cpos.tilt);
                Log.d(TAG, "Bearing:" + cpos.bearing);
                // The provider string is only a label; just the latitude and longitude are stored.
                Location loc = new Location("" + SiteLocatorFragment.class.getSimpleName());
                loc.setLatitude(cpos.target.latitude);
                loc.setLongitude(cpos.target.longitude);
                getApp().getPreferences().setMapLastLocation(loc);
                getApp().getPreferences().setMapLastZoom(cpos.zoom);
            }
        };

        // initialize the map
        Log.d(TAG, "map view:" + mMapView);
        // With no MapView nothing below runs and the cluster fields stay null; when the view is
        // present, it must get onCreate here and the later lifecycle calls forwarded in onResume,
        // onPause, onDestroy, onSaveInstanceState and onLowMemory.
        if (mMapView != null) {
            mMapView.onCreate(savedInstanceState);
            MapsInitializer.initialize(getApp());
            // When getMap returns null, no cluster manager, renderer or listeners are set up.
            final GoogleMap map = mMapView.getMap();

            if (map != null) {
                mClusterManager = new ClusterManager<ClusterableSite>(getAct(), map);
                mClusterRenderer = new ClusterableSiteClusterRenderer(getActivity(), map,
                        mClusterManager);
                mClusterManager.setRenderer(mClusterRenderer);

                //set the cluster marker info window click listener
                mClusterManager.setOnClusterItemInfoWindowClickListener(
                        clusterItemInfoWindowClickListener);
                mClusterManager
                        .setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterableSite>() {
                    @Override
                    public boolean onClusterItemClick(ClusterableSite clusterableSite) {
                        Log.d(TAG, "Cluser item clicked:" + clusterableSite);
                        //return true if the listener has consumed the event (i.e. the default behavior should not occur).
                        return false;
                    }
                });

                // The map keeps one listener per event, so info window clicks, the info window
                // adapter and marker clicks go to the cluster manager, which passes them on to its
                // marker collections.
                map.setOnInfoWindowClickListener(mClusterManager);
                map.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                // Item markers use MapViewInfoWindowAdapter for their info window content.
                mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(
                        infoWindowAdapter);

                // Both this callback and the layout listener below call handleMapLoaded, so the
                // camera is placed as soon as either fires.
                map.setOnMapLoadedCallback(new OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        handleMapLoaded(map);
                    }
                });
                // The layout listener removes itself on its first call so it runs once; the
                // version check picks removeGlobalOnLayoutListener below Jelly Bean, where
                // removeOnGlobalLayoutListener does not exist.
                if (mMapView.getViewTreeObserver().isAlive()) {
                    @SuppressWarnings("deprecation")
                    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener =
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        // We check which build version we are using.
                        @Override
                        public void onGlobalLayout() {
                            Log.d(TAG, "onGlobalLayout()");
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mMapView.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                mMapView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                            handleMapLoaded(map);

                        }
                    };
                    mMapView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(onGlobalLayoutListener);
                }
                map.setOnMarkerClickListener(mClusterManager);

                // ensure we get both notified on camera change
                CameraChangeDelegatingListener cameraChangeDelegatingListener =
                        new CameraChangeDelegatingListener();
                cameraChangeDelegatingListener.add(mClusterManager);
                cameraChangeDelegatingListener.add(cameraChangeListner);

                map.setOnCameraChangeListener(cameraChangeDelegatingListener);
                map.setMyLocationEnabled(true);
                map.setBuildingsEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(true);
            }
        }

        return v;
    }

    // Extracted to a method so it can be called from within global layout listener
    // as well as OnMapLoaded callback, whichever is last called first!
    private void handleMapLoaded(GoogleMap map) {
        Log.d(TAG, "handleMapLoaded(GoogleMap map) using last saved loc:" + mUseLastSavedLocation);

        Location loc = null;
        if (mUseLastSavedLocation) {
            loc = getApp().getPreferences().getMapLastLocation();
        }

        // if the boolean flag for last saved location is false or if user
        // last saved location in the preferences is null, then we need to move the map camera
        // to the current location of the phone.
        CameraUpdate camUpdate = null;

        //Check if there is a last saved location and zoom level for the user map view, if so then use that
        if (loc != null) {
            // This zoom was stored by the camera change listener together with the saved location.
            float lastZoom = getApp().getPreferences().getMapLastZoom();
            camUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(loc.getLatitude(), loc.getLongitude()), lastZoom);
            Log.d(TAG, "Camera update >>> to last saved location");
        } else {
            // Fallback chain: the app's last known location first, then the start-state
            // coordinates from resources, then 0,0 when those resources give nothing.
            loc = getApp().getLastKnownLocation();
            if (loc == null) {
                Log.d(TAG, "Cannot get user location, using build time values");
                // we pull from build time values if we don't have anything!
                loc = new Location(SiteLocatorFragment.class.getSimpleName());
                loc.setLatitude(
                        ConfigurationUtils.getResFloat(getAct(),
                                R.dimen.fragment_sitelocator_map_startstate_targetlat,
                                DEFAULT_START_LAT));
                loc.setLongitude(
                        ConfigurationUtils.getResFloat(getAct(),
                                R.dimen.fragment_sitelocator_map_startstate_targetlon,
                                DEFAULT_START_LON));

            }

            // The configured radius is in kilometres, for example 2.5 becomes 2500 metres below.
            double radius = getApp().getDisplayableCache().getConfiguration()
                    .getSearchRadius();
            Log.d(TAG, "Radius is:" + radius);
            // convert to metres!
            double radiusMetres = radius * 1000;

            LatLng center = new LatLng(loc.getLatitude(), loc.getLongitude());
            LatLngBounds.Builder llb = LatLngBounds.builder();

            // With 12 cached sites, sites.get(4), the fifth, is used; with 3 sites, sites.get(2),
            // the last. If the chosen site has a location, the radius becomes the straight-line
            // distance from loc to it in metres, so that site falls on the box edge; otherwise the
            // configured radius stays.
            List<Site> sites = getApp().getDisplayableCache().getSites();
            if (!sites.isEmpty()) {
                Site distanceCalcSite = null;
                int sitesSize = sites.size();
                if (sitesSize > 0 && sitesSize >= 5) {
                    distanceCalcSite = sites.get(4);
                } else if (sitesSize > 0) {
                    distanceCalcSite = sites.get(sitesSize - 1);
                }
                if (distanceCalcSite != null && distanceCalcSite.getLocation() != null) {
                    Location distLocToSite = distanceCalcSite.getLocation();
                    Log.d(TAG, "Site:" + distanceCalcSite.getName() + " location is:"
                            + distLocToSite);
                    Log.d(TAG, "Distance from:" + loc + " to:" + distLocToSite);
                    radiusMetres = loc.distanceTo(distLocToSite);
                    Log.d(TAG, "Distance in metres to 5th site:" + radiusMetres);
                }
            }

            // Offsets at bearings 0, 90, 180 and 270 give the north, east, south and west points;
            // for a 2000 m radius the box spans about 4 km in each direction.
            llb.include(SphericalUtil.computeOffset(center, radiusMetres, 0))
                    .include(SphericalUtil.computeOffset(center, radiusMetres, 90))
                    .include(SphericalUtil.computeOffset(center, radiusMetres, 180))
                    .include(SphericalUtil.computeOffset(center, radiusMetres, 270))
                    .build();

            Log.d(TAG, "MapWidth:" + mMapView.getWidth());
            Log.d(TAG, "MapHeight:" + mMapView.getHeight());

            // Padding 0 lets the fitted box touch the map edges.
            camUpdate = CameraUpdateFactory
                    .newLatLngBounds(llb.build(), 0);
            Log.d(TAG, "Camera update >>>");
        }

        // Moves the camera at once, with no animation.
        map.moveCamera(camUpdate);
    }

    /**
     * Returns the text unchanged; the dropdown passes both the site name and the city through it.
     */
    private CharSequence highlightText(String text) {
        return text;
    }

    /**
     * Show the info window of a site marker of the specified site key, if it exists.
     * @param siteKey The site key to search the marker for.
     */
    private void showMarkerInfoWindow(String siteKey) {
        // Linear scan that takes the first item whose site key matches; with no match it only
        // logs.
        ClusterableSite csite = null;
        for (ClusterableSite c : mClusterableSites) {
            if (c.getSite().getSiteKey().equals(siteKey)) {
                csite = c;
                break;
            }
        }
        if (csite != null) {
            // If the marker has not been rendered yet, the renderer keeps the item and opens the
            // window once it is drawn.
            mClusterRenderer.showInfoWindow(csite);
        } else {
            Log.d(TAG, "Could not find clusterable site for site key:" + siteKey);
        }
    }

    /**
     * Shows the site on map at its location and shows the info window for it.
     * Will add a clusterable site to the map if the site is not present on the map
     * within the clusterable sites.
     * @param site The site to show on the map
     */
    private void showSiteOnMap(Site site) {
        Log.d(TAG, "Showing site on map:" + site);
        // A site missing a location or a site key is only logged, and the camera does not move.
        if (site != null && site.getLocation() != null && site.getSiteKey() != null) {
            Location loc = site.getLocation();
            String siteKey = site.getSiteKey();
            // The zoom comes from a dimen resource, falling back to DEFAULT_SEARCH_ZOOM; tilt and
            // bearing are reset to 0.
            float zoom = ConfigurationUtils.getResFloat(getAct(),
                    R.dimen.fragment_sitelocator_map_search_zoom, DEFAULT_SEARCH_ZOOM);
            CameraPosition cp = new CameraPosition(new LatLng(
                    loc.getLatitude(), loc.getLongitude()), zoom, 0, 0);
            CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(cp);
            Log.d(TAG, "Camera update >>>");
            mMapView.getMap().moveCamera(camUpdate);
            // Looks the site up by key among the clustered items so an existing marker is reused
            // rather than duplicated.
            ClusterableSite clusterableSite = null;
            // find the site and show!
            for (ClusterableSite cs : mClusterableSites) {
                if (siteKey.equals(cs.getSite().getSiteKey())) {
                    clusterableSite = cs;
                    break;
                }
            }
            if (clusterableSite != null) {
                mClusterRenderer.showInfoWindow(clusterableSite);
            } else {
                Log.d(TAG, "Search found a site that does not exist in our clusters site list!!! "
                        + "Adding it in...");
                // A site that is not clustered, such as a search hit absent from the cache, is
                // added to both mClusterableSites and the manager so the two stay in step, then
                // re-clustered so a marker can appear.
                ClusterableSite newClusterableSite = ClusterableSite.get(site);
                mClusterableSites.add(newClusterableSite);
                mClusterManager.addItem(newClusterableSite);
                mClusterManager.cluster();
                mClusterRenderer.showInfoWindow(newClusterableSite);
            }
        } else {
            Log.e(TAG, "Cannot show site on map as site is null or location is null or site key"
                    + " is null!");
        }
    }

    @Override
    protected void onSetupActionBar(ActionBarHelper actionBarHelper) {
        super.onSetupActionBar(actionBarHelper);
        actionBarHelper.setBackgroundDrawable(
                new ColorDrawable(
                        getResources().getColor(
                                    R.color.fragment_store_locator_actionbar)));
        ViewUtils.setStatusBarColor(getAct().getWindow(),
                getResources().getColor(R.color.fragment_store_locator_statusbar));
    }

    private void showSiteDetail(Site site) {
        if (site != null) {
            // The host must implement SiteLocatorFragmentNavigator; navigation is requested first
            // and the arguments are changed afterwards.
            SiteLocatorFragmentNavigator siteLocatorFragmentNavigator = getNavigator(
                    SiteLocatorFragmentNavigator.class);
            siteLocatorFragmentNavigator.onSiteLocatorSiteDetailClicked(site);
            // save these details so that when we return to this fragment, the map is restored
            // to the last saved location and this site's marker info window is shown again
            Bundle argBundle = getArguments();
            // getArguments returns the fragment's own bundle, so these writes are still there in
            // onResume and generateMarkers when the user comes back.
            argBundle.putBoolean(KEY_USE_LAST_SAVED_LOCATION, true);
            argBundle.putString(KEY_SAVED_MARKER_SITE_KEY, site.getSiteKey());
        } else {
            Log.e(TAG, "Selected site is somehow null!");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // disable swipe to refresh as we don't use this yet!
        setSwipeRefreshEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action view of the search item must contain an AutoCompleteTextView with the
        // searchbox id, or the cast below fails.
        inflater.inflate(R.menu.menu_sitelocator, menu);
        final MenuItem item = menu
                .findItem(R.id.menu_fragment_sitelocator_search);
        View view = MenuItemCompat.getActionView(item);
        Log.d(TAG, "Action view:" + view);
        mSearchView = (AutoCompleteTextView) view
                .findViewById(R.id.fragment_sitelocator_searchbox);
        // Choosing a result hides the keyboard, clears the text and collapses the item before
        // moving the map.
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                Log.d(TAG, "onItemClick() position:" + position);
                mInputMethodManager.hideSoftInputFromWindow(mSearchView
                        .getWindowToken(), 0);
                mSearchView.setText("");
                MenuItemCompat.collapseActionView(item);
                Site site = null;
                // Reads under the same lock the search listener uses to replace the list; an
                // out-of-range position leaves site null, and showSiteOnMap then only logs.
                synchronized (SEARCHED_SITES_LOCK) {
                    if (position < mSearchedSiteList.size()) {
                        site = mSearchedSiteList.get(position);
                    }
                }
                showSiteOnMap(site);
            }
        });
        mSearchView.setAdapter(mSearchAdapter);
        // Hooks the expand and collapse behavior built in onCreateView onto this menu item.
        MenuItemCompat.setOnActionExpandListener(item, mMenutItemExpandListener);

        Log.d(TAG, "Search view:" + mSearchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Consumes taps on the search item so it only expands its action view and nothing else
        // handles it.
        if (item.getItemId() == R.id.menu_fragment_sitelocator_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideKeyboard() {
        // The search view exists only after onCreateOptionsMenu, so this may be called earlier
        // with nothing to hide.
        if (mSearchView != null) {
            mInputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate()");
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where mSearchView is created.
        setHasOptionsMenu(true);
        mGenerateMarkersHandler = new GenerateMarkersHandler(this);
        // Stops the refresh indicator for every result type; only SUCCESS replaces the results, so
        // other outcomes keep the previous list on screen.
        mSearchFilterResultListener = new FragmentMessageListener<SearchResultMessage>(this) {
            @Override
            public void handleOnMessage(SearchResultMessage msg) {
                Log.d(TAG, "Site search msg:" + msg.getType());
                stopSwipeRefreshingDisable();
                if (msg.getType() == SearchResultMessage.Type.SUCCESS) {
                    List<? extends Site> searchList = msg.getResult().getSites();
                    // Replaces the list in place under the lock so onItemClick never reads a
                    // half-filled list.
                    synchronized (SEARCHED_SITES_LOCK) {
                        mSearchedSiteList.clear();
                        mSearchedSiteList.addAll(searchList);
                    }
                    // Rebuilds the adapter in the same order as mSearchedSiteList, keeping
                    // dropdown positions and list indexes aligned.
                    mSearchAdapter.clear();
                    for (Site s : searchList) {
                        mSearchAdapter.add(s);
                    }
                    mSearchAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cache updates trigger marker generation only between onResume and onPause.
        getApp().getDisplayableCache().addObserver(dispCacheObserver);
        Bundle argBundle = getArguments();
        // This read requires arguments, which every newInstance factory sets.
        mUseLastSavedLocation = argBundle
                .getBoolean(KEY_USE_LAST_SAVED_LOCATION, false);
        Log.d(TAG, "useLastSavedLocation:" + mUseLastSavedLocation);
        Log.d(TAG, "OnResume()");
        if (mMapView != null) {
            Log.d(TAG, "mapView onResume()");
            mMapView.onResume();
        }
        // Builds markers from the current cache one second after resuming, even with no cache
        // update; if an update arrives first, generateMarkers removes this pending message.
        mGenerateMarkersHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_GENERATE_MARKERS, 1000L);
        // Runs after the flag and map are resumed; onPause clears the site so later resumes do not
        // re-center.
        if (mInitiallyZoomedSite != null) {
            showSiteOnMap(mInitiallyZoomedSite);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // refreshing is not supported here, so just log it
        Log.d(TAG, "Refresh not supported or handled in site view!");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "OnPause()");
        super.onPause();
        // Matches the registration in onResume so a paused fragment gets no cache callbacks.
        getApp().getDisplayableCache().removeObserver(dispCacheObserver);
        if (mMapView != null) {
            Log.d(TAG, "mapView onPause()");
            mMapView.onPause();
        }
        // reset the initial zoom site if was displayed once,
        // so it won't interfere on the next resume!
        mInitiallyZoomedSite = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "OnDestroy()");
        super.onDestroy();
        // Releases the search results; the adapter keeps its own items.
        mSearchedSiteList.clear();
        if (mMapView != null) {
            Log.d(TAG, "mapView onDestroy()");
            // Removes the map's child views, then passes onDestroy to the MapView as its lifecycle
            // requires.
            mMapView.removeAllViews();
            mMapView.onDestroy();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "OnSaveInstanceState()");
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            Log.d(TAG, "mapView onSaveInstanceState()");
            // The MapView saves its state into the same bundle it later gets back in onCreate.
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "OnLowMemory()");
        super.onLowMemory();
        if (mMapView != null) {
            Log.d(TAG, "mapView onLowMemory()");
            mMapView.onLowMemory();
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.fragment_title_store_locator);
    }

    /**
     * Builds a site-only search for the typed text and runs it through the SDK; results arrive
     * later at mSearchFilterResultListener. Each call also sends a search analytics event carrying
     * the text through FlurryHelper.
     */
    private void executeSiteFilteringSearch(String filterText) {
        // invoke the search filter call with the text!
        Search.Builder sb = new Search.Builder();
        sb.addType(SearchResourceTypes.siteType());
        sb.setSearchText(filterText);
        getSdk().search(mSearchFilterResultListener, sb.build());
        FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SEARCH, SiteLocatorFragment.class).attrStr("search",
                filterText).send();
    }

    /**
     * Generate the markers for the collection of sites supplied.
     * This will typically be the collection of sites in the displayable cache.
     * @param sites the collection of sites to generate markers for.
     */
    private synchronized void generateMarkers(final List<Site> sites) {
        Log.d(TAG, "generateMarkers() sites:" + sites.size());
        if (isAdded()) {
            // ensure any "createMarkers" messages on the queue are removed
            mGenerateMarkersHandler.removeMessages(MESSAGE_WHAT_GENERATE_MARKERS);
            Log.d(TAG, "Cluster marker collection size: "
                    + mClusterManager.getMarkerCollection().getMarkers().size());
            if (mMapView != null && mMapView.getMap() != null) {

                mClusterManager.clearItems();
                mClusterableSites.clear();

                Iterator<Site> siteIter = sites.iterator();
                Site site = null;
                while (siteIter.hasNext()) {
                    site = siteIter.next();
                    ClusterableSite clusterableSite = ClusterableSite.get(site);
                    if (clusterableSite != null) {
                        mClusterableSites.add(clusterableSite);
                    } else {
                        Log.d(TAG, "Not adding site:" + site + " with location:" + site.getLocation());
                    }
                }

                mClusterManager.addItems(mClusterableSites);
                mClusterManager.cluster();
            }
        }

        // if there is a site key in our KEYs SAVED bundle - then show its marker info window!
        String lastSavedMarkerSiteKey = getArguments()
                .getString(KEY_SAVED_MARKER_SITE_KEY);
        Log.d(TAG, "Last saved marker site key:" + lastSavedMarkerSiteKey);
        if (lastSavedMarkerSiteKey != null) {
            showMarkerInfoWindow(lastSavedMarkerSiteKey);
            // make sure we remove this from the arguments bundle so as to not always show it.
            getArguments().remove(KEY_SAVED_MARKER_SITE_KEY);
        }
    }

    /**
     * A Handler dealing with generating the markers on the main thread.
     * We create a static inner class here rather than simply using a anonymous handler to avoid
     * GC leakages.
     */
    private static class GenerateMarkersHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep a destroyed fragment alive; when the fragment
         * is gone, the message does nothing.
         */
        private WeakReference<SiteLocatorFragment> siteLocatorFragmentRef;

        public GenerateMarkersHandler(SiteLocatorFragment siteLocatorFragment) {
            // Bound to the main looper whatever thread creates it, so map and marker work runs on
            // the UI thread.
            super(Looper.getMainLooper());
            siteLocatorFragmentRef = new WeakReference<SiteLocatorFragment>(siteLocatorFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                SiteLocatorFragment siteLocatorFragment = siteLocatorFragmentRef.get();
                if (siteLocatorFragment != null) {
                    // Copies the cache's list so generateMarkers iterates a snapshot that later
                    // cache changes cannot alter.
                    List<Site> sites = new ArrayList<Site>(siteLocatorFragment
                            .getApp().getDisplayableCache().getSites());
                    siteLocatorFragment.generateMarkers(sites);
                }
            } catch (Exception exp) {
                // Any failure while generating is logged and the message is dropped.
                Log.e(TAG, "Got exception when generating markers:" + exp.getMessage());
            }

        }

    };

    @SuppressWarnings("rawtypes")
    private class SiteFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.d(TAG, "PerformFiltering!");
            FilterResults results = null;
            if (constraint != null) {
                executeSiteFilteringSearch(constraint.toString());
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Nothing to do
        }
    }

    /**
     * Implemented by the host and looked up through getNavigator when a marker's info window is
     * tapped.
     */
    public interface SiteLocatorFragmentNavigator {
        void onSiteLocatorSiteDetailClicked(Site site);
    }

    // render the marker as an icon
    private class ClusterableSiteClusterRenderer extends
            DefaultClusterRenderer<ClusterableSite> {

        /**
         * Pending info window request. showInfoWindow sets it and clears it at once when the
         * marker exists; otherwise onClusterItemRendered opens the window for a matching site key
         * and clears it.
         */
        private WeakReference<ClusterableSite> cSiteRef;

        /**
         * getMarker returns null for an item not yet drawn, or drawn only as part of a cluster, so
         * the request stays pending until the item is rendered.
         */
        public void showInfoWindow(ClusterableSite site) {
            cSiteRef = new WeakReference<ClusterableSite>(site);
            Marker marker = getMarker(site);
            Log.d(TAG, "Showing marker info window, got marker:" + marker);
            if (marker != null) {
                Log.d(TAG, "Showing marker info window, marker visible:" + marker.isVisible());
                marker.showInfoWindow();
                cSiteRef = null;
            }
        }

        public ClusterableSiteClusterRenderer(Context context, GoogleMap map,
                ClusterManager<ClusterableSite> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Sets position, title and a hue from an integer resource before the marker is created;
         * this is skipped when the fragment is not added, because getResources needs an attached
         * fragment, and a site without a location keeps the default options.
         */
        @Override
        protected void onBeforeClusterItemRendered(ClusterableSite item,
                MarkerOptions mo) {
            super.onBeforeClusterItemRendered(item, mo);
            if (isAdded()) {
                Site site = item.getSite();
                Location loc = site.getLocation();
                String name = site.getName();
                if (loc != null) {
                    mo.position(new LatLng(loc.getLatitude(), loc
                            .getLongitude()));
                    mo.title(name);
                    float hueColor = SiteLocatorFragment.this.getResources()
                            .getInteger(R.integer.map_marker_colour_hue);
                    mo.icon(BitmapDescriptorFactory
                            .defaultMarker(hueColor));
                }

            }

        }

        @Override
        protected void onClusterItemRendered(ClusterableSite clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            if (cSiteRef != null && cSiteRef.get() != null) {
                ClusterableSite cSite = cSiteRef.get();
                if (cSite != null && cSite.getSite().getSiteKey()
                        .equals(clusterItem.getSite().getSiteKey())) {
                    marker.showInfoWindow();
                    cSiteRef = null;
                }

            }
        }

    }

    // a listener that notifies multiple listeners when only one can be set.
    private class CameraChangeDelegatingListener implements OnCameraChangeListener {

        /**
         * A copy-on-write list lets the listeners be iterated while others are added, and
         * addIfAbsent keeps each listener from being called twice.
         */
        private final CopyOnWriteArrayList<OnCameraChangeListener>
                cameraChangeListeners =
                new CopyOnWriteArrayList<OnCameraChangeListener>();

        public void add(OnCameraChangeListener listener) {
            cameraChangeListeners.addIfAbsent(listener);
        }

        @Override
        public void onCameraChange(CameraPosition cameraPos) {
            // Calls listeners in the order they were added: the cluster manager first, then the
            // preference-saving listener.
            for (OnCameraChangeListener listener : cameraChangeListeners) {
                listener.onCameraChange(cameraPos);
            }
        }

    }

}
