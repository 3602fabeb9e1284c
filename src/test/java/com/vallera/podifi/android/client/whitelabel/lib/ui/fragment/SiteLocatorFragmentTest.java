/*
 * Exercises the store locator map opened from the drawer, against a stub platform around each
 * test; three tests set a user location before launch. Marker views and the info window are both
 * found as children of the MapView tagged with a Marker, told apart by whether they carry a
 * content description, which holds the marker's title. A marker's point on screen is its
 * translation plus half its width or height, and the camera checks compare that point with the
 * map's size. The tests cover marker titles and colour, the camera's centre and extent, info
 * windows opening the site detail and returning after back, the search box's filtered dropdown,
 * and a channel with no sites.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.platform.PlatformServer;

/**
 * The store locator from the drawer (markers, camera, info windows, search box), with and
 * without the user's location, and with no sites.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteLocatorFragmentTest {

    /**
     * Kept so that one test can remove the channel's sites before launch.
     */
    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        platform = AppHarness.startPlatform();
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void sitesAreMarkersAroundTheUserAndAnInfoWindowOpensTheSite() {
        // Set before launch, so the locator's camera can centre on this point.
        AppHarness.userAt(51.5138, -0.1320);
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        MapView map = AppHarness.openLocator(activity);

        List<String> titles = new ArrayList<String>();
        for (View marker : markers(map)) {
            titles.add(marker.getContentDescription().toString());
            // Every marker is expected to be filled with hue 210 at full saturation and full
            // value, as HSVToColor builds it.
            assertEquals(Color.HSVToColor(new float[] {210, 1, 1}), ((ColorDrawable) marker.getBackground()).getColor());
        }
        // Sorted, so the comparison does not depend on the order of the map's children.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Brighton Pier Cafe", "Camden Juice Co", "Greenwich Bakery", "Shoreditch Deli",
                "Soho Coffee Bar", "South Bank Kitchen"), titles);
        // centred on the user, wide enough for the fifth site (Greenwich) but not for Brighton
        assertTrue(onScreen(map, "Soho Coffee Bar") && onScreen(map, "Greenwich Bakery"));
        // Brighton must lie outside the map's bounds, so the zoom is no wider than the closer
        // sites need.
        assertTrue(!onScreen(map, "Brighton Pier Cafe"));
        View soho = marker(map, "Soho Coffee Bar");
        // The centre of Soho's marker must be within 2 pixels of the map's horizontal middle,
        // because the camera is centred on the user, who is right beside Soho.
        assertEquals(map.getWidth() / 2f, soho.getTranslationX() + soho.getWidth() / 2f, 2f);

        // Tapping the marker opens its info window, which shows only the site's title.
        soho.performClick();
        AppHarness.settle();
        View window = infoWindow(map);
        assertEquals(Collections.singletonList("Soho Coffee Bar"), AppHarness.visibleTexts(window));
        // Tapping the info window opens the site detail; its distance of 0.02 miles is measured
        // from the user's location to Soho.
        window.performClick();
        AppHarness.settle();
        assertTrue(AppHarness.currentScreen(activity) instanceof SiteDetailFragment);
        List<String> texts = AppHarness.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Soho Coffee Bar",
                "12 Old Compton Street Soho London W1D 4TQ", "0.02 miles")));

        // back on the map, the saved camera is restored and the site's info window opens again
        activity.onBackPressed();
        AppHarness.idleFor(2);
        // The map view is looked up again after back instead of reusing the earlier reference.
        map = (MapView) activity.findViewById(R.id.fragment_sitelocator_mapview);
        // The same site's info window is expected to be open again, and the camera to be centred
        // as before.
        assertEquals(Collections.singletonList("Soho Coffee Bar"), AppHarness.visibleTexts(infoWindow(map)));
        soho = marker(map, "Soho Coffee Bar");
        assertEquals(map.getWidth() / 2f, soho.getTranslationX() + soho.getWidth() / 2f, 2f);
    }

    @Test
    public void theSearchBoxFiltersSitesAndARowShowsTheSiteOnTheMap() {
        AppHarness.userAt(51.5138, -0.1320);
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        MapView map = AppHarness.openLocator(activity);
        // The search action is found through the window's decor view, which holds the action bar
        // menu as well as the content.
        activity.getWindow().getDecorView().findViewById(R.id.menu_fragment_sitelocator_search).performClick();
        AppHarness.idleFor(1);
        AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.fragment_sitelocator_searchbox);

        // Typing filters the sites; the idle lets the filtering finish before the adapter is read.
        box.setText("Camden");
        AppHarness.idleFor(1);
        ListAdapter rows = box.getAdapter();
        assertEquals(1, rows.getCount());
        // The row view is made by the adapter with a new ListView as its parent, and texts reads
        // its name and then its address.
        assertEquals(Arrays.asList("Camden Juice Co", "London"), texts(rows.getView(0, null, new ListView(activity))));
        // the dropdown's row click (Robolectric shows no popup for the box, so its listener is called)
        box.getOnItemClickListener().onItemClick(null, rows.getView(0, null, new ListView(activity)), 0, 0);
        AppHarness.idleFor(1);
        // Picking the row opens Camden's info window and centres the camera on it.
        assertEquals(Collections.singletonList("Camden Juice Co"), AppHarness.visibleTexts(infoWindow(map)));
        View camden = marker(map, "Camden Juice Co");
        assertEquals(map.getWidth() / 2f, camden.getTranslationX() + camden.getWidth() / 2f, 2f);

        // A name that matches no site leaves the adapter with no rows.
        box.setText("Atlantis");
        AppHarness.idleFor(1);
        assertEquals(0, box.getAdapter().getCount());
    }

    @Test
    public void withoutALocationTheMapStartsAtTheBuildTimeCentre() {
        // No user location is set, so the camera starts at the build-time centre.
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        MapView map = AppHarness.openLocator(activity);

        // All six sites still get markers without a location.
        assertEquals(6, markers(map).size());
        // fragment_sitelocator_map_startstate_targetlat/lon: 51.5074, -0.1278; Soho is north-west of it
        View soho = marker(map, "Soho Coffee Bar");
        // The centre of Soho's marker is left of and above the map's middle, as the site lies
        // north-west of the start point.
        assertTrue(soho.getTranslationX() + soho.getWidth() / 2f < map.getWidth() / 2f);
        assertTrue(soho.getTranslationY() + soho.getHeight() / 2f < map.getHeight() / 2f);
        assertTrue(onScreen(map, "Greenwich Bakery") && !onScreen(map, "Brighton Pier Cafe"));
    }

    @Test
    public void withNoSitesTheMapShowsNoMarkersOverTheConfiguredRadius() {
        // Removing the channel's sites before launch leaves the locator nothing to mark.
        platform.state().removeSites("whitelabel-channel");
        AppHarness.userAt(51.5138, -0.1320);
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        MapView map = AppHarness.openLocator(activity);

        assertEquals(0, markers(map).size());
        // searchRadius 200 (km) around the user: the map shows the whole south-east, at the zoom the
        // screen keeps for its return
        assertEquals(6, (int) AppHarness.application().getPreferences().getMapLastZoom());
    }

    /**
     * Marker views are the map's children that are tagged with a Marker and have a content
     * description, the title the tests match on; the info window has the tag but no description.
     */
    private static List<View> markers(final MapView map) {
        List<View> markers = new ArrayList<View>();
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child.getTag() instanceof Marker && child.getContentDescription() != null) {
                markers.add(child);
            }
        }
        return markers;
    }

    private static View marker(final MapView map, final String title) {
        for (View marker : markers(map)) {
            if (title.contentEquals(marker.getContentDescription())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * A marker counts as on screen when its centre, translation plus half its size, lies inside
     * the map's bounds, edges included; for example, a 40-pixel-wide marker translated by 300 has
     * its centre at x = 320.
     */
    private static boolean onScreen(final MapView map, final String title) {
        View marker = marker(map, title);
        float x = marker.getTranslationX() + marker.getWidth() / 2f;
        float y = marker.getTranslationY() + marker.getHeight() / 2f;
        return x >= 0 && x <= map.getWidth() && y >= 0 && y <= map.getHeight();
    }

    /** The texts of a row not attached to a window. */
    private static List<String> texts(final View row) {
        // Reads the name and then the address by id, so the result is always in that order.
        List<String> texts = new ArrayList<String>();
        for (int id : new int[] {R.id.search_item_venue_name, R.id.search_item_venue_address}) {
            texts.add(((android.widget.TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The info window: the map's child that is no marker view. */
    private static View infoWindow(final MapView map) {
        // Returns the first child tagged with a Marker that has no content description, the
        // opposite of the markers() test.
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child.getTag() instanceof Marker && child.getContentDescription() == null) {
                return child;
            }
        }
        throw new AssertionError("no info window");
    }
}
