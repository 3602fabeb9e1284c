/*
 * Lays out hero images as a vertical list of rows. The first row is either one full-width hero or,
 * when any hero has a negative order, a horizontally scrolling strip holding every such hero. Each
 * later row shows two of the remaining heroes, those with order zero or more. getCount, getView,
 * getPreloadMap and bindView split the list the same way through the private helpers, and they
 * recompute that split from the list on every call instead of keeping it in fields. getPreloadMap
 * yields the URLs that bindView requests from the drawable cache, with the same 1.0 or 0.5 weight
 * that bindView passes as its last argument.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.sdk.model.HeroImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One style of hero layout plugged into the shared HeroStyle base, which supplies the inflater,
 * the drawable cache and getCallbackHandler used below.
 */
public class HeroStyle1FullSize extends HeroStyle {

    private static final String TAG = HeroStyle1FullSize.class.getSimpleName();
    private Handler onImageLoadedHandler;

    public HeroStyle1FullSize(LayoutInflater inflater, DrawableCacheAsync drawableCache, RecyclerView.Adapter<?> adapter) {
        super(inflater, drawableCache, adapter);
        //Nothing to init
    }

    @Override
    public View getView(ViewGroup parent, int viewType, List<HeroImage> heroImages) {
        View view;
        boolean hasScrollableImages = hasScrollableImages(heroImages);
        // Only view type 0 gets a single-hero or scroller layout, and the choice depends on
        // whether any hero has a negative order; every other view type gets the two-slot layout.
        if (viewType == 0) {
            if(hasScrollableImages) {
                Log.d(TAG, "Inflating scroller!");
                view = inflater.inflate(R.layout.fragment_heroimages_item_1fullsize_item1_scroller, null);
            } else {
                Log.d(TAG, "Inflating fullsize item with 1 entries!");
                view = inflater.inflate(R.layout.fragment_heroimages_item_1fullsize_item1, null);
            }
        } else {
            Log.d(TAG, "Inflating fullsize item with 2 entries!");
            view = inflater.inflate(R.layout.fragment_heroimages_item_1fullsize_item2, null);
        }
        return view;
    }

    @Override
    public Map<String, Double> getPreloadMap(List<HeroImage> heroImages) {
        // Keyed by image URL, so heroes sharing a URL collapse into one entry and the later put
        // decides the weight.
        Map<String, Double> preloadMap = new HashMap<>();
        // Walks the same row count the adapter reports, so the preload covers exactly the rows
        // bindView can be asked for.
        int count = getCount(heroImages);
        boolean hasScrollableImages = hasScrollableImages(heroImages);
        for (int position = 0; position < count; position++) {
            if (position == 0) {
                // Without a strip every hero has order zero or more, so index 0 of the full list
                // is also index 0 of the non-scrollable list and row 0 has consumed it.
                if (!hasScrollableImages) {
                    HeroImage heroImage = heroImages.get(position);

                    if (heroImage != null) {
                        preloadMap.put(heroImage.getImageUrl(), 1.0);
                    }
                } else {
                    Log.d(TAG, "Populating scrollable heros for position 0");
                    // With a strip, row 0 preloads every negative-order hero at full weight,
                    // because the strip shows them all at once.
                    List<HeroImage> scrollableList = scrollableList(heroImages);
                    
                    for(HeroImage heroImage:scrollableList) {
                        preloadMap.put(heroImage.getImageUrl(), 1.0);
                    }
                }
            } else {
                // extraCount shifts indices down by one when the strip occupies row 0, since no
                // non-scrollable hero was used there.
                int extraCount = 0;
                if(hasScrollableImages) {
                    Log.d(TAG, "has scrollable images!");
                    extraCount = 1;
                }
                List<HeroImage> herosList = nonScrollableList(heroImages);
                // With 5 heroes and no strip, row 1 reads indices 1 and 2 and row 2 reads 3 and 4;
                // with a strip, row 1 reads 0 and 1 and row 2 reads 2 and 3.
                int listPos1 = position * 2 - 1 - extraCount;
                int listPos2 = position * 2 - extraCount;
                Log.d(TAG, "ListPos1: " + listPos1);
                Log.d(TAG, "ListPos2: " + listPos2);

                HeroImage heroImage1 = null;
                HeroImage heroImage2 = null;
                int countHeros = herosList.size();
                // Only the upper bound is checked: position is at least 1 and extraCount at most
                // 1, so both indices are at least 0. An odd leftover leaves the second slot null.
                if (listPos1 < countHeros && countHeros >= 0) {
                    heroImage1 = herosList.get(listPos1);
                }
                if (listPos2 < countHeros && countHeros >= 0) {
                    heroImage2 = herosList.get(listPos2);
                }


                // Heroes with order 0 are skipped here, matching bindView, which hides such heroes
                // in paired slots.
                if (heroImage1 != null && heroImage1.getOrder() > 0) {
                    preloadMap.put(heroImage1.getImageUrl(), 0.5);
                }
                if (heroImage2 != null && heroImage2.getOrder() > 0) {
                    preloadMap.put(heroImage2.getImageUrl(), 0.5);
                }
            }
        }
        return preloadMap;
    }

    @Override
    public void bindView(HeroViewHolder viewHolder, int position, List<HeroImage> heroImages, View.OnClickListener listener) {
        boolean hasScrollableImages = hasScrollableImages(heroImages);
        View view = viewHolder.itemView;
        
        // Row 0 is bound either as a single hero or as the strip, using the same negative-order
        // test as getView.
        if (position == 0) {
            if(!hasScrollableImages) {
                ViewGroup containerView = (ViewGroup) view.findViewById(R.id.fragment_heroimages_grid_item_iv);
                ImageView imageView = (ImageView) view.findViewById(R.id.fragment_heroimages_grid_item_iv_img);
                if (imageView != null) {
                    if (listener != null) {
                        containerView.setOnClickListener(listener);
                    }
                    HeroImage heroImage = heroImages.get(position);
    
                    if (heroImage != null) {
                        Drawable defaultDrawable = view.getResources().getDrawable(R.drawable.hero_default);
                        // When the URL is already cached, no callback handler is passed; otherwise
                        // the handler for this position goes to the cache, together with the
                        // default drawable, the view's current size and weight 1.0.
                        boolean hasDrawableInCache = drawableCache.hasDrawableInCache(heroImage.getImageUrl());
                        Drawable resDrawable = drawableCache.getDrawable(heroImage.getImageUrl(), (hasDrawableInCache ? null : getCallbackHandler(position)), defaultDrawable, imageView.getWidth(), imageView.getHeight(), 1.0);
                        imageView.setImageDrawable(resDrawable);
                        // The hero is stored as the tag on both the image and its container, and
                        // the container is the view that gets the click listener.
                        imageView.setTag(heroImage);
                        containerView.setTag(heroImage);
                    } else {
                        // A null list entry falls back to the bundled default image instead of a
                        // cached one.
                        imageView.setImageResource(R.drawable.hero_default);
                    }
                } else {
                    Log.d(TAG, "cannot process as imageview is null!");
                }
            } else {
                Log.d(TAG, "Populating scrollable heros for position 0");
                CenteringHorizontalScrollView scrollView = (CenteringHorizontalScrollView) view.findViewById(R.id.fragment_heroimages_item_1fullsize_item1_scroller_scroller);
                LinearLayout scrollableHeros = (LinearLayout) view.findViewById(R.id.fragment_heroimages_item_1fullsize_item1_scroller_linearlayout);
                // Cleared first because a recycled holder still has the items from its previous
                // bind, and the loop below only appends.
                scrollableHeros.removeAllViews();
                List<HeroImage> scrollableList = scrollableList(heroImages);
                
                for(HeroImage heroImage:scrollableList) {
                    
                    // Each negative-order hero gets a freshly inflated item view, so the strip's
                    // children match the current scrollable list one for one, in list order.
                    ViewGroup containerView = (ViewGroup)inflater.inflate(R.layout.fragment_heroimages_item_1fullsize_item1_scroller_item, null);
                    ImageView imageView = (ImageView)containerView.findViewById(R.id.fragment_heroimages_item_1fullsize_item1_scroller_item_iv_img);
                    Log.d(TAG, "ImageView:" + imageView);
                    Drawable defaultDrawable = view.getResources().getDrawable(R.drawable.hero_default);
                    Log.d(TAG, "defaultDrawable:" + defaultDrawable);
                    imageView.setImageDrawable(defaultDrawable);
                    boolean hasDrawableInCache = drawableCache.hasDrawableInCache(heroImage.getImageUrl());
                    // Same cache rule as the single hero: a callback handler is passed only for
                    // URLs not yet cached, and the weight is 1.0.
                    Drawable resDrawable = drawableCache.getDrawable(heroImage.getImageUrl(), (hasDrawableInCache ? null : getCallbackHandler(position)), defaultDrawable, imageView.getWidth(), imageView.getHeight(), 1.0);
                    imageView.setImageDrawable(resDrawable);
                    imageView.setTag(heroImage);
                    containerView.setTag(heroImage);
                    scrollableHeros.addView(containerView);
                    
                    if(listener!=null) {
                        // The listener is attached per item, so a click reports the container
                        // whose tag holds that item's hero.
                        containerView.setOnClickListener(listener);
                    }
                }
                // Scrolling starts only after every item has been added to the strip.
                scrollView.startScrolling();
            }
        } else {
            // Paired rows use two container/image pairs; the image views are null-checked below
            // before use.
            ViewGroup containerView1 = (ViewGroup) view.findViewById(R.id.fragment_heroimages_grid_item_iv1);
            ImageView imageView1 = (ImageView) view.findViewById(R.id.fragment_heroimages_grid_item_iv1_img);
            ViewGroup containerView2 = (ViewGroup) view.findViewById(R.id.fragment_heroimages_grid_item_iv2);
            ImageView imageView2 = (ImageView) view.findViewById(R.id.fragment_heroimages_grid_item_iv2_img);
            
            // This index rule must stay in step with getPreloadMap so that the cache receives the
            // same URLs this row requests.
            int extraCount = 0;
            if(hasScrollableImages) {
                Log.d(TAG, "has scrollable images!");
                extraCount = 1;
            }
            List<HeroImage> herosList = nonScrollableList(heroImages);
            
            Log.d(TAG, "Non scrollable list size:" + herosList.size());
            if(listener!=null && imageView1!=null) {
                containerView1.setOnClickListener(listener);
            }
            if(listener!=null && imageView2!=null) {
                containerView2.setOnClickListener(listener);
            }
            if(listener == null) {
                Log.d(TAG, "cannot attach listener to paging imageviews as it is null!");
            }
            
            int listPos1 = position * 2 - 1 - extraCount;
            int listPos2 = position * 2 - extraCount;
            Log.d(TAG, "ListPos1: " + listPos1);
            Log.d(TAG, "ListPos2: " + listPos2);

            HeroImage heroImage1 = null;
            HeroImage heroImage2 = null;
            int count = herosList.size();
            // An index past the end leaves the slot null, and that slot is then hidden below.
            if(listPos1<count && count>=0) {
                heroImage1 = herosList.get(listPos1);
            }
            if(listPos2<count && count>=0) {
                heroImage2 = herosList.get(listPos2);
            }
            
            // A slot is filled only when its hero exists, its image view exists and its order is
            // positive. Otherwise the image is set GONE, and the VISIBLE call restores a slot that
            // a recycled holder may have left hidden.
            if (heroImage1 != null && imageView1!=null && heroImage1.getOrder()>0) {
                Drawable defaultDrawable = view.getResources().getDrawable(R.drawable.hero_default);
                boolean hasDrawableInCache = drawableCache.hasDrawableInCache(heroImage1.getImageUrl());
                // Paired slots ask the cache with weight 0.5, the same value getPreloadMap records
                // for them.
                Drawable resDrawable = drawableCache.getDrawable(heroImage1.getImageUrl(), (hasDrawableInCache ? null : getCallbackHandler(position)), defaultDrawable, imageView1.getWidth(), imageView1.getHeight(), 0.5);
                imageView1.setImageDrawable(resDrawable);
                imageView1.setTag(heroImage1);
                containerView1.setTag(heroImage1);
                imageView1.setVisibility(View.VISIBLE);
                Log.d(TAG, "Setting hero for imageView1");
            } else {
                Log.d(TAG, "Not adding hero image as hero null or imageview null! hero:"+heroImage1);
                if(imageView1!=null) {
                    imageView1.setVisibility(View.GONE);
                }
            }
            if (heroImage2 != null && imageView2!=null && heroImage2.getOrder()>0) {
                Drawable defaultDrawable = view.getResources().getDrawable(R.drawable.hero_default);
                boolean hasDrawableInCache = drawableCache.hasDrawableInCache(heroImage2.getImageUrl());
                Drawable resDrawable = drawableCache.getDrawable(heroImage2.getImageUrl(), (hasDrawableInCache ? null : getCallbackHandler(position)), defaultDrawable, imageView2.getWidth(), imageView2.getHeight(), 0.5);
                imageView2.setImageDrawable(resDrawable);
                imageView2.setTag(heroImage2);
                containerView2.setTag(heroImage2);
                imageView2.setVisibility(View.VISIBLE);
                Log.d(TAG, "Setting hero for imageView2");
            } else {
                Log.d(TAG, "Not adding hero image as hero null or imageview null! hero:"+heroImage2);
                if(imageView2!=null) {
                    imageView2.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getCount(List<HeroImage> heroImages) {
        // Counts the strip as one item, then folds everything after the first into pairs. For
        // example, 6 heroes without a strip give zeroPosCount 5, so 3 + 1 = 4 rows; 2 strip heroes
        // plus 3 others give res 4 and zeroPosCount 3, so 2 + 1 = 3 rows. An empty list returns 0.
        int res = hasScrollableImages(heroImages) ? nonScrollableList(heroImages).size() + 1 : heroImages.size();
        if (res > 1) {
            int zeroPosCount = res - 1;
            // Both branches compute zeroPosCount divided by two and rounded up, plus one for the
            // first row.
            if (zeroPosCount % 2 == 0) {
                res = zeroPosCount / 2 + 1;
            } else {
                res = (zeroPosCount + 1) / 2 + 1;
            }
        }
        return res;
    }
    
    /**
     * Calls getOrder on each entry, so the list is expected to hold no null elements.
     */
    private boolean hasScrollableImages(List<HeroImage> heroImages) {
        boolean hasScrollableImages = false;
        for(HeroImage hi:heroImages) {
            if(hi.getOrder() <0) {
                hasScrollableImages = true;
            }
        }
        return hasScrollableImages;
    }
    
    /**
     * Negative orders go to the strip and orders of zero or more go to the grid, so together with
     * nonScrollableList this partitions the input while keeping its order.
     */
    private List<HeroImage> scrollableList(List<HeroImage> heroImages) {
        List<HeroImage> scrollList = new ArrayList<HeroImage>();
        for(HeroImage hi:heroImages) {
            if(hi.getOrder()<0) {
                scrollList.add(hi);
            }
        }
        return scrollList;
    }
    
    private List<HeroImage> nonScrollableList(List<HeroImage> heroImages) {
        List<HeroImage> nonScrollList = new ArrayList<HeroImage>();
        for(HeroImage hi:heroImages) {
            if(hi.getOrder()>=0) {
                nonScrollList.add(hi);
            }
        }
        return nonScrollList;
    }

    @Override
    public String toString() {
        // Returns the style's class name, e.g. for logging which style is active.
        return this.getClass().getSimpleName();
    }
}
