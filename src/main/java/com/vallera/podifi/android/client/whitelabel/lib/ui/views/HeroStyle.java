package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.sdk.model.HeroImage;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A generator for a given view style. All styles of hero must implement these
 * methods so they are consistent across hero implementations in the app.
 */
public abstract class HeroStyle {
    private static final String TAG = HeroStyle.class.getSimpleName();

    protected final LayoutInflater inflater;
    protected final DrawableCacheAsync drawableCache;
    protected final WeakReference<RecyclerView.Adapter<?>> adapterRef;
    private Handler imageCallbackHandler;

    public HeroStyle(LayoutInflater inflater, DrawableCacheAsync drawableCache, RecyclerView.Adapter<?> adapter) {
        this.inflater = inflater;
        this.drawableCache = drawableCache;
        this.adapterRef = new WeakReference<>(adapter);
        // The handler runs on the main looper, so adapter updates happen on the UI thread whatever
        // thread calls back.
        this.imageCallbackHandler = new ImageCallbackHandler(this);
    }
    /**
     * Supplies the view (may be a previous, already inflated view) as well as view type needed
     *
     * @param parent
     * @param viewType
     * @param images
     * @return
     */
    public View getView(ViewGroup parent, int viewType, List<HeroImage> images) {
        // Subclasses override these defaults; the base style yields no view, no items and nothing
        // to preload.
        return null;
    }

    public int getCount(List<HeroImage> heroImages) {
        return 0;
    }

    public int getItemViewType(int heroViewType) {
        // By default the hero view type passes through unchanged.
        return heroViewType;
    }

    /**
     * @param holder
     * @param position
     * @param images
     * @param onClickListener
     */
    public void bindView(HeroViewHolder holder, int position, List<HeroImage> images, View.OnClickListener onClickListener) {

    }

    /**
     *
     * @param images A list of images to preload
     * @return a map of url and the ratio to preload image
     */
    public Map<String, Double> getPreloadMap(List<HeroImage> images) {
        return Collections.emptyMap();
    }

    protected HeroCallbackHandler getCallbackHandler(int position) {
        return HeroCallbackHandler.get(imageCallbackHandler, position);
    }

    private static class HeroCallbackHandler implements DrawableCacheAsync.AsyncImageCallback {

        private static final String TAG = android.os.Handler.class.getSimpleName();
        private final int position;
        private final WeakReference<Handler> handlerRef;

        private HeroCallbackHandler(Handler handler, int position) {
            this.position = position;
            // Weak references to the handler and style let the adapter and style be collected
            // while image fetches are still running.
            this.handlerRef = new WeakReference<Handler>(handler);
        }

        public static HeroCallbackHandler get(Handler handler, int position) {
            return new HeroCallbackHandler(handler, position);
        }

        /**
         * Called when the given image is fetched [or fetch fails]
         *
         * @param uri              uri of the image
         * @param fetchedDrawable fetched image drawable
         */
        @Override
        public void fetchedImage(String uri, Drawable fetchedDrawable) {
            Log.d(TAG, "Fetched image for url:" + uri);
            Handler handler = this.handlerRef.get();
            if(handler != null) {
                try{
                    // Only the most recent fetch in a 500 ms window causes a refresh; earlier
                    // pending updates are dropped, along with their positions.
                    handler.removeMessages(0);
                    // The adapter position travels in arg1, which handleMessage passes to
                    // notifyItemChanged.
                    Message msg = handler.obtainMessage(0, this.position, 0);
                    handler.sendMessageDelayed(msg, 500);
                }catch(Exception exp) {
                    Log.w(TAG, "Cannot update recyclerview:" + exp.getMessage());
                }
            }
        }
    }

    private static class ImageCallbackHandler extends android.os.Handler {
        WeakReference<HeroStyle> heroStyleRef;
        public ImageCallbackHandler(HeroStyle heroStyle) {
            super(Looper.getMainLooper());
            this.heroStyleRef = new WeakReference<HeroStyle>(heroStyle);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                HeroStyle heroStyle = heroStyleRef.get();
                if(heroStyle != null) {
                    RecyclerView.Adapter<?> adapter = heroStyle.adapterRef.get();
                    if(adapter != null) {
                        // A missing style or adapter silently skips the refresh.
                        adapter.notifyItemChanged(msg.arg1);
                    }
                }
            }catch(Exception exp) {
                Log.w(TAG, "Could not handle hero update", exp);
            }

        }
    }

}
