/*
 * Drives search by sending ACTION_SEARCH intents to the running main activity through
 * controller.newIntent, as the search view would. The tests then check the result rows, the number
 * of POST /search requests in the platform's log, the search view's text and the recent-query
 * provider. AppHarness starts the local platform server before each test and stops it after.
 * Stopping it partway through one test checks that a failed search shows the same empty list as no
 * matches.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.SearchSuggestionProvider;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.platform.PlatformServer;

/**
 * Search: a query from the action bar's search view reaches the main activity as
 * ACTION_SEARCH and opens the search results, which page in as the list reaches its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BrowseTabFragmentSearchTest {

    private PlatformServer platform;
    private ActivityController<WhiteLabelMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        platform = AppHarness.startPlatform();
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void aQueryShowsItsMatchesPageByPageAndIsKeptAsARecentQuery() {
        // A page size of 1 makes the two matches arrive one request at a time.
        platform.state().configure("whitelabel-channel", "pageSize", "1");
        controller = AppHarness.launch();
        // Counting before the query leaves out any search requests made at launch.
        int before = searches();
        search("with");
        WhiteLabelMainActivity activity = controller.get();
        assertEquals(BrowseTabFragment.class, AppHarness.currentScreen(activity).getClass());
        List<String> rows = new ArrayList<String>(DiscoveryScreens.rows(activity));
        Collections.sort(rows);
        assertEquals(Arrays.asList("Free coffee with any pastry", "Seaside fish and chips"), rows);
        // a page of one offer, the next when the list reached its end, then an empty one
        assertEquals(3, searches() - before);
        SearchView searchView = null;
        // Keeps the last SearchView found while walking the view tree.
        for (View view : DiscoveryScreens.views(activity.getWindow().getDecorView())) {
            searchView = view instanceof SearchView ? (SearchView) view : searchView;
        }
        assertEquals("with", searchView.getQuery().toString());
        Cursor recent = activity.getContentResolver().query(
                Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null);
        assertTrue(recent.moveToFirst());
        // The query is stored in the provider's query column as a recent search.
        assertEquals("with", recent.getString(recent.getColumnIndex("query")));
        recent.close();

        search("pound");
        assertEquals(Arrays.asList("Smoothie for a pound"), DiscoveryScreens.rows(activity));
        // Back after the second query lands on home, not on the first query's results.
        activity.onBackPressed();
        AppHarness.settle();
        // a new query replaces the results it was typed on
        assertEquals(HeroImagesFragment.class, AppHarness.currentScreen(activity).getClass());
    }

    @Test
    public void noMatchesAndAFailedSearchShowTheEmptyList() {
        controller = AppHarness.launch();
        search("zebra");
        assertEmpty();
        // With the server gone the search request fails, and the same empty list must show.
        AppHarness.stopPlatform();
        search("with");
        assertEmpty();
    }

    private void assertEmpty() {
        WhiteLabelMainActivity activity = controller.get();
        assertEquals(Collections.emptyList(), DiscoveryScreens.rows(activity));
        // The empty-list message view must be visible, not just the list empty.
        View empty = AppHarness.currentScreen(activity).getView().findViewById(R.id.listview_empty_tv);
        assertTrue(empty.isShown());
    }

    /** The query the search view hands to the main activity. */
    private void search(final String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        // newIntent hands the intent to the activity that is already running, the way a search
        // from its own action bar arrives.
        controller.newIntent(intent);
        AppHarness.settle();
    }

    private int searches() {
        int count = 0;
        for (String request : platform.requests()) {
            // Prefix match, so each search request counts whatever its query.
            count += request.startsWith("POST /search") ? 1 : 0;
        }
        return count;
    }
}
