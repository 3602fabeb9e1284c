/*
 * Shows a list whose rows are drawn by the subclass through an ArrayAdapter. When isPaged() is
 * true, that adapter is wrapped in a CwacEndlessAdapter that calls loadMoreData() in the
 * background and then appendDownloadedData(). onCreate builds the adapters and must run before
 * onViewCreated, which binds the list view to the wrapper if there is one, otherwise to the plain
 * adapter. New results go through appendNewData, which skips items already shown, sorts on the
 * first fill and reports the contents through onEntriesListUpdated.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.CwacEndlessAdapter;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Provides base support for lists, adapters and mechanisms to automatically
 * load more entries when scrolled.
 *
 */
public abstract class BasePagingListFragment<T> extends BaseApiHandlingFragment {

    private static final String TAG = BasePagingListFragment.class.getSimpleName();

    /**
     * Null when isPaged() returned false; otherwise it wraps baseAdapter, so both expose the same
     * items.
     */
    protected CwacEndlessAdapter pagingAdapter;
    /**
     * Holds the items themselves; appendNewData writes into it, and it is the list view's adapter
     * when there is no paging wrapper.
     */
    protected ArrayAdapter<T> baseAdapter;

    public static class BasePagingListAdapter<T> extends ArrayAdapter<T> {

        /**
         * Weak, so the adapter does not keep a destroyed fragment reachable; getView returns null
         * once the fragment has been collected.
         */
        WeakReference<BasePagingListFragment<T>> basePagingListFragmentRef;

        public BasePagingListAdapter(BasePagingListFragment<T> pagingListFragment, List<T> items) {
            // Runs during onCreate, so the subclass must already answer getAct() and
            // getViewResourceId() at that point.
            super(pagingListFragment.getAct(), pagingListFragment.getViewResourceId(), items);
            this.basePagingListFragmentRef = new WeakReference<>(pagingListFragment);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BasePagingListFragment<T> basePagingListFragment = basePagingListFragmentRef.get();
            View result = null;
            if (basePagingListFragment != null) {
                T item = this.getItem(position);
                result = basePagingListFragment.getViewForItem(item, position, convertView, parent);
            }
            return result;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Base paging list fragment onCreate()");
        List<T> itemsList = new ArrayList<>();
        baseAdapter = new BasePagingListAdapter<T>(this, itemsList);

        // Asked only once, here; a different answer later does not change which adapter the list
        // is bound to.
        if (isPaged()) {
            pagingAdapter = new CwacEndlessAdapter(baseAdapter) {

                // Runs off the UI thread inside the endless adapter; the boolean from loadMoreData
                // is returned unchanged.
                @Override
                protected boolean cacheInBackground() throws Exception {
                    Log.d(TAG, "cacheInBackground()");
                    return loadMoreData();
                }

                @Override
                protected void appendCachedData() {
                    Log.d(TAG, "appendCachedData()");
                    appendDownloadedData();
                }

                // A blank view stands in for the row shown while the next page loads.
                @Override
                protected View getPendingView(ViewGroup parent) {
                    return new View(getAct());
                }
            };
        } else {
            pagingAdapter = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_paging_list, container, false);
    }

    @Override
    protected boolean isSwipeRefreshable() {
        return true;
    }

    protected abstract int getViewResourceId();

    protected abstract View getViewForItem(T item, int position, View convertView, ViewGroup parent);

    protected abstract boolean isPaged();

    protected abstract void onEntriesListUpdated(List<T> result);

    protected abstract Comparator<T> getItemsComparator();

    /**
     * Counts through the paging wrapper when present, else the plain adapter; returns 0 with a
     * warning if neither exists yet, for example before onCreate.
     */
    protected int itemCount() {
        int result = 0;
        if (pagingAdapter != null) {
            result = pagingAdapter.getCount();
        } else if (baseAdapter != null) {
            result = baseAdapter.getCount();
        } else {
            Log.w(TAG, "Adapter null, returning count 0");
        }
        return result;
    }

    private final AbsListView.OnScrollListener scrollListenerPreventingUnwantedRefresh = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Top edge of the first visible child in pixels, with an empty list counted as 0.
            // Example: a first row scrolled up by 12 px gives -12, which disables refresh; a row
            // flush at 0 enables it.
            int topRowVerticalPosition =
                    (view.getChildCount() == 0) ?
                            0 : view.getChildAt(0).getTop();
            Log.d(TAG, "Setting onSwipeRefreshEnabled to:" + (topRowVerticalPosition >= 0));
            BasePagingListFragment.this.setSwipeRefreshEnabled(topRowVerticalPosition >= 0);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.fragment_base_paging_list_listview);
        listView.setAdapter(pagingAdapter != null ? pagingAdapter : baseAdapter);
        listView.setOnScrollListener(scrollListenerPreventingUnwantedRefresh);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aview, View view, int position, long id) {
                // Unchecked cast: the item comes from the bound adapter, whose items are all of
                // type T.
                BasePagingListFragment.this.onItemClicked((T) aview.getItemAtPosition(position));
            }
        });
        TextView emptyText = (TextView) view.findViewById(R.id.listview_empty_tv);
        // The text view replaces the list on screen while the adapter reports no items.
        listView.setEmptyView(emptyText);
    }

    protected abstract void onItemClicked(T item);

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        Log.d(TAG, "OnAttach of base paging list()");
    }

    /**
     * Does not call super, so this base adds no action bar actions.
     */
    @Override
    protected void onSetupActionBar(ActionBarHelper actionBarHelper) {
        Log.d(TAG, "Base paging - overriding setup action bar with empty actions");
    }

    /**
     * Its result becomes cacheInBackground's result; the default loads nothing and returns false.
     */
    protected boolean loadMoreData() {
        return false;
    }

    /**
     * Called from appendCachedData after a background load; the default does nothing.
     */
    protected void appendDownloadedData() {
    }

    /**
     * Synchronized on the fragment, so concurrent calls append one at a time. An item whose
     * displayable key already appears in the adapter is skipped, while an item with no displayable
     * or a null key is always added. Example: with adapter keys A and B and new items A, C and a
     * keyless one, existingKeys becomes [A], so C and the keyless item are appended.
     */
    protected synchronized void appendNewData(ArrayAdapter<T> arrAdapter, List<T> filtered) {

        Log.d(TAG, "Item count before append adapter:" + arrAdapter.getCount() + " append:" + filtered.size());

        // Captured before anything is added, so the sort below runs only when this call fills an
        // empty adapter; later pages stay in arrival order at the end.
        boolean isAddToEmpty = arrAdapter.isEmpty();

        // Create a list of keys in order to quickly search the filtered list.
        final List<String> keyArray = new ArrayList<String>();
        // Both loops below walk this snapshot taken on entry.
        final List<T> filteredCopy = new ArrayList<T>(filtered);
        for (final T filteredObj : filteredCopy) {
            PodifiResourceDisplayable disp = PodifiResourceDisplayable.newInstance(filteredObj);
            if ((disp != null) && (disp.getKey() != null)) {
                keyArray.add(disp.getKey());
            }
        }

        // Find all the keys from the current list that exist in the new array.
        final List<String> existingKeys = new ArrayList<String>();

        // List.contains is linear, so this scan costs the adapter size times the number of new
        // keys.
        for (int i = 0; i < arrAdapter.getCount(); i++) {
            T item = arrAdapter.getItem(i);
            PodifiResourceDisplayable dispItem = PodifiResourceDisplayable.newInstance(item);
            if (dispItem != null) {
                final String key = dispItem.getKey();
                if ((key != null) && keyArray.contains(key)) {
                    existingKeys.add(key);
                }
            }
        }

        for (T filteredItem : filteredCopy) {
            PodifiResourceDisplayable disp = PodifiResourceDisplayable.newInstance(filteredItem);
            // Duplicates inside filtered itself are not removed: two new items sharing a key that
            // the adapter lacks are both added.
            if ((disp == null) || (disp.getKey() == null) || !existingKeys.contains(disp.getKey())) {
                arrAdapter.add(filteredItem);
            }
        }

        Log.d(TAG, "Item count after append:" + arrAdapter.getCount());

        // Copies the adapter contents before the sort below runs.
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < arrAdapter.getCount(); i++) {
            items.add(arrAdapter.getItem(i));
        }
        if (isAddToEmpty) {
            arrAdapter.sort(getItemsComparator());
        }
        // The subclass receives the whole list, not only the appended items.
        onEntriesListUpdated(items);
    }
}
