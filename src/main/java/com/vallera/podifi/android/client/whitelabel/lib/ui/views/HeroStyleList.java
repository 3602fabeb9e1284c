/*
 * Lays out hero images as a plain list for a RecyclerView adapter by filling in the base class
 * hooks. getView inflates one item layout, getCount reports one item per list entry, and bindView
 * fills the item at a position with its image from the shared drawable cache and attaches the
 * click listener. getPreloadMap maps each non-null image URL to 1.0, the same factor bindView
 * passes to the cache.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.sdk.model.HeroImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeroStyleList extends HeroStyle {

    private final static String TAG = HeroStyleList.class.getSimpleName();

    public HeroStyleList(LayoutInflater inflater, DrawableCacheAsync drawableCache, RecyclerView.Adapter<?> adapter) {
        super(inflater, drawableCache, adapter);
    }

    @Override
    public View getView(ViewGroup parent, int viewType, List<HeroImage> heroImages) {
        // Parent and viewType are not used; inflating with a null root returns the item layout
        // unattached, without the parent's layout parameters.
        return inflater.inflate(R.layout.fragment_heroimages_item, null);
    }

    @Override
    public Map<String, Double> getPreloadMap(List<HeroImage> heroImages) {
        Map<String, Double> preloadMap = new HashMap<String, Double>();
        // Using getCount keeps the preload range equal to the number of items the list reports.
        int count = getCount(heroImages);
        for (int i = 0 ; i < count ; i++) {
            HeroImage hero = heroImages.get(i);
            if (hero != null) {
                // Repeated URLs collapse to one key, so each image appears once.
                preloadMap.put(hero.getImageUrl(), 1.0);
            }
        }
        return preloadMap;
    }

    @Override
    public void bindView(HeroViewHolder viewHolder, int position, List<HeroImage> heroImages, View.OnClickListener listener) {
        View view = viewHolder.itemView;
        ViewGroup containerView = (ViewGroup) view.findViewById(R.id.fragment_heroimages_grid_item_iv);

        ImageView imageView = (ImageView) view.findViewById(R.id.fragment_heroimages_grid_item_iv_img);
        // Without the image view nothing is bound, not even the listener.
        if (imageView != null) {
            if (listener != null) {
                containerView.setOnClickListener(listener);
            } else {
                Log.d(TAG, "cannot attach listener to paging image as it is null!");
            }
            HeroImage heroImage = heroImages.get(position);
            if (heroImage != null) {
                Drawable defaultDrawable = view.getResources().getDrawable(R.drawable.hero_default);
                // A cached image needs no callback handler; otherwise the base class handler for
                // this position goes with the request, with the default drawable as fallback.
                // Width and height are zero if the view is not laid out yet.
                boolean hasDrawableInCache = drawableCache.hasDrawableInCache(heroImage.getImageUrl());
                Drawable resDrawable = drawableCache.getDrawable(heroImage.getImageUrl(),
                        hasDrawableInCache ? null : getCallbackHandler(position),
                        defaultDrawable,
                        imageView.getWidth(),
                        imageView.getHeight(),
                        1.0);
                imageView.setImageDrawable(resDrawable);
                // Both views carry the HeroImage as a tag, so a click handler on either can read
                // it.
                imageView.setTag(heroImage);
                containerView.setTag(heroImage);
            } else {
                imageView.setImageResource(R.drawable.hero_default);
            }
        }
    }

    @Override
    public int getCount(List<HeroImage> heroImages) {
        return heroImages.size();
    }
}
