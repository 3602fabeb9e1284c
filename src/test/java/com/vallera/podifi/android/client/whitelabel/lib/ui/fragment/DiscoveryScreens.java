package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the discovery tests do on screen as a user: the list rows, the tabs, pull to refresh.
 */
final class DiscoveryScreens {

    private DiscoveryScreens() {
    }

    /** All views under root, depth first (layout order). */
    static List<View> views(final View root) {
        // Root first, then each child's subtree in child order. Hidden views are included.
        List<View> views = new ArrayList<View>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /** The list of the screen shown (the current tab of a tabbed screen). */
    static ListView list(final WhiteLabelMainActivity activity) {
        // On a tabbed screen, the list belongs to the fragment of the tab currently selected.
        android.support.v4.app.Fragment screen = AppHarness.currentScreen(activity);
        if (screen instanceof BasePagerFragment) {
            screen = ((BasePagerFragment) screen).getCurrentFragment();
        }
        return (ListView) screen.getView().findViewById(R.id.fragment_base_paging_list_listview);
    }

    /** The names the rows of the shown list show, in order. */
    static List<String> rows(final WhiteLabelMainActivity activity) {
        // Settles first so the rows reflect the latest load.
        AppHarness.settle();
        ListView list = list(activity);
        List<String> rows = new ArrayList<String>();
        // Only rows the ListView has laid out are seen, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.list_item_podifiresourcedisplayable_row1);
            // Children without a name view, and rows not shown, are skipped.
            if (name != null && list.getChildAt(i).isShown()) {
                rows.add(name.getText().toString());
            }
        }
        return rows;
    }

    /** The row showing that name. */
    static View row(final WhiteLabelMainActivity activity, final String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.visibleTexts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the shown rows to make a missing name easy to read.
        throw new AssertionError("No row " + name + " in " + rows(activity));
    }

    /** Taps the save/remove button of the row showing that name. */
    static void tapOptin(final WhiteLabelMainActivity activity, final String name) {
        row(activity, name).findViewById(R.id.list_item_podifiresourcedisplayable_directOptin).performClick();
        AppHarness.settle();
    }

    /** The tab titles of the tab strip shown. */
    static List<String> tabs(final WhiteLabelMainActivity activity) {
        List<String> tabs = new ArrayList<String>();
        View strip = activity.findViewById(R.id.fragment_pager_sliding_tabs);
        for (View view : views(strip)) {
            // Every TextView in the strip counts, shown or not.
            if (view instanceof TextView) {
                tabs.add(((TextView) view).getText().toString());
            }
        }
        return tabs;
    }

    /** Taps the tab with that title. */
    static void tab(final WhiteLabelMainActivity activity, final String title) {
        for (View view : views(activity.findViewById(R.id.fragment_pager_sliding_tabs))) {
            if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
                view.performClick();
                AppHarness.settle();
                return;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** Pulls the window's swipe-to-refresh layout down, as a user's drag that lets go does. */
    static void pullToRefresh(final WhiteLabelMainActivity activity) throws Exception {
        // Calls the refresh listener from the private mListener field directly, as a real release
        // past the threshold would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.f_swipe_container);
        // A disabled layout ignores a real drag, so calling the listener on one would prove
        // nothing.
        assertTrue(layout.isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        AppHarness.settle();
    }
}
