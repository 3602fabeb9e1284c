/*
 * Shows a paged, swipe-refreshable list of offers and loyalty schemes for one browse tag, or of
 * offers, schemes and sites for a free-text search. loadMoreData uses a per-tag cached list and a
 * per-tag "visited" preference to decide whether to run a blocking SDK search. It buffers the
 * results in fetchedItems, and appendDownloadedData passes them to the base adapter. Each row is
 * matched against walletList, a copy of the cache's "my stuff" list, so opt-in buttons act on the
 * saved instance when one exists. walletList is refreshed on resume, after issue or delete
 * succeeds, and by a cache observer that is registered only between onResume and onPause. Row
 * clicks and opt-in actions are forwarded to a BrowseTabFragmentNavigator.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SwipeRefreshAware;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SwipeRefreshHandler;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.LocationUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayables;
import com.vallera.podifi.android.client.whitelabel.lib.utils.SyncExecutor;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchLoyaltySchemeFilter;
import com.vallera.podifi.android.sdk.model.SearchOfferFilter;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;
import com.vallera.podifi.android.sdk.model.Tag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BrowseTabFragment extends BasePagingListFragment<PodifiResourceDisplayable> implements SwipeRefreshHandler {
	
	private static final String KEY_TAG_NAME = "tagName";
	private static final String KEY_SEARCH_TXT = "searchText";
	
	/**
	 * Key for both the search-displayable cache and the visited preference; it stays null in
	 * search mode because only the search-text factory is used there.
	 */
	private String tagName;
	/**
	 * Buffer filled by loadMoreData and consumed by appendDownloadedData; each load clears it
	 * before refilling, and pausing in search mode empties it.
	 */
	private List<PodifiResourceDisplayable> fetchedItems;
	/**
	 * True when some resource type filled a whole page, so the server may hold more. While it is
	 * true the tag is not marked visited, and onEntriesListUpdated restarts appending.
	 */
	private boolean hasPossiblyMoreTypeElements = false;
	
	
	/**
	 * Held weakly so this tab does not keep its container alive; it stays empty for search
	 * instances.
	 */
	private WeakReference<BrowseContainerFragment> containerRef = new WeakReference<>(null);
	
	/**
	 * Copy of the cache's "my stuff" list, used only to find the wallet counterpart of each row.
	 */
	private ArrayList<PodifiResourceDisplayable> walletList;
	
	private static final String TAG = BrowseTabFragment.class.getSimpleName();
	
	/**
	 * Only the tag name goes into the arguments; the container is set directly on the field and is
	 * not part of the arguments bundle.
	 */
	public static BrowseTabFragment newInstance(Tag tag, BrowseContainerFragment container) {
		BrowseTabFragment btf = new BrowseTabFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString(KEY_TAG_NAME, tag.getName());
		btf.setArguments(arguments);
		btf.containerRef = new WeakReference<>(container);
		
		return btf;
		
	}
	
	/**
	 * Set in onCreate from whether a search text argument exists; it switches menu, colours, title
	 * and search parameters.
	 */
	private boolean searchMode = false;
	
	public static BrowseTabFragment newInstance(String searchText) {
		BrowseTabFragment btf = new BrowseTabFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString(KEY_SEARCH_TXT, searchText);
		btf.setArguments(arguments);
		btf.containerRef = new WeakReference<>(null);
		return btf;
		
	}
	
	public interface BrowseContainerFragment extends SwipeRefreshAware {
		public String getContainerActionBarTitle();
	}
	
	@Override
	protected boolean isPaged() {
		return true;
	}
	
	@Override
	protected int getViewResourceId() {
		return R.layout.list_item_podifiresourcedisplayable;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both factories set arguments, so getArguments is non-null only for instances created
		// through them.
		tagName = getArguments().getString(KEY_TAG_NAME);
		fetchedItems = new ArrayList<PodifiResourceDisplayable>();
		searchTxt = getArguments().getString(KEY_SEARCH_TXT);
		searchMode = (searchTxt != null);
		walletList = new ArrayList<>();
	}
	
	private SearchView searchView;
	private String searchTxt;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Only search instances add a search view, pre-filled with the current text.
		if (searchMode) {
			inflater.inflate(R.menu.menu_browse, menu);
			
			MenuItem item = menu.findItem(R.id.menu_browse_search);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			searchView = (SearchView) MenuItemCompat.getActionView(item);
			
			SearchManager searchManager = (SearchManager) getApp().getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getAct().getComponentName()));
			searchView.setIconifiedByDefault(false);
			
			// setQuery with false fills in the text without submitting it again.
			searchView.post(new Runnable() {
				@Override
				public void run() {
					// Show the query text and hide the keyboard
					searchView.setQuery(searchTxt, false);
					searchView.clearFocus();
				}
			});
			
		}
	}
	
	public interface BrowseTabFragmentNavigator {
		void onBrowseTabItemClicked(PodifiResourceDisplayable disp);
		
		void onBrowseTabSaveClicked(PodifiResourceDisplayable disp);
		
		void onBrowseTabForwardToWelcomeScreen();
		
		void onBrowseTabDeleteClicked(PodifiResourceDisplayable disp);
	}
	
	@Override
	protected void onBeforeIssue(PodifiResourceDisplayable disp) {
		super.onBeforeIssue(disp);
		// The base class handles the issue flow; this only tells the navigator that a save was
		// requested.
		this.getNavigator(BrowseTabFragmentNavigator.class).onBrowseTabSaveClicked(disp);
	}
	
	@Override
	protected void onBeforeIssueNotLoggedIn(PodifiResourceDisplayable disp) {
		super.onBeforeIssueNotLoggedIn(disp);
		this.getNavigator(BrowseTabFragmentNavigator.class).onBrowseTabForwardToWelcomeScreen();
	}
	
	@Override
	protected void onBeforeDelete(PodifiResourceDisplayable disp) {
		super.onBeforeDelete(disp);
		this.getNavigator(BrowseTabFragmentNavigator.class).onBrowseTabDeleteClicked(disp);
	}
	
	@Override
	protected void onIssueSuccess(PodifiResourceDisplayable disp) {
		
		// A new copy replaces the list, and the adapter refresh runs on the UI thread so
		// getViewForItem redoes the wallet lookup for visible rows.
		walletList = new ArrayList<>();
		walletList.addAll(getApp().getDisplayableCache().getMyStuff());
		
		Runnable runUpdate = new Runnable() {
			@Override
			public void run() {
				BrowseTabFragment.this.pagingAdapter.notifyDataSetChanged();
			}
		};
		getActivity().runOnUiThread(runUpdate);
	}
	
	@Override
	protected void onDeleteSuccess(PodifiResourceDisplayable disp) {
		
		walletList = new ArrayList<>();
		walletList.addAll(getApp().getDisplayableCache().getMyStuff());
		
		Runnable runUpdate = new Runnable() {
			@Override
			public void run() {
				BrowseTabFragment.this.pagingAdapter.notifyDataSetChanged();
			}
		};
		getActivity().runOnUiThread(runUpdate);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState()");
	}
	
	/**
	 * While resumed, each "my stuff" update refills walletList on the UI thread. The null check
	 * skips the refresh once the fragment no longer has an application.
	 */
	private final DisplayableCache.DisplayableCacheObserver displayableCacheObserver = new DisplayableCache
			.DisplayableCacheObserverAdapter() {
		
		@Override
		public void onMyStuffUpdated() {
			
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Running update on UI thread");
					WhiteLabelApplication app = getApp();
					if (app != null) {
						walletList.clear();
						walletList.addAll(getApp().getDisplayableCache().getMyStuff());
						pagingAdapter.onDataReady();
					}
				}
			});
			
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration is balanced by removeObserver in onPause, so updates arrive only while the
		// fragment is visible.
		getApp().getDisplayableCache().addObserver(displayableCacheObserver);
		Log.d(TAG, "onResume() - " + tagName);
		walletList.clear();
		walletList.addAll(getApp().getDisplayableCache().getMyStuff());
		Log.i(TAG, "WALLET_NUM = " + walletList.size());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getApp().getDisplayableCache().removeObserver(displayableCacheObserver);
		Log.d(TAG, "onPause() - " + tagName);
		Log.d(TAG, "hasPossiblyMore:" + hasPossiblyMoreTypeElements);
		// Search results are not kept across a pause in search mode.
		if (searchMode) {
			fetchedItems.clear();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() - " + tagName);
	}
	
	@Override
	protected void onSetupActionBar(ActionBarHelper actionBarHelper) {
		super.onSetupActionBar(actionBarHelper);
		// Search instances use their own action bar and status bar colours.
		if (searchMode) {
			
			actionBarHelper.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color
											.fragment_browse_search_actionbar)));
			ViewUtils.setStatusBarColor(getAct().getWindow(), getResources().getColor(R.color
							.fragment_browse_search_statusbar));
		}
	}
	
	@Override
	protected View getViewForItem(PodifiResourceDisplayable item, int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "get view for item!");
		View theView = ViewUtils.inflatePodifiResourceDisplayableView(inflater, item, position, convertView,
						parent, getApp());
		// Offers match by offer key and loyalty schemes by scheme key. Other kinds keep codeKey
		// null and are never looked up, and each row scans the whole walletList linearly.
		String codeKey = null;
		if (item.isOffer()) {
			Offer of = (Offer) item.getObject();
			codeKey = of.getOfferKey();
		} else if (item.isLoyaltyScheme()) {
			LoyaltyScheme ls = (LoyaltyScheme) item.getObject();
			codeKey = ls.getLoyaltySchemeKey();
		}
		boolean isInWallet = false;
		PodifiResourceDisplayable walletItem = null;
		if (codeKey != null) {
			for (PodifiResourceDisplayable walletResDisp : walletList) {
				if (walletResDisp.isOffer()) {
					Offer off = (Offer) walletResDisp.getObject();
					if (off.getOfferKey() != null && codeKey.equals(off.getOfferKey())) {
						walletItem = walletResDisp;
						isInWallet = true;
						break;
					}
				} else if (walletResDisp.isLoyaltyScheme()) {
					LoyaltyScheme lss = (LoyaltyScheme) walletResDisp.getObject();
					if (lss.getLoyaltySchemeKey() != null && codeKey.equals(lss.getLoyaltySchemeKey())) {
						walletItem = walletResDisp;
						isInWallet = true;
						break;
					}
				}
			}
		}
		Log.d(TAG, "Item: "+item.getName() +" is in wallet:"+isInWallet);
		// If the row is already in the wallet, the opt-in button is set up with the wallet
		// instance instead of the search result.
		final PodifiResourceDisplayable ourItem = isInWallet ? walletItem : item;
		// Sites get no opt-in button.
		if (!ourItem.isSite()) {
			ViewUtils.setupOptinButton(theView, ourItem, this);
		}
		return theView;
	}
	
	
	
	/**
	 * Returns whether the pager should expect more data and leaves the page to append in
	 * fetchedItems. execute blocks until the search message arrives.
	 */
	@Override
	protected boolean loadMoreData() {
		boolean hasMore;
		Log.d(TAG, "loadMoreData(), tag:" + tagName + " visited:"
						+ (getApp() != null && getApp().getPreferences().isBrowseTagVisited(tagName)));
		// Without an application nothing is searched and true is returned, so paging may try
		// again.
		if(getApp()==null) {
			Log.w(TAG, "Application reference is null in loadMoreData tag:"+tagName);
			hasMore = true;
		} else {	
			// Default rule: search only if this tag has not yet been marked visited.
			if (!getApp().getPreferences().isBrowseTagVisited(tagName)) {
				hasMore = true;
			} else {
				hasMore = false;
			}
			int adapterCount = pagingAdapter.getCount();
			int wrappedAdapterCount = baseAdapter.getCount();
			Log.d(TAG, "Counts wrappedAdapter:" + wrappedAdapterCount + " adapter: " + adapterCount);
			int pageSize = getApp().getDisplayableCache().getConfiguration().getPageSize();
			// Page index from the rows already shown, e.g. 45 rows with pageSize 20 gives
			// floor(2.25) = 2.
			int page = (int) Math.floor(((double) wrappedAdapterCount / pageSize));
			Log.d(TAG, "Search for page:" + page + " tag:" + tagName);
			// On the first load the cache decides. With 0 cached items it searches if the tag is
			// not visited. With 1 to pageSize-1 items it buffers them and also searches if not
			// visited; a search clears the buffer, so cached items remain only when no search
			// runs. With pageSize or more items it shows the cache, defers the search and flags
			// possible extra items.
			if (wrappedAdapterCount == 0) {
				Log.d(TAG, "First load for tag: " + tagName);
				final List<PodifiResourceDisplayable> disp = getApp().getDisplayableCache().getSearchDisplayables
								(tagName);
				final int dispCount = disp.size();
				if (dispCount == 0) {
					Log.d(TAG, "First load, no items, let's go and search for tag: " + tagName);
					if (!getApp().getPreferences().isBrowseTagVisited(tagName)) {
						hasMore = true;
					} else {
						hasMore = false;
					}
					
				} else if (dispCount > 0 && dispCount < pageSize) {
					Log.d(TAG, "First load, less than page size items, let's go and search for tag: " + tagName);
					if (!getApp().getPreferences().isBrowseTagVisited(tagName)) {
						hasMore = true;
					} else {
						hasMore = false;
					}
					fetchedItems.clear();
					fetchedItems.addAll(disp);
				} else {
					Log.d(TAG, "First load, more than page size items, postpone search for tag: " + tagName);
					fetchedItems.clear();
					fetchedItems.addAll(disp);
					hasPossiblyMoreTypeElements = !getApp().getPreferences().isBrowseTagVisited(tagName);
					hasMore = false;
				}
			}
			if (hasMore) {
				startSwipeRefreshing();
				Log.d(TAG, "Now launching search!");
				// Tag mode filters offers and schemes by the tag; search mode adds sites and uses
				// the free text instead of tag filters.
				SyncExecutor<SearchResultMessage> syncExecutor = new SyncExecutor<SearchResultMessage>(getSdk()) {
					@Override
					public void onExecute(PodifiSdk sdk, MessageListener<SearchResultMessage> listener) {
						Log.d(TAG, "Search executing, creating search objects");
						Search.Builder sb = new Search.Builder();
						sb.setLocation(getApp().getLastKnownLocation());
						sb.setDistance(getApp().getDisplayableCache().getConfiguration().getSearchRadius());
						sb.addType(SearchResourceTypes.offerType());
						sb.addType(SearchResourceTypes.loyaltySchemeType());
						if (searchMode) {
							sb.addType(SearchResourceTypes.siteType());
						}
						sb.setFrom(page);
						sb.setSize(pageSize);
						if (!searchMode) {
							SearchOfferFilter sofb = SearchOfferFilter.get();
							sofb.addTag(tagName);
							sb.setOffer(sofb);
							sb.setLoyaltyScheme(SearchLoyaltySchemeFilter.get().addTag(tagName));
						} else {
							sb.setSearchText(searchTxt);
						}
						getSdk().search(listener, sb.build());
					}
				};
				SearchResultMessage message = syncExecutor.execute();
				SearchResultMessage.Type type = message.getType();
				if (type == SearchResultMessage.Type.SUCCESS) {
					// Sites are not counted. With pageSize 20, 12 offers and 8 schemes give 20, so
					// hasMore is true; 15 results give false.
					int resultCount = message.getResult().getLoyaltySchemes().size()
									+ message.getResult().getOffers().size();
					hasMore = (resultCount == pageSize);
					fetchedItems.clear();
					List<PodifiResourceDisplayable> typeList = PodifiResourceDisplayables.newInstance
									(message.getResult().getOffers());
					fetchedItems.addAll(typeList);
					int countOffers = typeList.size();
					// The flag is true if any single type fills a page on its own, e.g. 20 offers
					// with pageSize 20.
					hasPossiblyMoreTypeElements = countOffers == pageSize;
					typeList = PodifiResourceDisplayables.newInstance(message.getResult().getLoyaltySchemes());
					fetchedItems.addAll(typeList);
					int countSchemes = typeList.size();
					hasPossiblyMoreTypeElements = hasPossiblyMoreTypeElements || countSchemes == pageSize;
					typeList = PodifiResourceDisplayables.newInstance(message.getResult().getSites());
					fetchedItems.addAll(typeList);
					int countSites = typeList.size();
					hasPossiblyMoreTypeElements = hasPossiblyMoreTypeElements || countSites == pageSize;
					// The tag is marked visited only when no type filled a page, so later first
					// loads use the cache and skip the search.
					if (!hasPossiblyMoreTypeElements) {
						Log.d(TAG, "Setting tag visited:" + tagName);
						getApp().getPreferences().setBrowseTagVisited(tagName);
					}
					Log.d(TAG, "Count:" + resultCount + " page/size:" + page + "/" + pageSize + " " +
									"(offers:" + countOffers + " schemes:" + countSchemes + " sites: " +
									countSites + ") has possibly more:"
									+ hasPossiblyMoreTypeElements + " for tag:" + tagName);
				} else {
					// A failed search ends paging and leaves nothing to append.
					hasMore = false;
					fetchedItems.clear();
				}
				Log.d(TAG, "Search result:" + type);
				stopSwipeRefreshing();
				Log.d(TAG, "Has more:" + hasMore);
			}
		}
		return hasMore;
	}
	
	@Override
	protected void appendDownloadedData() {
		Log.d(TAG, "Appending disps size:" + fetchedItems.size() + " tag:" + tagName);
		// Appends whatever the last loadMoreData buffered, possibly an empty list.
		appendNewData(baseAdapter, fetchedItems);
	}
	
	@Override
	protected boolean isSwipeRefreshable() {
		return true;
	}
	
	@Override
	public void stopSwipeRefreshing() {
		// The SwipeRefreshHandler call is routed to the base class's disabling variant.
		super.stopSwipeRefreshingDisable();
	}
	
	@Override
	protected String getActionBarTitle() {
		// Precedence: the container's title, then the search text in search mode, then the base
		// title.
		BrowseContainerFragment container = containerRef.get();
		return (container != null) ? container.getContainerActionBarTitle() : ((searchMode) ? searchTxt :
						super
										.getActionBarTitle());
	}
	
	@Override
	protected void onEntriesListUpdated(List<PodifiResourceDisplayable> entries) {
		Log.d(TAG, "onEntriesListUpdated() - " + tagName);
		for (PodifiResourceDisplayable disp : entries) {
			Log.d(TAG, "Entry: " + disp.getName());
		}
		WhiteLabelApplication app = getApp();
		if (app != null) {
			int adapterCount = baseAdapter.getCount();
			Log.d(TAG, "Adapter count:" + adapterCount + " hasPossiblyMoreTypeElements:" + hasPossiblyMoreTypeElements
							+ " tag:" + tagName);
			// A non-empty list with a possibly full type makes the pager call loadMoreData again.
			if (adapterCount > 0 && hasPossiblyMoreTypeElements) {
				Log.d(TAG, "onEntriesListUpdated(), (re)starting appending for tag:" + tagName);
				pagingAdapter.restartAppending();
			}
			Log.d(TAG, "Putting search displayables to cache, size:" + entries.size() + " tag:" + tagName);
			// The cached entries are what the first-load branch of loadMoreData reads back for
			// this tag.
			getApp().getDisplayableCache().putSearchDisplayables(tagName, entries);
		} else {
			Log.w(TAG, "App reference is null, probably fragement is destroyed, tag:"+tagName);
		}
	}
	
	@Override
	protected void onItemClicked(PodifiResourceDisplayable item) {
		Log.d(TAG, "On item clicked: " + item);
		getNavigator(BrowseTabFragmentNavigator.class).onBrowseTabItemClicked(item);
	}
	
	@Override
	protected void onSwipeRefresh() {
		super.onSwipeRefresh();
		Log.d(TAG, "onSwipeRefresh called tag:" + tagName);
		BrowseContainerFragment container = containerRef.get();
		// Refreshes are also reported to the container, when one is still referenced.
		if (container != null) {
			container.notifyOnSwipeRefresh();
		}
	}
	
	@Override
	protected Comparator<PodifiResourceDisplayable> getItemsComparator() {
		// Null when no application is available; otherwise a comparator built from the last known
		// location.
		Comparator<PodifiResourceDisplayable> res = null;
		WhiteLabelApplication wlApp = this.getApp();
		if (wlApp != null) {
			Location loc = wlApp.getLastKnownLocation();
			res = new LocationUtils.PodifiResourceDisplayableLocationComparator(loc);
		}
		return res;
	}
	
	@Override
	public void handleSwipeRefresh() {
		stopSwipeRefreshingDisable();
		loadMoreData();
	}
}
