package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and adds a pending row at the end while more data may come. When the list
 * shows that row, cacheInBackground runs on a background thread; then, on the UI thread,
 * appendCachedData adds what it fetched, and its result decides whether the pending row stays.
 */
public abstract class CwacEndlessAdapter extends BaseAdapter {

    private static final String TAG = CwacEndlessAdapter.class.getSimpleName();

    private final ListAdapter wrapped;
    /**
     * Bound to the main looper so results reach the UI thread from the worker thread, which has no
     * looper.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private View pendingView;
    private volatile boolean keepOnAppending = true;
    /**
     * This flag is read and written only on the UI thread, in getView and in the posted result.
     */
    private boolean loading = false;

    public CwacEndlessAdapter(final ListAdapter wrapped) {
        super();
        this.wrapped = wrapped;
        // Changes of the wrapped adapter show through this one.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Fetches the next items; runs on a background thread.
     *
     * @return true if there may be more to fetch after these
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Adds the items fetched by cacheInBackground to the wrapped adapter; runs on the UI thread.
     */
    protected abstract void appendCachedData();

    /**
     * @return the row shown at the end while the next items load
     */
    protected abstract View getPendingView(ViewGroup parent);

    /**
     * Tells the adapter that the data it shows has changed, so the list redraws.
     */
    public void onDataReady() {
        notifyDataSetChanged();
    }

    /**
     * Shows the pending row again, so the next items are fetched when it comes into view.
     */
    public void restartAppending() {
        keepOnAppending = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra row is the pending row. It is absent once appending stops.
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPendingRow(final int position) {
        // Only the last position, past the wrapped rows, is the pending row.
        return position >= wrapped.getCount();
    }

    @Override
    public Object getItem(final int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(final int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the pending view out of recycling, so it is never passed to
        // the wrapped adapter as convertView.
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // This is false because the pending row is disabled.
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        if (!isPendingRow(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
        }
        // The list may ask for the pending row many times. Only the first request starts a fetch;
        // the rest wait for its result.
        if (!loading) {
            loading = true;
            startLoading();
        }
        return pendingView;
    }

    private void startLoading() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On an exception this stays false, so the pending row is dropped.
                boolean more = false;
                Exception error = null;
                try {
                    more = cacheInBackground();
                } catch (Exception exp) {
                    Log.e(TAG, "Loading more items failed", exp);
                    error = exp;
                }
                final boolean keep = more;
                final boolean failed = error != null;
                // appendCachedData and notifying the list must run on the UI thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set first: appending may restart appending. After a failure nothing is
                        // appended and the pending row goes away.
                        keepOnAppending = keep;
                        if (!failed) {
                            appendCachedData();
                        }
                        loading = false;
                        // The next pending row gets a new view from getPendingView.
                        pendingView = null;
                        notifyDataSetChanged();
                    }
                });
            }
        }, TAG).start();
    }
}
