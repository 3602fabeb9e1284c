package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SlidingTabItem;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SlidingTabLayout;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a base pager layout with sliding tabs for library based white label app.
 */
public class BasePagerFragment extends BaseFragment {
	private static final String TAG = BasePagerFragment.class.getSimpleName();

	/**
	 * For pager views within the fragment
	 */
	// ViewPager instance
	private ViewPager viewPager;

	// Scrollable tabs instance
	private SlidingTabLayout slidingTabLayout;
	private FragmentPagingAdapter adapter;
	private final List<SlidingTabItem> slidingTabs = new ArrayList<>();

	/**
	 * This index tracks the page from onPageSelected and starts at 0 before any page change.
	 */
	private int currentVisibleFragment = 0; //auto tracker of current visible

	public BasePagerFragment(){
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_pager, container, false);
		return view;
	}


	/**
	 * Updates the tabs
	 * @param items the new tab items
	 */
	protected void updateTabs(final List<SlidingTabItem> items){
		Log.d(TAG, "Updating tabs with items:" + items.size());
		ViewUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				slidingTabs.clear();
				slidingTabs.addAll(items);

				// The view pager is re-bound so the tab strip rebuilds its tabs from the new list.
				// The adapter is then notified, because it shares the same slidingTabs list
				// instance.
				slidingTabLayout.setViewPager(viewPager);
				adapter.notifyDataSetChanged();
			}
		});
	}

	protected List<SlidingTabItem> getSlidingTabs(){
		return new ArrayList<>(slidingTabs);
	}

	public Fragment getCurrentFragment() {
		// registered fragments are keyed by page position
		return adapter.registeredFragments.get(currentVisibleFragment);
	}

	public List<Fragment> getFragments() {
		List<Fragment> fragList = new ArrayList<Fragment>();
		for(int i = 0; i < adapter.getRegisteredFragmentCount(); i++) {
			// The index is a SparseArray slot, not a page position. With pages 2 and 3 loaded,
			// index 0 is page 2.
			Fragment f = adapter.getRegisteredFragment(i);
			fragList.add(f);
		}

		return fragList;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		/*
		 * Setup view pager.
		 */
		viewPager = (ViewPager)view.findViewById(R.id.fragment_pager_pager);
		Log.d(TAG, "View pager:" + viewPager);

		// Create fragment state pager adapter
		adapter = new FragmentPagingAdapter(getChildFragmentManager(), slidingTabs);
		viewPager.setAdapter(adapter);


		/*
		 * Setup sliding tabs.
		 */
		slidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.fragment_pager_sliding_tabs);
		slidingTabLayout.setViewPager(viewPager);

		// Set a TabColorizer to customize the indicator and divider colors. Here we just retrieve
		// the tab at the position, and return it's set color
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				// The position indexes slidingTabs directly. Tabs and pages must stay the same
				// length, or this throws IndexOutOfBounds.
				return slidingTabs.get(position).getIndicatorColor();
			}

			@Override
			public int getDividerColor(int position) {
				return slidingTabs.get(position).getDividerColor();
			}

		});

		// Make it so that the selected fragment is updated.
		slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				Log.d(TAG, "onPageSelected from " + currentVisibleFragment + " to :" + page);
				currentVisibleFragment = page;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d(TAG, "ON scroll state changed:" + state);
				if (isSwipeRefreshable()) {
					//TODO make sure viewpager updates are not jammed
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						setSwipeRefreshEnabled(true);
					} else {
						// disable swipe refresh while the pager is scrolling
						setSwipeRefreshEnabled(false);
					}
				}
			}
		});

		setProcessOnlyHorizontalSwipesForPaging(viewPager);
	}

	/**
	 * Controls showing of tab layouts.
	 *
	 * @param show
	 *            show sliding tab layout
	 */
	public void setShowSlidingTabLayout(boolean show){
		if (this.slidingTabLayout != null){
			this.slidingTabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Request fragment refresh from sub classes.
	 *
	 * FIXME find a way around this. The problem this aims to solve is that some fragment may need up-to-date data from other fragments or fragments may need to react to other events. ALL
	 * fragments have to override to do this (right now). Perhaps we can ASK this class to track fragment instances and do updates automagically?
	 */
	public void requestFragmentsRefresh() {
		//recall that viewpager is only scrolled off screen by default NOT destroyed!
		ViewUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The count is read inside the runnable on the UI thread, where pages are created
				// and destroyed, so the loop sees the current set.
				int registeredFragmentCount = adapter.getRegisteredFragmentCount(); //must use current count here as fragments may be destroyed when reloaded
				Log.d(TAG, "Fragment update requested, number of registered fragments:" + registeredFragmentCount);
				try {
					for (int i = 0; i < registeredFragmentCount; i++) {
						// The index is a SparseArray slot, not a page position; see getFragments.
						Fragment f = adapter.getRegisteredFragment(i);
						Log.d(TAG, "Refreshing fragment:" + f);
						if(f != null) {
							onFragmentRefresh(f);
						} else {
							/*
							 * Actually it can actually also happen if viewpager is destroyed? If this does not occur regularly then just leave it as it is?
							 */
							Log.d(TAG, "Not propagating as fragment is null - destroyed!");
						}
					}
				} catch (Exception exp) {
					Log.e(TAG, "Could not refresh, exception:" + exp);
				}
			}
		});
	}

	/**
	 * Template method, override to update fragments on certain base events (e.g. a refresh triggered from swipe refresh)
	 */
	protected void onFragmentRefresh(Fragment fragment){}

	/**
	 * Selects a tab.
	 *
	 * @param itemIn
	 *            selected tab object
	 */
	protected void selectTab(final SlidingTabItem itemIn) {
		if (itemIn == null){
			Log.d(TAG, "Cannot select NULL tab");
			return;
		}
		Log.d(TAG, "Selecting tab:" + itemIn.getTitle());
		ViewUtils.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				int position = 0;
				for (SlidingTabItem item : slidingTabs){
					// Tabs are matched by title with equals, so the first tab with an equal title
					// wins. A null title on a stored tab throws.
					if (item.getTitle().equals(itemIn.getTitle())){
						viewPager.setCurrentItem(position, false); //will not set trough animation
						return; // found
					}
					position++;
				}
			}
		});
	}

	/**
	 * Gets currently selected tab name.
	 * by default the tabs are same title as the items
	 * @return currently selected tab name, or empty name if not found
	 */
	public String getSelectedTabName(){
		int itemPos = viewPager.getCurrentItem();
		Log.d(TAG, "Selected tab name:" + itemPos);
		String s;
		// The current item can exceed the tab list after updateTabs shrinks it, which is why an
		// empty string is returned here.
		if(itemPos < slidingTabs.size()) {
			s = slidingTabs.get(itemPos).getTitle().toString();
		} else {
			Log.e(TAG, "Somehow the pager pos exceeds tab number!");
			s = "";
		}

		return s;
	}



	@Override
	protected void onSwipeRefresh() {
		// Leaves the refresh indicator running; subclasses must call stopSwipeRefreshing.
		Log.d(TAG, "Base pager fragment, on swipe refresh!");
	}

	/*
	 * Adapters, fragments.
	 */

	/**
	 * Template override to allow sub implementations
	 */
	public static class FragmentPagingAdapter extends FragmentStatePagerAdapter {
		/**
		 * Sparse array to keep track of registered fragments in memory
		 */
		private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		private final List<SlidingTabItem> slidingTabs;

		/**
		 * Adapter constructor.
		 *
		 * @param fm
		 *            Adapter manager
		 * @param slidingTabs
		 *            tab items backing the pages
		 */
		public FragmentPagingAdapter(FragmentManager fm, List<SlidingTabItem> slidingTabs){
			super(fm);
			//TODO inject TabBeans?
			this.slidingTabs = slidingTabs;
		}

		@Override
		public int getCount(){
			return slidingTabs.size();

		}

		@Override
		public int getItemPosition(Object object){
			// Pages are rebuilt from the current tabs whenever the data set changes
			return POSITION_NONE;
		}

		// Returns the fragment to display for that page
		@Override
		public Object instantiateItem(ViewGroup container, int position){
			Fragment fragment = (Fragment)super.instantiateItem(container, position);
			Log.d(TAG, "Instantiating fragment at pos:" + position + " frag:" + fragment);
			// save the appropriate reference depending on position
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			Log.d(TAG, "Destroying fragment at pos:" + position);
			// The entry is removed before super destroys the page, so the map only ever holds
			// attached pages.
			registeredFragments.remove(position);
			Log.d(TAG, "Registeredfragments after destroy:" + registeredFragments.size());
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			// valueAt takes a storage index from 0 to size minus 1. It is not keyed by position,
			// unlike the get call in getCurrentFragment.
			return registeredFragments.valueAt(position);
		}

		public int getRegisteredFragmentCount() {
			return registeredFragments.size();
		}

		@Override
		public Fragment getItem(final int position){
			Log.d(TAG, "Getting item at pos:" + position);
			// A new fragment is created per call. The pager calls this only when no saved fragment
			// exists for the position.
			return slidingTabs.get(position).onCreateFragment();
		}

		/**
		 * Returns the page title.
		 *
		 * @param position
		 *        Position.
		 * @return Page title
		 */
		@Override
		public CharSequence getPageTitle(int position){
			return slidingTabs.get(position).getTitle();
		}
	}


}
