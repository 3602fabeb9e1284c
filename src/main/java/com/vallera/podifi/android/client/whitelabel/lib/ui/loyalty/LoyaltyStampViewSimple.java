package com.vallera.podifi.android.client.whitelabel.lib.ui.loyalty;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.ExpandableHeightGridView;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.client.whitelabel.lib.utils.LoyaltyRewardTierValidationCalculator;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;

import java.util.ArrayList;
import java.util.List;

/**
 * LoyaltyStampViewTemplate implementation that uses a gridview over stamps.
 *
 */
public class LoyaltyStampViewSimple implements LoyaltyStampViewTemplate {
	public LoyaltyStampViewSimple(LayoutInflater inflater, DrawableCacheAsync drawableCache,
			boolean expanded, LoyaltyScheme scheme, Context aContext, BaseExpandableListAdapter aParentAdapter) {
		super();
		this.inflater = inflater;
		this.stamps = new ArrayList<Stamp>();
		this.drawableCache = drawableCache;
		this.expanded = expanded;
		this.mParentAdapter = aParentAdapter;

		// Dynamic positioning of the stamps, such that the layout takes care of itself for long lists of stamps.
		// Attempt to size the grid view correctly so the image sizes look good.
		if ( scheme != null ) {
			LoyaltySchemeBalance balance = scheme.getLoyaltyPoints();
			if ( balance != null ) {
				String imageUrl = scheme.getStampImageUrl();
				Log.d(TAG, "Drawable from cache:"+drawableCache);
				Log.i(TAG, "imageUrl = "+imageUrl);
				Point imageDimensions = drawableCache.getImageSize(imageUrl);
				Log.i(TAG, "imageDimensions; width = "+imageDimensions.x+" height = "+imageDimensions.y);
				// The image size comes from the drawable cache; if either dimension is zero the
				// column, width and padding fields stay 0 and getView leaves the grid's own layout
				// untouched.
				if ( imageDimensions.x != 0 && imageDimensions.y !=0 ) {
					// Using image url, see if we can position, assume maximum width at 1024 (the grid view fills
					// the entire screen). 
					mNumberColumns = 1;
					if ( imageDimensions.x <= 1024 ) {
						// Integer division gives the columns that fit in 1024, e.g. a 300 px wide
						// image gives 1024 / 300 = 3 columns; wider images keep one column, and a
						// zero width never reaches this point because of the check above.
						mNumberColumns = 1024 / imageDimensions.x;
					}
					Log.i(TAG, "numberColumnes = "+mNumberColumns);

					DisplayMetrics screenMetrics = aContext.getResources().getDisplayMetrics();

					// Calculate the width of each image, to get an even distribution of the images across the grid view
					// (no matter what size of layout).
					int imgWidth = screenMetrics.widthPixels / mNumberColumns;
					Log.i(TAG, "imgWidth = "+imgWidth);

					// Use the number of columns required multiplied by the individual width.
					mGridWidth = mNumberColumns * imgWidth;

					// The third part of the algoritm uses padding around the gridview, to position the number of
					// items correct for the required grid. First, work out how many columns we will use.
					LoyaltyRewardTierValidationCalculator calc = LoyaltyRewardTierValidationCalculator.get(scheme);
					int totalToShow = calc.getTotalPointsToShow();
					int totalStampWidth = 0;
					// A short tier is centred on its own width, e.g. 2 stamps at 360 px on a 1080
					// px screen leave (1080 - 720) / 2 = 180 px of left padding; a longer tier
					// centres the full row of columns instead.
					if ( totalToShow <= mNumberColumns ) {
						totalStampWidth = totalToShow * imgWidth;
						mGridPaddingLeft = (screenMetrics.widthPixels - totalStampWidth) / 2;
					} else {
						totalStampWidth = mNumberColumns* imgWidth;
						mGridPaddingLeft = (screenMetrics.widthPixels - totalStampWidth) / 2;
					}

					Log.i(TAG, "mGridPaddingLeft = "+mGridPaddingLeft);

				}
			}
		}
	}

	/**
	 * Builds a new grid and adapter on each call; the adapter field then points at the newest
	 * grid, which is the one update notifies.
	 */
	@Override
	public View getView() {
		// Get the simple view and bind the adapter and stamps
		View view = inflater.inflate(R.layout.loyalty_stamp_template_simple, null);

		// Binds adapter and stamps and applies the expanded state to the grid view.
		ExpandableHeightGridView grid = (ExpandableHeightGridView) view.findViewById(R.id.loyalty_stamp_template_simple_grid);
		adapter = new LoyaltyStampViewGridAdapter(inflater, stamps, drawableCache);
		grid.setAdapter(adapter);
		grid.setExpanded(expanded);

		Log.i(TAG, "mNumberColumns = "+mNumberColumns);
		// Zero means no sizing could be worked out in the constructor, so the grid keeps the
		// column count and width from the layout file.
		if ( mNumberColumns != 0 ) {
			grid.setNumColumns(mNumberColumns);
			ViewGroup.LayoutParams params = grid.getLayoutParams();
			// The layout params are null when the inflated grid has no parent to supply them, and
			// then the width and padding are not applied either.
			if ( params == null ) {
				Log.i(TAG, "params is null");
			} else {
				Log.i(TAG, "params is not null");
				params.width = mGridWidth;
				grid.setPadding(mGridPaddingLeft, 0, 0, 0);

				grid.requestLayout();

				// The grid sits inside a row of the parent expandable list; notifying it lets the
				// parent measure the row again now that its size has changed.
				if ( mParentAdapter != null ) {
					Log.d(TAG, "Updating parent adapter with notify dataset changed");
					mParentAdapter.notifyDataSetChanged();
				}
			}
		}

		return view;
	}

	/**
	 * The stamps list is shared with the adapter, so it is cleared and refilled in place instead
	 * of replaced; a null scheme throws here.
	 */
	@Override
	public void update(LoyaltyScheme scheme) {
		this.stamps.clear();
		LoyaltySchemeBalance balance = scheme.getLoyaltyPoints();
		if ( balance != null ) {
			LoyaltyRewardTierValidationCalculator calc = LoyaltyRewardTierValidationCalculator.
					get(scheme);

			Log.d(TAG, "Calc total show:"+calc.getTotalPointsToShow());
			Log.d(TAG, "Calc total val:"+calc.getTotalPointsValidated());
			Log.d(TAG, "Calc round num:"+calc.getTotalPointsValidatedPerRound());
			Log.d(TAG, "Calc closed:"+calc.isClosed());
			Log.d(TAG, "Calc reward:"+calc.isReward());
			Log.d(TAG, "Calc onetogo:"+calc.isOneMoreToGo());

			int totalToShow = calc.getTotalPointsToShow();
			int totalValidatedPerRound = calc.getTotalPointsValidatedPerRound();

			// Run thru a number of items in the current reward tier based on the validation calculator
			// Collect each stamps in the correct order, with correct image url
			int validatedCount = 0;
			// Collected stamps always come first: the first totalValidatedPerRound entries are
			// marked collected and the rest are not, e.g. 10 to show with 3 validated gives 3
			// collected followed by 7 empty.
			for (int i=0 ; i<totalToShow ; i++) {
				boolean collected = false;
				if ( validatedCount < totalValidatedPerRound ) {
					collected = true;
					validatedCount++;
				}
				Log.d(TAG, "Adding stamp:"+i+" collected:"+collected);
				// The stamp text is just its index as a string; every stamp shares the scheme's
				// one image url.
				this.stamps.add(Stamp.get(""+i)
						.imageUrl(scheme.getStampImageUrl())
						.collected(collected));
			}
		}

		if ( adapter != null ) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter for the stamp grid; shows collected stamps in colour and the
	 * others in grayscale.
	 */
	private static class LoyaltyStampViewGridAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			// Reads the list owned by the outer view, so changes made by update show up here once
			// notifyDataSetChanged is called.
			return stamps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public synchronized int getCount() {
			int count = stamps.size();
			Log.d(TAG, "getting count:"+count);
			return count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			LoyaltyStampViewHolder viewHolder = null;
			if ( view == null ) {
				view = inflater.inflate(R.layout.loyalty_stamp_template_simple_item, null);
				viewHolder = new LoyaltyStampViewHolder(view);
				view.setTag(viewHolder);
			} else {
				viewHolder = (LoyaltyStampViewHolder) view.getTag();
			}

			Stamp stamp = stamps.get(position);

			// For the image, we have to set the drawable for checking state and size
			ImageView iv = viewHolder.imageView;
			Log.i(TAG, "iv; width = "+iv.getWidth()+" height = "+iv.getHeight());

			// Must be set before setDrawable, which chooses between colour and grayscale from this
			// flag.
			viewHolder.setCollected(stamp.isCollected());
			// Update the drawable from cache
			String stampImageUrl = stamp.getImageUrl();
			if ( stampImageUrl != null ) {
				Log.d(TAG, "Stamp image url:"+stampImageUrl);
				// Uses the current view size, which is 0 before the first layout pass; with no
				// callback, the image is set only if the cache can return it at once.
				Drawable resDrawable = drawableCache.getDrawable(
						stampImageUrl,
						null, /* no callback */
						null, iv.getWidth(), iv.getHeight(), 1.0);
				viewHolder.setDrawable(resDrawable);
			}

			return view;
		}

		private final List<Stamp> stamps;
		private LayoutInflater inflater;
		private DrawableCacheAsync drawableCache;

		public LoyaltyStampViewGridAdapter(LayoutInflater inflater, List<Stamp> stamps,
				DrawableCacheAsync drawableCache) {
			super();
			this.inflater = inflater;
			this.stamps = stamps;
			this.drawableCache = drawableCache;
		}

		private static class LoyaltyStampViewHolder {
			ImageView imageView;
			boolean collected;
			public LoyaltyStampViewHolder(View view) {
				imageView = (ImageView) view.findViewById(R.id.loyalty_stamp_template_simple_item_iv);
			}
			public void setCollected(boolean collected) {
				this.collected = collected;
			}
			public void setDrawable(Drawable d) {
				// A null drawable leaves whatever image a recycled view showed before.
				if ( imageView != null && d != null ) {
					if ( collected ) {
						imageView.setImageDrawable(d);
					} else {
						imageView.setImageDrawable(ViewUtils.convertToGrayscale(d));
					}
				}
			}
		}
	}

	private LoyaltyStampViewGridAdapter adapter;
	private LayoutInflater inflater;
	private List<Stamp> stamps ;
	private DrawableCacheAsync drawableCache;
	private boolean expanded;
	private BaseExpandableListAdapter mParentAdapter;

	private int mNumberColumns;

	private int mGridWidth;

	private int mGridPaddingLeft;

	/**
	 * Simple DTO to keep data about a stamp.
	 */
	public static class Stamp {
		private String text, imageUrl;
		private boolean collected;

		private Stamp(String text) {
			super();
			this.text = text;
		}
		public static Stamp get(String text) {
			return new Stamp(text);
		}
		public Stamp imageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}
		public Stamp collected(boolean collected) {
			this.collected = collected;
			return this;
		}
		public String getText() {
			return text;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public boolean isCollected() {
			return collected;
		}
	}

	private static final String TAG = LoyaltyStampViewSimple.class.getSimpleName();


}
