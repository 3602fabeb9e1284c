/*
 * Lays out hero images as alternating rows: even positions show one full-size hero, odd positions
 * show two heroes side by side, and the list is used up in groups of three (one full, then a
 * pair). getHero maps a row position and slot to a list index. getCount, getPreloadMap and
 * bindView all go through it, so they agree on which hero sits where. Every position is reported
 * as its own view type, and getView picks the layout from the parity of that type. Paired slots
 * are hidden when their hero is missing or its order is not positive, while full-size rows show
 * any hero that is present.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

public class HeroStyle1Plus2  extends HeroStyle {
    private static final String TAG = HeroStyle1Plus2.class.getSimpleName();

    public HeroStyle1Plus2(LayoutInflater inflater, DrawableCacheAsync drawableCache, RecyclerView.Adapter<?> adapter) {
        super(inflater, drawableCache, adapter);
        //Nothing to init
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row a distinct view type, so getView receives the
        // position itself and can choose the layout by parity.
        return position;
    }

    @Override
    public View getView(ViewGroup parent, int viewType, List<HeroImage> heroImages) {
        Log.d(TAG, "GetView for viewType:" + viewType);
        View layout = null;
        boolean fullSize = viewType % 2 == 0;
        if (fullSize) {
            layout = inflater.inflate(R.layout.fragment_heroimages_item_1plus2_item1, null);
        } else {
            layout = inflater.inflate(R.layout.fragment_heroimages_item_1plus2_item2, null);
        }
        return layout;
    }

    @Override
    public Map<String, Double> getPreloadMap(List<HeroImage> heroImages) {
        Map<String, Double> preloadMap = new HashMap<>();
        int count = getCount(heroImages);
        for (int position = 0; position < count; position++) {
            // Full rows are preloaded at 1.0 and each pair slot at 0.5, for any hero that getHero
            // finds.
            boolean fullSize = position % 2 == 0;
            if (fullSize) {
                // getHero returns null past the end of the list, so short lists simply add fewer
                // entries.
                HeroImage heroImage = getHero(position, 0, heroImages);
                if (heroImage != null) {
                    preloadMap.put(heroImage.getImageUrl(), 1.0);
                }
            } else {
                HeroImage heroImage1 = getHero(position, 0, heroImages);
                HeroImage heroImage2 = getHero(position, 1, heroImages);
                if (heroImage1 != null) {
                    preloadMap.put(heroImage1.getImageUrl(), 0.5);
                }
                if (heroImage2 != null) {
                    preloadMap.put(heroImage2.getImageUrl(), 0.5);
                }
            }
        }
        return preloadMap;
    }

    @Override
    public void bindView(HeroViewHolder viewHolder, int position, List<HeroImage> heroImages, View.OnClickListener listener) {
        int viewType = getItemViewType(position);
        Log.d(TAG, "Binding view for position:" + position + " view type:" + viewType);

        // Uses the same parity rule as getView, since the view type equals the position.
        boolean fullSize = position % 2 == 0;
        // If fullSize position is even
        if (fullSize) {//fullsize position
            View view = viewHolder.itemView;
            ViewGroup containerView = (ViewGroup) view.findViewById(R.id.fragment_heroimages_grid_item_iv);

            ImageView imageView = (ImageView) view.findViewById(R.id.fragment_heroimages_grid_item_iv_img);
            // Cleared first so a recycled view does not keep showing the previous hero while the
            // new image is fetched.
            imageView.setImageDrawable(null);
            if (listener != null) {
                containerView.setOnClickListener(listener);
            } else {
                Log.d(TAG, "cannot attach listener to paging image as it is null!");
            }
            HeroImage heroImage = getHero(position, 0, heroImages);

            if (heroImage != null) {
                Drawable defaultDrawable = getDrawableExt(view.getResources(), R.drawable.hero_default);
                String imageUrl = heroImage.getImageUrl();
                boolean hasDrawableInCache = drawableCache.hasDrawableInCache(imageUrl);
                Log.d(TAG, "Setting drawable: " + imageUrl + " in cache:" + hasDrawableInCache);

                // A callback handler for this position is passed only when the URL is not yet
                // cached; cached images come back directly.
                Drawable resDrawable = drawableCache.getDrawable(imageUrl, (hasDrawableInCache ? null : getCallbackHandler(position)), defaultDrawable, imageView.getWidth(), imageView.getHeight(), 1.0);
                imageView.setImageDrawable(resDrawable);

                imageView.setTag(heroImage);
                containerView.setTag(heroImage);
            } else {
                // When there is no hero at this index the default image is shown; for example, an
                // empty list still gets two rows from getCount, and its row 0 lands here.
                imageView.setImageResource(R.drawable.hero_default);
            }
        } else {//paging positions
            View view = viewHolder.itemView;
            ImageView imageView1 = (ImageView) view.findViewById(R.id.fragment_heroimages_grid_item_iv1_img);
            imageView1.setImageDrawable(null);
            ViewGroup containerView1 = (ViewGroup) view.findViewById(R.id.fragment_heroimages_grid_item_iv1);

            ImageView imageView2 = (ImageView) view.findViewById(R.id.fragment_heroimages_grid_item_iv2_img);
            imageView2.setImageDrawable(null);
            ViewGroup containerView2 = (ViewGroup) view.findViewById(R.id.fragment_heroimages_grid_item_iv2);

            if (listener != null && imageView1 != null) {
                containerView1.setOnClickListener(listener);
            }
            if (listener != null && imageView2 != null) {
                containerView2.setOnClickListener(listener);
            }
            if (listener == null) {
                Log.d(TAG, "cannot attach listener to paging imageviews as it is null!");
            }

            HeroImage heroImage1 = getHero(position, 0, heroImages);
            HeroImage heroImage2 = getHero(position, 1, heroImages);

            // A slot is filled only for an existing hero with a positive order. Otherwise it is
            // set GONE, and the VISIBLE call restores a slot that a recycled view left hidden.
            if (heroImage1 != null && imageView1 != null && heroImage1.getOrder() > 0) {
                Drawable defaultDrawable = getDrawableExt(view.getResources(), R.drawable.hero_default);
                boolean hasDrawableInCache = drawableCache.hasDrawableInCache(heroImage1.getImageUrl());

                Log.d(TAG, "Setting drawable: " + heroImage1.getImageUrl() + " in cache:" + hasDrawableInCache);

                Drawable resDrawable = drawableCache.getDrawable(heroImage1.getImageUrl(), (hasDrawableInCache ? null : getCallbackHandler(position)), defaultDrawable, imageView1.getWidth(), imageView1.getHeight(), 1.0);
                imageView1.setImageDrawable(resDrawable);
                // setBackground exists only from API 16 on, so older devices keep the layout's own
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageView1.setBackground(getDrawableExt(view.getResources(), R.drawable.hero_image_background));
                }

                imageView1.setTag(heroImage1);
                containerView1.setTag(heroImage1);
                imageView1.setVisibility(View.VISIBLE);
                Log.d(TAG, "Setting hero for imageView1");
            } else {
                Log.d(TAG, "Not adding hero image as hero null or imageview null! hero:" + heroImage1);
                if (imageView1 != null) {
                    imageView1.setVisibility(View.GONE);
                }
            }
            if (heroImage2 != null && imageView2 != null && heroImage2.getOrder() > 0) {
                Drawable defaultDrawable = getDrawableExt(view.getResources(), R.drawable.hero_default);
                boolean hasDrawableInCache = drawableCache.hasDrawableInCache(heroImage2.getImageUrl());
                Log.d(TAG, "Setting drawable: " + heroImage2.getImageUrl() + " in cache:" + hasDrawableInCache);

                Drawable resDrawable = drawableCache.getDrawable(heroImage2.getImageUrl(), (hasDrawableInCache ? null : getCallbackHandler(position)), defaultDrawable, imageView2.getWidth(), imageView2.getHeight(), 1.0);
                imageView2.setImageDrawable(resDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageView2.setBackground(getDrawableExt(view.getResources(), R.drawable.hero_image_background));
                }
                imageView2.setTag(heroImage2);
                containerView2.setTag(heroImage2);
                imageView2.setVisibility(View.VISIBLE);
                Log.d(TAG, "Setting hero for imageView2");
            } else {
                Log.d(TAG, "Not adding hero image as hero null or imageview null! hero:" + heroImage2);
                if (imageView2 != null) {
                    imageView2.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getCount(List<HeroImage> heroImages) {
        int result;
        int count = heroImages.size();
        // A count of 0 also lands in the next branch and yields 2. A count of 2 gives hero 0 full
        // size and hero 1 alone in the pair row.
        if (count == 1) {
            result = 1;
        } else if (count <= 2) {
            result = 2;
        } else {
            //determine how many row views are needed to display all heros:
            //1 for the first view, then 2 for every further group of 3 heros,
            //plus one more view for a partial group
            int countTo0Base = count - 1;

            // For example, 4 heroes give countTo0Base 3 and remainder 0, so 2 + 1 = 3 rows (0;
            // 1,2; 3). 5 heroes give 4 and remainder 1, so 2 + 2 = 4 rows (0; 1,2; 3; 4).
            int mod3 = countTo0Base % 3;
            if (mod3 == 0) { //no view needed for remainder
                result = (countTo0Base / 3) * 2;
                result += 1;
            } else { //we display one or two more items, we always need an extra view
                result = (countTo0Base / 3) * 2;
                result += 2;
            }
        }
        Log.d(TAG, "heros count:" + result);
        return result;
    }

    /**
     * Sections 0 and 1 match the general formula: x is 3 for every two sections passed, plus 1 +
     * row on odd sections, so even sections ignore row. Section 4 gives index 6; section 5 gives 7
     * for row 0 and 8 for row 1. The result is null when x is past the end.
     */
    private HeroImage getHero(int section, int row, List<HeroImage> heros) {
        int x;
        HeroImage resultHero = null;
        if (section == 0) {
            x = 0;
        } else if (section == 1) {
            x = 1 + row;
        } else {
            int mod2 = section % 2;
            x = (section / 2 * 3);
            if (mod2 > 0) {
                x += 1 + row;
            }
        }

        if (x < heros.size()) {
            resultHero = heros.get(x);
        }
        return resultHero;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable getDrawableExt(Resources res, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return res.getDrawable(resId, null);
        } else {
            return res.getDrawable(resId);
        }
    }
}
