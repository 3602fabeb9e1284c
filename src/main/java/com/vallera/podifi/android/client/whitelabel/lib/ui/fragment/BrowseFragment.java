/*
 * Shows one sliding tab per tag, preceded by a My Stuff tab when a consumer is logged in, and
 * builds the tabs from the displayable cache's tag list in onCreate and again in onResume. When
 * the cache has no tags, onResume starts the refresh indicator and asks the SDK for a tag search;
 * loadTagsListener stores the result in the cache, builds the tabs and stops the indicator. The
 * tab to select comes from newInstance, or else from the preference written by onPause. Child tab
 * fragments reach this fragment only through two provider objects that hold weak references.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SlidingTabItem;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SwipeRefreshAware;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SwipeRefreshHandler;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;
import com.vallera.podifi.android.sdk.model.Tag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browse fragment uses the list of all tags (cached or loaded) and depending on that list
 * it will dynamically spawn sliding tabs.
 *
 */
public class BrowseFragment extends BasePagerFragment implements SwipeRefreshAware {

    private static final String TAG = BrowseFragment.class.getSimpleName();

    /**
     * Handed to each My Stuff tab fragment by its tab factory.
     */
    private MyStuffTabFragment.MyStuffContainerFragment myStuffContainerFragment;
    private BrowseTabFragment.BrowseContainerFragment browseContainerFragment;
    private SearchView searchView;
    /**
     * Name of the tag whose tab populateTabs selects; set by newInstance or read from preferences
     * in onResume, and cleared in onPause.
     */
    private String initiallySelectedTagName;

    public static BrowseFragment newInstance() {
        return new BrowseFragment();
    }

    public static BrowseFragment newInstance(String selectedTagName) {
        BrowseFragment result = new BrowseFragment();
        result.initiallySelectedTagName = selectedTagName;
        return result;
    }

    @Override
    protected boolean isSwipeRefreshable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tab factories read these fields when they create fragments, so they are set before
        // populateTabs can run below.
        browseContainerFragment = new BrowseContainerFragmentProvider(this);
        myStuffContainerFragment = new MyStuffContainerFragmentProvider(this);

        Log.d(TAG, "onCreate(), intiially selected tab:" + initiallySelectedTagName);

        DisplayableCache dispCache = getApp().getDisplayableCache();
        // Builds the tabs at once from cached tags; onResume rebuilds them, or fetches tags when
        // none are cached.
        if (!dispCache.getTags().isEmpty()) {
            populateTabs(dispCache.getTags());
        }

        // The options menu is requested only when the cached configuration enables search.
        if (getApp().getDisplayableCache().getConfiguration().isSearchEnabled()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() initially selected tag name=" + initiallySelectedTagName);

        // Falls back to the tab saved by onPause. Example: the user left on "News", onPause stored
        // it, so the next resume selects "News" again.
        if (initiallySelectedTagName == null) {
            initiallySelectedTagName = getApp().getPreferences().getSelectedBrowseTab();
        }

        final List<Tag> tagsList = getApp().getDisplayableCache().getTags();
        if (!tagsList.isEmpty()) {
            populateTabs(tagsList);
        } else {
            Log.d(TAG, "Tags is empty!");
            // The indicator keeps running until loadTagsListener stops it, whatever message type
            // arrives.
            startSwipeRefreshing();
            Search.Builder sb = new Search.Builder();
            sb.addType(SearchResourceTypes.tagType());
            sb.setLocation(getApp().getLastKnownLocation());
            // Requests only tag resources near the last known location; the answer arrives in
            // loadTagsListener.
            getSdk().search(loadTagsListener, sb.build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Reset the explicit tag name - it was only needed to select the tab after creating the tabs
        initiallySelectedTagName = null;
        // Read back in onResume when no tag name was given, so the user returns to the same tab.
        final String selectedTabName = getSelectedTabName();
        Log.d(TAG, "Selected tab name saving:" + selectedTabName);
        getApp().getPreferences().setSelectedBrowseTab(selectedTabName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // When search is not enabled, no menu is inflated and searchView stays null.
        if (getApp().getAppConfig().isSearchEnabled()) {
            inflater.inflate(R.menu.menu_browse, menu);
            MenuItem item = menu.findItem(R.id.menu_browse_search);
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            SearchManager searchManager = (SearchManager) getApp().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getAct().getComponentName()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        if (item.getItemId() == R.id.menu_browse_search) {
            // searchView is set whenever this item exists, because the item only comes from the
            // menu inflated above; un-iconifying it opens the search field.
            searchView.setIconified(false);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onSetupActionBar(ActionBarHelper actionBarHelper) {
        super.onSetupActionBar(actionBarHelper);
        actionBarHelper.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.fragment_browse_actionbar)));
        ViewUtils.setStatusBarColor(getAct().getWindow(), getResources().getColor(R.color.fragment_browse_statusbar));
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.fragment_title_browse);
    }

    @Override
    public void notifyOnSwipeRefresh() {
        Log.d(TAG, "notifyOnSwipe refresh!");
        final Fragment frag = getCurrentFragment();
        Log.d(TAG, "notifyOnSwipeRefresh(), current frag:" + frag);
        // Every tab fragment must implement SwipeRefreshHandler, or this cast throws
        // ClassCastException.
        if (frag != null) {
            ((SwipeRefreshHandler) frag).handleSwipeRefresh();
        }
    }

    /**
     * Builds a fresh tab list on each call and hands it to updateTabs; an empty tag list leaves
     * the current tabs untouched. With a logged-in consumer and tags X and Y, the tabs are My
     * Stuff, X, Y.
     */
    private void populateTabs(List<Tag> tags) {
        if (!tags.isEmpty()) {

            final List<SlidingTabItem> tabs = new ArrayList<SlidingTabItem>();

            // Add the 'My Stuff' tab only available if the user is logged in.
            if (getApp().getConsumer() != null) {
                String myStuffTitle = getString(R.string.fragment_title_my_stuff);
                SlidingTabItem item = new SlidingTabItem(myStuffTitle,
                        getResources().getColor(R.color.fragment_browse_actionbar_tab_indicator), getResources().getColor(R.color.fragment_browse_actionbar_tab_separator)) {
                    @Override
                    public Fragment onCreateFragment() {
                        return MyStuffTabFragment.newInstance(myStuffContainerFragment, Object.class);
                    }
                };
                tabs.add(item);
            }

            SlidingTabItem selectedTab = null;
            for (final Tag tag : tags) {
                SlidingTabItem item = new SlidingTabItem(tag.getName(), getResources().getColor(R.color.fragment_browse_actionbar_tab_indicator), getResources().getColor(R.color.fragment_browse_actionbar_tab_separator)) {
                    @Override
                    public Fragment onCreateFragment() {
                        // Each factory captures its own tag from the loop variable, so every tab
                        // shows its own tag.
                        return BrowseTabFragment.newInstance(tag, browseContainerFragment);
                    }
                };
                tabs.add(item);
                // If several tags share the name, the last one wins; selectedTab stays null when
                // nothing matches or no name was given.
                if ((initiallySelectedTagName != null) && (tag.getName().equals(initiallySelectedTagName))) {
                    selectedTab = item;
                }
            }
            updateTabs(tabs);
            // Receives null when no tab matched the requested name.
            selectTab(selectedTab);
        }
    }


    /**
     * This fragment's own swipe just stops and disables the indicator, since isSwipeRefreshable
     * returns false; child tabs refresh through notifyOnSwipeRefresh.
     */
    @Override
    protected void onSwipeRefresh() {
        Log.d(TAG, "onSwipeRefresh called");
        stopSwipeRefreshingDisable();
    }

    /**
     * Gives My Stuff tabs the app, the cached list and the title through a weak reference, so the
     * tabs do not keep this fragment reachable. Once the fragment is collected, each method falls
     * back to null, an empty list or no action.
     */
    private static class MyStuffContainerFragmentProvider implements MyStuffTabFragment.MyStuffContainerFragment {

        private final WeakReference<BrowseFragment> fragmentRef;

        public MyStuffContainerFragmentProvider(BrowseFragment browseFragment) {
            this.fragmentRef = new WeakReference<BrowseFragment>(browseFragment);
        }

        @Override
        public void reloadFromServer() {
            BrowseFragment frag = fragmentRef.get();
            if (frag != null) {
                Log.d(TAG, "Executing reloadFromServer()");
                // Starts the app's sync; no result comes back through this method.
                frag.getApp().executeSync();
            }
        }

        @Override
        public List<PodifiResourceDisplayable> getList() {
            BrowseFragment frag = fragmentRef.get();
            final List<PodifiResourceDisplayable> dispList;
            if (frag != null) {
                dispList = frag.getApp().getDisplayableCache().getMyStuff();
            } else {
                dispList = Collections.emptyList();
            }
            return dispList;
        }

        @Override
        public String getContainerActionBarTitle() {
            final BrowseFragment frag = fragmentRef.get();
            String result = null;
            if (frag != null) {
                result = frag.getActionBarTitle();
            }
            return result;
        }

        @Override
        public void notifyOnSwipeRefresh() {
            final BrowseFragment frag = fragmentRef.get();
            if (frag != null) {
                frag.notifyOnSwipeRefresh();
            }
        }

        @Override
        public WhiteLabelApplication getApp() {
            final BrowseFragment frag = fragmentRef.get();
            return (frag != null) ? frag.getApp() : null;
        }

    }

    /**
     * Same weak-reference pattern for tag tabs, exposing only the action bar title and the refresh
     * notification.
     */
    private static class BrowseContainerFragmentProvider implements BrowseTabFragment.BrowseContainerFragment {

        private final WeakReference<BrowseFragment> fragmentRef;

        public BrowseContainerFragmentProvider(BrowseFragment fragment) {
            fragmentRef = new WeakReference<BrowseFragment>(fragment);
        }

        @Override
        public String getContainerActionBarTitle() {
            final BrowseFragment frag = fragmentRef.get();
            String result = null;
            if (frag != null) {
                result = frag.getActionBarTitle();
            }
            return result;
        }

        @Override
        public void notifyOnSwipeRefresh() {
            final BrowseFragment frag = fragmentRef.get();
            if (frag != null) {
                frag.notifyOnSwipeRefresh();
            }
        }

    }

    /**
     * Handles the tag search started in onResume; any type other than SUCCESS only stops the
     * indicator.
     */
    private final MessageListener<SearchResultMessage> loadTagsListener = new MessageListener<SearchResultMessage>() {
        @Override
        public void onMessage(SearchResultMessage msg) {
            Log.d(TAG, "Load tags msg:" + msg.getType());
            switch (msg.getType()) {
                case SUCCESS:
                    // Typed List<? extends Tag>, which cannot be passed as List<Tag>, so a copy is
                    // made for populateTabs.
                    final List<? extends Tag> tagsList = msg.getResult().getTags();
                    if (!tagsList.isEmpty()) {
                        final WhiteLabelApplication app = getApp();
                        // Without an app the fragment has been detached, so there are no tabs
                        // to fill either.
                        if (app != null) {
                            app.getDisplayableCache().putTags(msg.getResult().getTags());
                            populateTabs(new ArrayList<Tag>(tagsList));
                        }
                    } else {
                        Log.d(TAG, "Loaded tags list is empty");
                    }
                    break;
                default:
                    break;
            }
            // Runs for every message type, ending the indicator started in onResume.
            stopSwipeRefreshingDisable();
        }
    };


}
