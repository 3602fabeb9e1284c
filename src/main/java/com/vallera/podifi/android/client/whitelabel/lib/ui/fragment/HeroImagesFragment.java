/*
 * Shows a grid of hero images, arranged by the home screen layout setting, and passes a tapped
 * image to a navigator. On resume, images come from the shared displayable cache. If the cache is
 * empty, a search goes to the SDK, and a successful result is stored in that cache, whose observer
 * feeds it back through update. The adapter keeps its own copy of the list and reports no items
 * until ImagePreloadingHandler has fetched every image the current style asks for; after that it
 * redraws. CustomUpdateHandler posts redraws on the main thread when data or style changes, and
 * the handlers hold only weak references to the adapter and fragment.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.HeroStyle;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.HeroStyle1FullSize;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.HeroStyle1Plus2;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.HeroStyleList;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.HeroViewHolder;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeroImagesFragment extends BaseFragment {
	
	/**
	 * Chosen from the configuration's home screen layout string by getHeroImageStyle. Each value
	 * maps to one HeroStyle class in the adapter's setStyle.
	 */
	public static enum HeroImageStyle
	{
		HERO_IMAGE_STYLE_LIST,
		HERO_IMAGE_STYLE_1PLUS2,
		HERO_IMAGE_STYLE_1FULLSIZE,
	}
	
    /**
     * The only code sent to CustomUpdateHandler, which ignores the code and always redraws the
     * adapter.
     */
    public static final int MESSAGE_HANDLER_UPDATE = 0;
    private static final String TAG = HeroImagesFragment.class.getSimpleName();

    private HeroImageStyle currentStyle;

    private HeroImagesGridAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private FragmentMessageListener<SearchResultMessage> searchHeroImagesListener;

    private CustomUpdateHandler updateHandler;

    private List<HeroImage> heroImages = new ArrayList<HeroImage>();

    // Click listener for when a user clicks on a hero image.
	private final View.OnClickListener heroImageClickListner = new View.OnClickListener() {
        @Override public void onClick(View v) {
			Log.d(TAG, "Clicked!");
            // The view's tag is read as the HeroImage. A null tag is still handed to the
            // navigator; only the extra log line is skipped.
            final HeroImage heroImageMetaData = (HeroImage) v.getTag();
			Log.d(TAG, "Hero image:" + heroImageMetaData);
			if (heroImageMetaData!=null) {
				Log.d(TAG, "HeroImage screen:" + heroImageMetaData.getScreen());
			}
			final HeroImagesFragmentNavigator navigator = getNavigator(HeroImagesFragmentNavigator.class);
			navigator.onHeroClicked(heroImageMetaData);
        }
    };

    // Cache callback that will update this grid when changes are made to the
    // cache.
    private final DisplayableCache.DisplayableCacheObserverAdapter observer = new DisplayableCache.DisplayableCacheObserverAdapter() {
        @Override public void onHeroImagesUpdated() {
			Log.d(TAG, "OnHeroImagesUpdated()!");
			update(getApp().getDisplayableCache().getHeroImages());
        }
        
        @Override public void onConfigurationUpdated() {
        	final String screenLayout = getApp().getDisplayableCache().getConfiguration().getHomeScreenLayout();
        	Log.d(TAG, "Configuration updated, home screen layout: " + screenLayout);
        	final HeroImageStyle newStyle = getHeroImageStyle(screenLayout);
			// Only a real change rebuilds the style object and redraws. The same layout string
			// arriving again does nothing.
			if (currentStyle!=newStyle) {
				currentStyle = newStyle;
				try {
					// If setStyle throws, the new value is still kept in currentStyle and a redraw
					// is still sent.
					adapter.setStyle(currentStyle);
				} catch (Exception exp) {
					Log.w(TAG, "Could not set style to adapter", exp);
				}
				final Message updateMessage = updateHandler.obtainMessage(MESSAGE_HANDLER_UPDATE);
				updateHandler.sendMessage(updateMessage);
			}
        }
    };
	/**
	 * "1fullsize" and "1plus2" pick their own styles, and any other string, such as "grid", gives
	 * the list style. A null string makes the switch throw NullPointerException, which is caught,
	 * so the list style is returned in that case too.
	 */
	private static HeroImageStyle getHeroImageStyle(String screenLayout) {
		HeroImageStyle configStyle = HeroImageStyle.HERO_IMAGE_STYLE_LIST;
		try {
			switch (screenLayout) {
				case "1fullsize":
					configStyle = HeroImageStyle.HERO_IMAGE_STYLE_1FULLSIZE;
					break;
				case "1plus2":
					configStyle = HeroImageStyle.HERO_IMAGE_STYLE_1PLUS2;
					break;
				default:
					configStyle = HeroImageStyle.HERO_IMAGE_STYLE_LIST;
					break;
			}
		} catch (Exception exp) {
			Log.e(TAG, "Could not update home screen layout", exp);
		}
		return configStyle;
	}

    public HeroImagesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchHeroImagesListener = new FragmentMessageListener<SearchResultMessage>(this) {
            @Override
            public void handleOnMessage(SearchResultMessage msg) {
                Log.d(TAG, "search hero images msg:" + msg.getType());
                stopSwipeRefreshing();
                // Pull-to-refresh is turned off after every reply and turned back on only for
                // FAILED_NO_CONNECTION, so the user can retry by pulling only in that case.
                setSwipeRefreshEnabled(false);
                switch (msg.getType()) {
                    case SUCCESS:
                        final List<? extends HeroImage> fetchedHeroImages = msg.getResult().getHeroImages();
                        // A null or empty result leaves both the cache and the grid as they were.
                        if (fetchedHeroImages == null || fetchedHeroImages.isEmpty()) {
                            Log.d(TAG, "Fetched hero images is empty");
                        } else {
                            Log.d(TAG, "Successfully fetched hero images count:" + fetchedHeroImages.size());
                            // The images are only stored in the shared cache here. This handler
                            // never calls update itself, so whether they appear depends on the
                            // cache's onHeroImagesUpdated callback.
                            getApp().getDisplayableCache().putHeroImages(fetchedHeroImages);
                        }
                        break;
                    case FAILED:
                        Log.d(TAG, "Failed to fetch hero images");
                        break;
                    case FAILED_NO_CONNECTION:
                        Log.d(TAG, "Failed to fetch hero images!");
                        showResult(R.string.result_hero_images_action_refresh_failed);
                        setSwipeRefreshEnabled(true);
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_heroimages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreated()");

        // A new thread-safe list is created each time the view is built. The adapter copies it
        // into its own list, so later changes reach the adapter only through adapter.update.
        heroImages = new CopyOnWriteArrayList<HeroImage>();
        final RecyclerView gridLayout = (RecyclerView) view.findViewById(R.id.fragment_heroimages_grid);
        // Span count 1, so every item the style returns takes a full row.
        layoutManager = new GridLayoutManager(getAct(), 1);
        gridLayout.setLayoutManager(layoutManager);

        final DrawableCacheAsync drawableCache = getApp().getDrawableCache();

        final HeroImageStyle style = getHeroImageStyle(getApp().getDisplayableCache().getConfiguration().getHomeScreenLayout());
        
        // currentStyle is kept on the fragment across view recreation. Here it just records the
        // configured style before the adapter is built with it.
        if (currentStyle!=style) {
        	currentStyle = style;
        }
        
        adapter = new HeroImagesGridAdapter(getAct(), heroImages, currentStyle, drawableCache, heroImageClickListner,
        		this);
        // Must be created after the adapter, because it holds a weak reference to this exact
        // adapter instance.
        updateHandler = new CustomUpdateHandler(adapter);
        gridLayout.setAdapter(adapter);
    }

    private void refreshImagesFromServer() {
        startSwipeRefreshing();
        executeSearch();
    }

    @Override
    protected void onSwipeRefresh() {
        // A pull always goes to the server, unlike onResume, which fetches only when the cache is
        // empty.
        refreshImagesFromServer();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Registered here and removed in onPause, so cache changes reach the grid only while the
        // fragment is resumed.
        getApp().getDisplayableCache().addObserver(observer);

        if (getApp().getPreferences().isEnforcingLoginOnStartup()) {
            getAct().getActionBarHelper().setShowDrawerToggle(true);
            getAct().shouldDisplayHomeUp();
        }

        List<HeroImage> heroImagesFromCache = getApp().getDisplayableCache().getHeroImages();
        boolean cachedHerosFound = false;
        if (heroImagesFromCache!=null&&!heroImagesFromCache.isEmpty())
        {
           update(heroImagesFromCache);
           cachedHerosFound = true;
        }
        
        // The server is queried only when the cache held no images. Otherwise the cached images
        // are shown and pull-to-refresh is disabled.
        if (!cachedHerosFound)
        {
        	refreshImagesFromServer();
        }
        else
        {
        	setSwipeRefreshEnabled(false);
        }
        
        final HeroImageStyle style = getHeroImageStyle(getApp().getDisplayableCache().getConfiguration().getHomeScreenLayout());
        // Picks up a layout change that happened while the observer was unregistered during the
        // pause.
        if (style!=currentStyle)
        {
        	currentStyle = style;
        	adapter.setStyle(currentStyle);
        	
        	final Message updateMessage = updateHandler.obtainMessage(MESSAGE_HANDLER_UPDATE);
        	updateHandler.sendMessage(updateMessage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");

        getApp().getDisplayableCache().removeObserver(observer);
        
        // Both lists are emptied so that onResume refills them from the cache. adapter.clear also
        // redraws the grid as empty.
        if (heroImages!=null)
        	heroImages.clear();
        if (adapter!=null)
        	adapter.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    private void update(List<? extends HeroImage> newHeroImages) {
        // Null or empty input is ignored, so an empty update never wipes images already shown.
        if (newHeroImages!=null&&!newHeroImages.isEmpty())
        {
        	// overwrite current data;
            heroImages.clear();
            heroImages.addAll(newHeroImages);
            
            Log.d(TAG, "New hero images size:" + heroImages.size());
            // The adapter copies the list and requests a preload. The message below then asks for
            // a redraw on the main thread.
            adapter.update(heroImages);
            
            final Message updateMessage = updateHandler.obtainMessage(MESSAGE_HANDLER_UPDATE);
            updateHandler.sendMessage(updateMessage);
        }
    }

    private void executeSearch() {
        Log.d(TAG, "Executing search for hero images!");
        Search.Builder sb = new Search.Builder();
        sb.addType(SearchResourceTypes.heroImageType());
        // The last known location is attached to the search as returned, with no check here.
        Location loc = getApp().getLastKnownLocation();
        sb.setLocation(loc);
        getSdk().search(searchHeroImagesListener, sb.build());
    }
	
    public static interface HeroImagesFragmentNavigator {
        public void onHeroClicked(HeroImage heroImage);
    }

    // Grid adapter used by recycler view.
    private static class HeroImagesGridAdapter extends RecyclerView.Adapter<HeroViewHolder> {

        /**
         * The adapter's own copy of the images. update replaces it wholesale, and both the style
         * and the preload handler read it.
         */
        private final List<HeroImage> heroImageList;
        private final DrawableCacheAsync drawableCache;
        private LayoutInflater inflater;
        /**
         * Weak references: if the listener has been collected, bindView receives null; if the
         * fragment has been collected, preloading skips the swipe indicator.
         */
        private WeakReference<View.OnClickListener> onClickListenerRef;
        private WeakReference<HeroImagesFragment> fragmentRef;
        
        private HeroStyle currentStyle;
        private ImagePreloadingHandler imagesPreloadingHandler;
        
        public HeroImagesGridAdapter(final Context context, final List<HeroImage> heroImages,
		        HeroImageStyle initialStyle,
                final DrawableCacheAsync drawableCache, final View.OnClickListener onClickListener,
                HeroImagesFragment fragment) {
            super();
            onClickListenerRef = new WeakReference<View.OnClickListener>(onClickListener);
			heroImageList = new CopyOnWriteArrayList<HeroImage>();
			
			imagesPreloadingHandler = new ImagePreloadingHandler(this);
			
            if (heroImages!=null&&!heroImages.isEmpty()) {
            	heroImageList.addAll(heroImages);
            	// A preload is requested here only when there are initial images. setStyle below
            	// requests one again in every case.
            	imagesPreloadingHandler.sendMessage(Message.obtain(imagesPreloadingHandler, ImagePreloadingHandler.MSG_PRELOAD));
            }
            
            this.drawableCache = drawableCache;
            this.inflater = LayoutInflater.from(context);
            this.fragmentRef = new WeakReference<HeroImagesFragment>(fragment);
            
            setStyle(initialStyle); 
            setHasStableIds(false);
        }
        
        /**
         * Each call builds a new style object and requests a preload. Once the handler has set
         * either of its flags, that request returns without doing anything.
         */
        public void setStyle(HeroImageStyle style) {
	        switch (style) {
		        case HERO_IMAGE_STYLE_1FULLSIZE:
			        currentStyle = new HeroStyle1FullSize(inflater, drawableCache, this);
			        break;
		        case HERO_IMAGE_STYLE_1PLUS2:
			        currentStyle = new HeroStyle1Plus2(inflater, drawableCache, this);
			        break;
		        case HERO_IMAGE_STYLE_LIST:
			        currentStyle = new HeroStyleList(inflater, drawableCache, this);
			        break;
	        }
			imagesPreloadingHandler.sendMessage(Message.obtain(imagesPreloadingHandler, ImagePreloadingHandler.MSG_PRELOAD));

	        Log.d(TAG, "New Style! " + currentStyle);
        }

        @Override
        public long getItemId(int i) {
            // Stable ids are turned off below, so every item reports NO_ID.
            return RecyclerView.NO_ID;
        }

        // set a new list of data.
        public void update(List<HeroImage> heroList) {
            Log.d(TAG, "Updating hero images now!");
            // always clear and reload
            heroImageList.clear();
            heroImageList.addAll(heroList);
	        
			imagesPreloadingHandler.sendMessage(Message.obtain(imagesPreloadingHandler, ImagePreloadingHandler.MSG_PRELOAD));
        }

        public void clear() {
            heroImageList.clear();
            notifyDataSetChanged();
        }

        @Override
        public HeroViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = currentStyle.getView(viewGroup, i, heroImageList);
	        return new HeroViewHolder(v);
        }

        @Override
        public void onBindViewHolder(HeroViewHolder heroViewHolder, int i) {
			Log.d(TAG, "onBindViewHolder pos:" + i);
	        currentStyle.bindView(heroViewHolder, i, heroImageList, onClickListenerRef.get());
        }

        @Override
        public int getItemCount() {
	        int count = 0;
	        // Reports zero until preloading has finished, so nothing is drawn before every image
	        // the style needs is in the drawable cache. After that, the style derives the count
	        // from the list.
	        final boolean handlerHasPreloaded = imagesPreloadingHandler.hasPreloaded();
	        if (handlerHasPreloaded)
	        {
	        	if (currentStyle!=null)
	        	{
	        		if (heroImageList!=null)
	        		{
	        			count = currentStyle.getCount(heroImageList);
	        		}
			        else
	        		{
				        count = 0;
	        		}
	        	}
		        else
	        	{
	        		count = 0;
				}
	        }
	        else
	        {
	        	count = 0;
	        }
	        Log.d(TAG, "Heros count for rendering:"+count
			+" style:"+currentStyle
			+" handler preloaded:"+handlerHasPreloaded
			+" heros:"+(heroImageList!=null?heroImageList.size():0)); 
	        return count;
        }

        @Override
        public int getItemViewType(int position) {
            // View types come from the style, and the same type is passed back to
            // currentStyle.getView in onCreateViewHolder.
            return currentStyle.getItemViewType(position);
        }
		
    }
	
	private static class ImagePreloadingHandler extends Handler {
		private WeakReference<HeroImagesGridAdapter> adapterRef;
		/**
		 * Once either flag is true, handleMessage returns at once for every later message,
		 * whatever it carries.
		 */
		private boolean isPreloading = false;
		private boolean hasPreloaded = false;

		public static int MSG_PRELOAD = 1;
		public ImagePreloadingHandler(HeroImagesGridAdapter adapter) {
			// Uses the main looper, so handleMessage itself runs on the main thread.
			super(Looper.getMainLooper());
			adapterRef = new WeakReference<HeroImagesGridAdapter>(adapter);
			hasPreloaded = false;
		}
		
		public void handleMessage(Message msg)
		{
			if (isPreloading||hasPreloaded)
			{
				Log.d(TAG, "Already preloading or has preloaded");
				return;
			}
			Log.d(TAG, "Handling preload message:" + msg.what);
			HeroImagesGridAdapter adapter = adapterRef.get();
			// The adapter may have been collected. The map is built from whichever style and list
			// the adapter holds at the moment the message is handled.
			if (adapter!=null&&!hasPreloaded) {
				// Synchronized: the fetch callbacks remove from it on the image loader's threads.
				final Map<String, Double> preloadMap = Collections.synchronizedMap(adapter.currentStyle.getPreloadMap(adapter.heroImageList));
				// The loop walks this snapshot, because entries are removed from preloadMap both
				// inside the loop and by fetch callbacks.
				final Map<String, Double> preloadMapCopy = new HashMap<>(preloadMap);
				if (msg.what==MSG_PRELOAD)
				{
					if (preloadMap.isEmpty()) {
						Log.d(TAG, "has not preloaded! preloadmap is empty");
						// An empty map with an empty list leaves hasPreloaded false, so a later
						// update can still start a preload.
						if (adapter.heroImageList.size()>0) {
							hasPreloaded = true;
							// nothing to preload.
							ViewUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
					else
					{
						isPreloading = true;
						boolean refreshing = false;
						// we have at least one image we need to preload.
						Log.d(TAG, "Preload map size:" + preloadMap.size());
						for (final Map.Entry<String, Double> entry : preloadMapCopy.entrySet()) {
							final String uri = entry.getKey();
							
							// Images already in the cache are dropped from the map, and only
							// missing ones are fetched.
							final boolean inCache = adapter.drawableCache.hasDrawableInCache(uri);
							if (inCache) {
								// remove the image from the map. we're good.
								preloadMap.remove(uri);
								continue;
							}
							
							final HeroImagesFragment fragment = adapter.fragmentRef.get();
							// The swipe indicator is started at most once per pass, on the first
							// image that has to be fetched.
							if (fragment != null && !refreshing) {
								fragment.startSwipeRefreshing();
								refreshing = true;
							}
							
							Log.d(TAG, "Preloading:" + uri);
							adapter.drawableCache.preloadDrawable(uri, new DrawableCacheAsync.AsyncImageCallback() {
								@Override
								public void fetchedImage(String url, Drawable d) {
									Log.d(TAG, "hasPreloaded:" + url);
									// this one has preloaded.
									preloadMap.remove(entry.getKey());
									// The callback that empties the map marks the preload done and
									// redraws, so getItemCount starts reporting items. For
									// example, with three uris where two are cached and one is
									// missing, the loop removes two and the third callback empties
									// the map.
									if (preloadMap.isEmpty()) {
										Log.d(TAG, "all now preloaded!!! :" + url);
										hasPreloaded = true;
										ViewUtils.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												adapter.notifyDataSetChanged();
												HeroImagesFragment fragment1 = adapter.fragmentRef.get();
												if (fragment1 != null) {
													fragment1.stopSwipeRefreshingDisable();
												}
											}
										});
									}
								}
							}, entry.getValue());
						}
						// finished processing the map, check if it is empty.
						if (preloadMap.isEmpty()) {
							// every image was already in the cache.
							hasPreloaded = true;
							// Reached when every uri was already cached, or when all fetches
							// called back before the loop ended. In the second case a callback may
							// also have posted the same redraw.
							Log.d(TAG, "All items already in cache, sending notify dataset changed!");
							ViewUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
									HeroImagesFragment fragment = adapter.fragmentRef.get();
									if (fragment!=null)
									{
										fragment.stopSwipeRefreshingDisable();
									}
								}
							});
						}
					}
				}
				else
				{
					// Any code other than MSG_PRELOAD is only logged and changes no state.
					Log.d(TAG, "Unknown message code!" + msg.what);
				}
			}
			else
			{
				// The adapter has been collected, so there is nothing to preload or redraw.
				Log.w(TAG, "Cannot notify as notifiable is null");
			}
		}

		public boolean hasPreloaded() {
			return hasPreloaded;
		}
	}
	
	/**
	 * Ignores the message code. Each message redraws the whole adapter, provided the adapter still
	 * exists.
	 */
	private static class CustomUpdateHandler extends Handler {
		WeakReference<HeroImagesGridAdapter> adapterRef;
		
		public CustomUpdateHandler(HeroImagesGridAdapter adapter) {
			super(Looper.getMainLooper());
			adapterRef = new WeakReference<HeroImagesFragment.HeroImagesGridAdapter>(adapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			HeroImagesGridAdapter adapter = adapterRef.get();
			if (adapter!=null)
			{
				Log.d(TAG, "Calling notify dataset changed!");
				adapter.notifyDataSetChanged();
			}
			else
			{
				Log.d(TAG, "Cannot notify adapter as it is null!");
			}
		}
	};

}
