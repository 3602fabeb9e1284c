/*
 * Shows one tab of the "my stuff" list: the entries from a shared container list whose wrapped
 * object is an instance of typeClass, sorted by the app's last known location. The container
 * (MyStuffContainerFragment) owns the data and the server reload, and the tab only copies and
 * filters its list into the adapter in walletUpdated. That rebuild runs from loadMoreData on
 * resume and from the DisplayableCache observer, which is registered only between onResume and
 * onPause. Swipe refreshes go up to the container. Item clicks and deletes go out to the host
 * through MyStuffTabFragmentNavigator.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SwipeRefreshAware;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SwipeRefreshHandler;
import com.vallera.podifi.android.client.whitelabel.lib.utils.LocationUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MyStuffTabFragment extends BasePagingListFragment<PodifiResourceDisplayable> implements SwipeRefreshHandler
{

    private static final String TAG = MyStuffTabFragment.class.getSimpleName();

    /**
     * Starts as a reference to null rather than a null field, so every caller can use get() and
     * treat a null result as "no container". Being weak, it does not keep the container alive.
     */
    private WeakReference<MyStuffContainerFragment> myStuffProviderRef = new WeakReference<>(null);

    /**
     * Filter applied in walletUpdated with Class.isInstance on each displayable's wrapped object,
     * so subclasses of this type also match. Also names the tab in logs through getType.
     */
    private Class<?> typeClass;

    /**
     * The provider and typeClass are set only here, not from arguments. A tab recreated by the
     * system through the no-arg constructor has an empty myStuffProviderRef and a null typeClass.
     */
    public static MyStuffTabFragment newInstance(final MyStuffContainerFragment provider, final Class<?> typeClass)
    {
        MyStuffTabFragment mstf = new MyStuffTabFragment();
        mstf.myStuffProviderRef = new WeakReference<>(provider);
        mstf.typeClass = typeClass;
        return mstf;
    }

    @Override
    protected boolean isPaged()
    {
        // The tab's content always comes whole from the container's list, never page by page.
        return false;
    }

    @Override
    protected void onItemClicked(final PodifiResourceDisplayable item)
    {
        Log.d(TAG, "On item clicked: " + item);
        // The host is reached through getNavigator with the MyStuffTabFragmentNavigator type, so
        // it must implement that interface.
        getNavigator(MyStuffTabFragmentNavigator.class).onMyStuffTabItemClicked(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() type:" + getType());
    }

    @Override
    protected void onBeforeDelete(final PodifiResourceDisplayable disp)
    {
        super.onBeforeDelete(disp);
        getNavigator(MyStuffTabFragmentNavigator.class).onMyStuffTabItemDeleteClicked(disp);
    }

    @Override
    protected void onBeforeDeleteNotPossible(final PodifiResourceDisplayable disp)
    {
        super.onBeforeDeleteNotPossible(disp);
        // When the item cannot be deleted, the action is treated as a plain click and opens the
        // item instead.
        getNavigator(MyStuffTabFragmentNavigator.class).onMyStuffTabItemClicked(disp);
    }

    @Override
    protected void onDeleteSuccess(final PodifiResourceDisplayable disp)
    {
        final Runnable runUpdate = new Runnable()
        {

            @Override
            public void run()
            {
                baseAdapter.notifyDataSetChanged();
            }

        };
        // Adapter changes must be announced on the UI thread. Activity.runOnUiThread runs the
        // update at once if already on it, otherwise it posts it.
        getActivity().runOnUiThread(runUpdate);
    }

    @Override
    protected void onIssueSuccess(final PodifiResourceDisplayable disp)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Pairs with removeObserver in onPause, so cache updates only rebuild a resumed tab.
        // loadMoreData then picks up any list change that arrived while paused.
        getApp().getDisplayableCache().addObserver(displayableCacheObserver);
        Log.d(TAG, "onResume(), type:" + getType());
        loadMoreData();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getApp().getDisplayableCache().removeObserver(displayableCacheObserver);
    }

    @Override
    protected void onSwipeRefresh()
    {
        Log.d(TAG, "onSwipeRefresh! type:" + getType());
        final MyStuffContainerFragment provider = myStuffProviderRef.get();
        if (provider != null)
        {
            // The tab does not reload by itself; the container decides what happens on a swipe.
            provider.notifyOnSwipeRefresh();
        }
    }

    @Override
    public void handleSwipeRefresh()
    {
        final MyStuffContainerFragment provider = myStuffProviderRef.get();
        Log.d(TAG, "Handling swipe refresh, provider:" + provider);
        if (provider != null)
        {
            // Asks the container to refetch and shows the spinner. The spinner is stopped again by
            // displayableCacheObserver when the cache reports the update.
            provider.reloadFromServer();
            startSwipeRefreshing();
        }
    }

    @Override
    protected String getActionBarTitle()
    {
        final MyStuffContainerFragment container = myStuffProviderRef.get();
        if (container != null)
        {
            return container.getContainerActionBarTitle();
        }
        return super.getActionBarTitle();
    }

    private void updateWallet()
    {
        final MyStuffContainerFragment provider = myStuffProviderRef.get();
        if (provider != null)
        {
            provider.notifyOnSwipeRefresh();
        }
    }

    /**
     * Rebuilds the adapter from the container: it copies the list, keeps the matching types, and
     * sorts by distance. Example: a container list of three entries, two wrapping typeClass
     * instances, leaves those two in the adapter, ordered by location. Any Throwable is logged and
     * swallowed, so a failure cannot escape the UI callbacks that call this.
     */
    private void walletUpdated()
    {
        try
        {
            Log.d(TAG, "Wallet updated called for type:" + getType());
            final List<PodifiResourceDisplayable> displayables = new ArrayList<>();
            final MyStuffContainerFragment provider = myStuffProviderRef.get();
            if (provider != null)
            {
                // Iterates over a copy, so the loop works on a snapshot of the container's list.
                final List<PodifiResourceDisplayable> wallet = new ArrayList<>(provider.getList());
                Log.d(TAG, "wallet list size:" + wallet.size() + " type:" + getType());
                for (final PodifiResourceDisplayable displayable : wallet)
                {
                    // An entry whose getObject() is null is dropped, since isInstance(null) is
                    // false.
                    if (typeClass.isInstance(displayable.getObject()))
                    {
                        displayables.add(displayable);
                    }
                }
                Log.d(TAG, "wallet filtered list size:" + displayables.size() + " for type:" + getType());

                // sort
                LocationUtils.sortByLocation(displayables, provider.getApp().getLastKnownLocation());
                final List<PodifiResourceDisplayable> walletList = new ArrayList<>(displayables);
                Log.d(TAG, "Sorted by location");
                if (baseAdapter != null)
                {
                    // The adapter is replaced, not merged: clear, add all, then notify.
                    baseAdapter.clear();
                    baseAdapter.addAll(walletList);
                    baseAdapter.notifyDataSetChanged();
                } else
                {
                    Log.w(TAG, "Base adapter is null!");
                }
            } else
            {
                Log.w(TAG, "Provider is NULL! type:" + getType());
            }

            Log.d(TAG, "Wallet is now updated!");
        } catch (final Throwable t)
        {
            Log.e(TAG, "Caught throwable", t);
        }
    }

    @Override
    protected boolean loadMoreData()
    {
        Log.d(TAG, "loadMoreData() type:" + getType());

        if (myStuffProviderRef != null)
        {
            final MyStuffContainerFragment provider = myStuffProviderRef.get();

            if (provider != null)
            {
                // An empty container list leaves the adapter untouched. The tab fills later, when
                // the cache observer fires.
                if (provider.getList().isEmpty())
                {
                    Log.d(TAG, "Updating wallet for type:" + getType());
                } else
                {
                    Log.d(TAG, "Wallet updated for type:" + getType());
                    walletUpdated();
                }
            }

        } else
        {
            Log.w(TAG, "MyStuffProvider is null! type:" + getType());
        }

        // Always returns false, whatever happened above.
        return false;
    }

    @Override
    protected void appendDownloadedData()
    {
        Log.d(TAG, "appendDownloadedData()");
        // Downloaded data is not appended here; the whole list is rebuilt from the container
        // instead.
        walletUpdated();
    }

    @Override
    protected int getViewResourceId()
    {
        return R.layout.list_item_podifiresourcedisplayable;
    }

    @Override
    protected View getViewForItem(final PodifiResourceDisplayable item, final int position, final View convertView,
                                  final ViewGroup parent)
    {
        Log.d(TAG, "Getting view for item:" + item + " pos:" + position);
        // convertView is passed on so ViewUtils can reuse a recycled row. The opt-in button is
        // then wired with this fragment.
        final View view = ViewUtils.inflatePodifiResourceDisplayableView(inflater, item, position, convertView, parent, getApp());
        ViewUtils.setupOptinButton(view, item, this);
        return view;
    }

    @Override
    protected void onEntriesListUpdated(final List<PodifiResourceDisplayable> entries)
    {
        Log.d(TAG, "Updated mystuff entries size:" + entries.size() + " type:" + getType());
    }

    @Override
    public String toString()
    {
        return super.toString() + " typeClass:" + typeClass;
    }

    private String getType()
    {
        // Returns the literal "null" when typeClass is unset, so the log lines still work for a
        // tab not built through newInstance.
        return typeClass != null ? typeClass.getSimpleName() : "null";
    }

    @Override
    protected Comparator<PodifiResourceDisplayable> getItemsComparator()
    {
        // A new comparator is made on each call, so it uses the location known at that moment.
        return new LocationUtils.PodifiResourceDisplayableLocationComparator(getApp().getLastKnownLocation());
    }

    /**
     * Switches to the UI thread before touching views. It stops the refresh spinner first, then
     * rebuilds the list from the container.
     */
    private final DisplayableCache.DisplayableCacheObserver displayableCacheObserver = new DisplayableCache.DisplayableCacheObserverAdapter()
    {

        @Override
        public void onMyStuffUpdated()
        {
            ViewUtils.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Log.d(TAG, "Running update on UI thread");
                    stopSwipeRefreshing();
                    walletUpdated();
                }

            });
        }

    };

    /**
     * Implemented by the host and reached through getNavigator; receives clicks, deletes, and
     * deletes that were not possible.
     */
    public interface MyStuffTabFragmentNavigator
    {

        void onMyStuffTabItemClicked(final PodifiResourceDisplayable item);
        void onMyStuffTabItemDeleteClicked(final PodifiResourceDisplayable item);

    }

    /**
     * Contract for the owner of the shared list. notifyOnSwipeRefresh, called by the tab, comes
     * from SwipeRefreshAware.
     */
    public interface MyStuffContainerFragment extends SwipeRefreshAware
    {

        void reloadFromServer();
        WhiteLabelApplication getApp();
        String getContainerActionBarTitle();
        List<PodifiResourceDisplayable> getList();

    }

}
