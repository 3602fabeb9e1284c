/*
 * Builds a list of stamp-collection rows for a loyalty scheme, each row showing a site name, an
 * available or collected label, and a site image. The template keeps one collections list, created
 * in the constructor and never reassigned, and the adapter built in getView wraps that same list.
 * As a result, update only has to clear and refill it, then notify the adapter if one exists, for
 * the rows to change. Update may run before or after getView. Site images come from the drawable
 * cache, and each row's holder supplies the callback that sets a late-arriving image on the UI
 * thread.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.loyalty;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.ExpandableHeightListView;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;
import com.vallera.podifi.android.sdk.model.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * LoyaltyStampViewTemplate implementation that uses an array adapter view for unique ordered list type loyalty
 * schemes. This means next to the stamps which are collected or not collected, there should be additional site info
 * when the scheme is setup to work this way.
 */
public class LoyaltyStampViewUniqueOrderedList implements LoyaltyStampViewTemplate {

	public LoyaltyStampViewUniqueOrderedList(Context appCtx, LayoutInflater inflater, DrawableCacheAsync drawableCache,
			boolean expand) {
		super();
		this.inflater = inflater;
		this.drawableCache = drawableCache;
		this.context = appCtx;
		// The list object is shared with every adapter made by getView, so it must be mutated in
		// place and never replaced.
		this.collections = new ArrayList<LoyaltySchemeBalanceStampCollection>();
		this.expanded = expand;
	}

	@Override
	public View getView() {
		// Get the simple view and bind the adapter and collections
		View view = inflater.inflate(R.layout.loyalty_stamp_template_unqiqueordered_list, null);
		// A new adapter is made on every call and overwrites the field, so update notifies only
		// the adapter from the latest getView.
		stampCollectionsListAdapter = new StampCollectionListArrayAdapter(context, inflater, drawableCache, collections);
		ExpandableHeightListView sitesListView = (ExpandableHeightListView) view.findViewById(R.id.loyalty_stamp_template_uniqueordered_list_list);
		sitesListView.setExpanded(expanded);
		sitesListView.setAdapter(stampCollectionsListAdapter);
		return view;
	}

	@Override
	public void update(LoyaltyScheme scheme) {
		LoyaltySchemeBalance balance = scheme.getLoyaltyPoints();
		// When the balance or its stamp collection is null, nothing changes and any previously
		// shown rows stay.
		if ( balance != null && balance.getStampCollection() != null ) {
			LoyaltySchemeCollectionType ct = scheme.getCollectionType();
			List<LoyaltySchemeBalanceStampCollection> collection = scheme.getLoyaltyPoints()
					.getStampCollection();
			if ( ct != null ) {
				// Only ORDERED schemes are sorted by stamp number; any other type, or a null type,
				// keeps the order in which the collections arrived.
				if ( ct == LoyaltySchemeCollectionType.ORDERED ) {
					// Sort stamps on number
					Collections.sort(collection, stampCollectionOrderingComparator);
				}
			}
			// Clearing and refilling the same list keeps it in step with the adapter that wraps
			// it, and notifying afterwards makes the list view redraw.
			this.collections.clear();
			this.collections.addAll(ResourceUtils.emptyOrList(collection));
			if ( stampCollectionsListAdapter != null ) {
				stampCollectionsListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adapter for the collections list; shows the site name, the availability
	 * and the site image of each stamp collection.
	 */
	private static class StampCollectionListArrayAdapter extends ArrayAdapter<LoyaltySchemeBalanceStampCollection> {

		private List<LoyaltySchemeBalanceStampCollection> collectionsList = null;
		private LayoutInflater inflater;
		private DrawableCacheAsync drawableCache;

		public StampCollectionListArrayAdapter(Context context,
				LayoutInflater inflater, DrawableCacheAsync drawableCache,
				List<LoyaltySchemeBalanceStampCollection> collections) {
			super(context, R.layout.loyalty_stamp_template_unqiqueordered_list_item,
					collections);
			collectionsList = collections;
			this.inflater = inflater;
			this.drawableCache = drawableCache;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is offered; inflating with the parent but without
			// attaching gives the row the parent's layout parameters.
			View rowView = convertView == null ? inflater
					.inflate(R.layout.loyalty_stamp_template_unqiqueordered_list_item,
							parent, false) : convertView;

			// The holder lives in the row's tag, so a recycled row keeps its holder and its image
			// callback, and only rows without a tag get a new one.
			LoyaltyStampViewUniqueOrderedViewHolder viewHolder = (LoyaltyStampViewUniqueOrderedViewHolder) rowView.getTag();
			if ( viewHolder == null ) {
				viewHolder = new LoyaltyStampViewUniqueOrderedViewHolder(rowView);
				rowView.setTag(viewHolder);
			}

			LoyaltySchemeBalanceStampCollection stampCollection = collectionsList.get(position);

			// The collected flag picks the label text below, for example a collected stamp shows
			// the collected string.
			boolean collected = stampCollection.isCollected();

			Site site = stampCollection.getSite();

			// Set the heading to site name (if site is defined, else any site)
			viewHolder.headerTextView.setText(site != null && site.getName() != null
					? site.getName() : "Any site");

			Resources res = getContext().getResources();
			String availableStr = res.getString(R.string.loyalty_stamp_template_uniqueorderedlist_item_available);
			String collectedStr = res.getString(R.string.loyalty_stamp_template_uniqueorderedlist_item_collected);

			// Set the availability to either 'available' or 'collected'
			viewHolder.availabilityTextView.setText(!collected ? availableStr : collectedStr);

			if ( collected ) {
				Log.d(TAG, "Collected stampcollection stamp no:"+stampCollection.getStamp());
			}

			// For the image, we have to set the drawable for checking state and size
			ImageView iv = viewHolder.siteImageView;
			Log.d(TAG, "imageview:"+iv);
			// This drawable is handed to the cache as the fallback image, so rows show it when no
			// site image is available.
			Drawable defaultDrawable = res.getDrawable(R.drawable.store_image_1);
			ViewUtils.Dimensions dim = ViewUtils.getViewDimensions(iv);
			// A collection without a site yields a null URL, which matches the "Any site" heading
			// above.
			String imageUrl = stampCollection.getSite() != null ? stampCollection.getSite().getImageUrl() : null;
			// The holder's callback is passed so an image fetched later is applied to this row's
			// image view.
			Drawable drawable = drawableCache.getDrawable(
					imageUrl,
					viewHolder.imageCallback, defaultDrawable, dim.width, dim.height, 0.1);
			iv.setImageDrawable(drawable);

			return rowView;
		}
	}

	/**
	 * Holds the views for the array adapter.
	 */
	public static class LoyaltyStampViewUniqueOrderedViewHolder {
		private TextView headerTextView;
		private TextView availabilityTextView;
		private ImageView siteImageView;

		public LoyaltyStampViewUniqueOrderedViewHolder(View rowView) {
			this.headerTextView = (TextView) rowView.findViewById(R.id.loyalty_stamp_template_uniqueordered_list_row_heading);
			this.availabilityTextView = (TextView) rowView.findViewById(R.id.loyalty_stamp_template_uniqueordered_list_row_availability);
			this.siteImageView = (ImageView) rowView.findViewById(R.id.loyalty_stamp_template_uniqueordered_list_imageview);
		}

		/**
		 * The callback captures this holder's siteImageView, so a fetched image lands in whichever
		 * row currently owns the holder.
		 */
		final DrawableCacheAsync.AsyncImageCallback imageCallback = new DrawableCacheAsync.AsyncImageCallback() {

			@Override
			public void fetchedImage(final String uri, final Drawable d) {
				Log.d(TAG, "Fetched image for uri:"+uri);
				// Needs to run on UI thread, because it comes from downloader thread
				ViewUtils.runOnUiThread(new Runnable(){
					public void run() {
						Log.d(TAG, "Updating image with fetched async image for url:"+uri);
						try {
							siteImageView.setImageDrawable(d);
							siteImageView.invalidate();
						} catch(Exception exp) {
							// Failures while setting the image are logged and swallowed, so the
							// posted runnable does not throw on the UI thread.
							Log.e(TAG, "Exception", exp);
						}
					}
				});
			}
		};
	}

	/**
	 * Sorts ascending by stamp number, for example stamps 3, 1, 2 become 1, 2, 3. It compares
	 * explicitly rather than subtracting, so large or negative numbers cannot overflow, and equal
	 * numbers return 0, so Collections.sort keeps their original order.
	 */
	private final Comparator<LoyaltySchemeBalanceStampCollection> stampCollectionOrderingComparator = new Comparator<LoyaltySchemeBalanceStampCollection>() {

		@Override
		public int compare(LoyaltySchemeBalanceStampCollection lhs,
				LoyaltySchemeBalanceStampCollection rhs) {
			int stampPos1 = lhs.getStamp();
			int stampPos2 = rhs.getStamp();
			return stampPos1 < stampPos2 ? -1 : (stampPos1 > stampPos2 ? 1 : 0);
		}

	};

	/**
	 * Null until getView runs, which is why update checks it before notifying.
	 */
	private StampCollectionListArrayAdapter stampCollectionsListAdapter;
	private LayoutInflater inflater;
	private DrawableCacheAsync drawableCache;
	private final Context context;
	private List<LoyaltySchemeBalanceStampCollection> collections;
	private final boolean expanded;

	private static final String TAG = LoyaltyStampViewUniqueOrderedList.class.getSimpleName();

}
