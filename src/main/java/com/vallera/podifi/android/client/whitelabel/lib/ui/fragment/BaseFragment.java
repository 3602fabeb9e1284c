package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.ConnectivityType;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav.NavigatorFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.nav.WhiteLabelFragmentNavigator;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.CustomSwipeRefreshLayout;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.PodifiSdk;

/**
 * A base class for the white label library's fragments<br>
 * -makes sure all fragments have common UI behaviors and allows overriding certain optional behaviors like the default busy indicator thing and swipe to refresh behavior control<br>
 * -each white label project to have custom overridden fragments<br>
 * -if override project fragments wanted to get common behavior from a base fragment class from the lib project, the override can simply extend the lib base fragments<br>
 * The layouts of fragments are expected to be provided by each project making use of the library or the project can use elements (like swiperefresh) from the lib library in the layout files of the fragments of the project<br>
 */
public abstract class BaseFragment extends Fragment implements NavigatorFragment, SwipeRefreshable {
	private static final String TAG = BaseFragment.class.getSimpleName();

	/**
	 * Activity. Originally saved on on attach, removed when null on detach.
	 */
	private WhiteLabelMainActivity	activity;

	/* Inflater of attached fragment. */
	protected LayoutInflater		inflater;

	/* Action bar helper of the attached activity. */
	private ActionBarHelper		actionBarHelper;

	/**
	 * Progress indicator, looked up on view created
	 */
	private ProgressBar progressSpinner;

	/**
	 * Swipe refresh layout, initialized on view created
	 */
	private volatile CustomSwipeRefreshLayout swipeRefreshLayout;

	/**
	 * FIXME Must investigate, this should NOT be needed but seen multiple times...the swipe refresher seems to get stuck even if the refreshing has been officially stopped?!
	 * We need to track the refreshing state - for some reason sometimes if we get refresh requests when it is originally triggered the swipe refresh layout seems to be explicitly in wrong state?!
	 * When a fragment should be refreshed it should be done by following rules though:
	 * -ONLY refresh if not already refreshing
	 * -ALWAYS make sure refreshing will STOP AT SOME POINT
	 */
	private boolean refreshing;
	/**
	 * Refresh callback installed on the swipe layout in onViewCreated. It forwards to
	 * onSwipeRefresh only when both the layout and the refreshing flag report an active refresh,
	 * so a refresh already started through startSwipeRefreshing is not run twice.
	 */
	private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			Log.d(TAG, "OnRefresh!");

			/*
			 * Make sure we don't get bogus refreshes while refreshing.
			 * Note that @see refreshing
			 */
			if(!isSwipeRefreshing()){
				// Subclasses that override onSwipeRefresh must eventually call
				// stopSwipeRefreshing; until they do, every later pull is dropped by the check
				// above.
				onSwipeRefresh();
			} else{
				Log.w(TAG, "NOT propagating swipe refresh event as ALREADY refreshing, preventing duplicate refresh calls! If this happens again, make sure fragment properly terminates refresh state");
			}
		}
	};

	/**
	 * Base fragment constructor for Android.
	 */
	public BaseFragment(){
		super();
	}



	/**
	 * Returns the application
	 *
	 * @return application instance, or null if not attached to an activity
	 */
	protected WhiteLabelApplication getApp() {
		FragmentActivity act = FragmentUtils.getActivity(this);
		return act != null ? (WhiteLabelApplication)act.getApplication() : null;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The cast makes WhiteLabelMainActivity the only host this fragment can attach to; any
		// other activity throws ClassCastException here.
		this.activity = (WhiteLabelMainActivity)activity;

		/* Setup action bar. */
		actionBarHelper = getAct().getActionBarHelper();

		/* Attach action bar. Else fragment's menu overrides do not work. */
		this.setHasOptionsMenu(true);

		// Rebuilds the activity menu so that this fragment's onCreateOptionsMenu, enabled just
		// above, is included.
		getAct().supportInvalidateOptionsMenu();

		this.inflater = activity.getLayoutInflater();
	}

	/**
	 * Set pager to process only LEFT/RIGHT swipe touches. If these are missed then the entire viewpager does not update while swiping - this is because its consumed by the swipe listener?!
	 *
	 * @param pager
	 *            the pager
	 */
	public void setProcessOnlyHorizontalSwipesForPaging(ViewPager pager) {
		/*
		 * TODO: check if works if down comes only after moving from first tab -> should be ok (or second tab when getting up ?)
		 * also keep observing
		 */
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Without a swipe layout there is nothing to toggle, and the touch still reaches
				// the pager.
				if(swipeRefreshLayout != null){
					// Swipe refresh is disabled on every pager touch and enabled again only on
					// ACTION_UP. This keeps the refresh layout from consuming the horizontal drag.
					// An ACTION_CANCEL leaves it disabled until the next ACTION_UP.
					swipeRefreshLayout.setEnabled(false);
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							swipeRefreshLayout.setEnabled(true);
							break;
					}
				}
				// Returning false never consumes the touch, so the pager still scrolls.
				return false;
			}});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		/*
		 * Default menu, set blank menu. If options menu is
		 * not given then pressing menu hardware button does
		 * NOT give the default options menu. This has to be
		 * set for all fragments if desired per fragment.
		 */
		inflater.inflate(R.menu.menu_empty, menu);
		Log.d(TAG, "Options menu creation!");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated()");

		// Views are looked up from the window root rather than this fragment's own view, so a
		// spinner or swipe container that belongs to another fragment in the same window can be
		// found instead.
		View rootView = view.getRootView();
		/*
		 * Since fragments can be partitioned in tabs, they are also reused once created, so do all the lazy inits here. If view was destroyed the variables will get nullified there.
		 * If this is called need to still make sure all data is loaded. FIXME may be a good idea to set up listeners to refresh some data
		 * TODO
		 */
		progressSpinner = (ProgressBar)rootView.findViewById(R.id.fagment_loading_spinner);
		Log.d(TAG, "Spinner after lookup:" + progressSpinner);

		swipeRefreshLayout = (CustomSwipeRefreshLayout)rootView.findViewById(R.id.f_swipe_container);
		Log.d(TAG, "Swipe after layout:" + swipeRefreshLayout);

		if(swipeRefreshLayout != null){
			/*
			 * Setup the refresh layout behavior.
			 */
			swipeRefreshLayout.setRefreshing(false);
			// The listener is installed before enabling, so a pull never reaches a layout without
			// its duplicate-refresh guard.
			swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
			swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);

			/*
			 * Ask if the refreshing should be enabled. The root cause of problems in duplicate refresh (see @param refreshing) may surface here - FIXME
			 */
			boolean isSwipeRefreshable = isSwipeRefreshable();
			Log.d(TAG, "Is swipe refreshable:" + isSwipeRefreshable);
			// The layout's enabled state follows isSwipeRefreshable, which defaults to false, so
			// swipe refresh stays off unless a subclass opts in.
			swipeRefreshLayout.setEnabled(isSwipeRefreshable);


			Log.d(TAG, "Swipe refresh layout:" + swipeRefreshLayout);

			CustomSwipeRefreshLayout.CustomSwipeRefreshLayoutListener swipeRefreshLayoutListener = new CustomSwipeRefreshLayout.CustomSwipeRefreshLayoutListener() {
				@Override
				public boolean onProcessAsSwipeEvent(MotionEvent event) {
					return BaseFragment.this.onInterceptSwipeEvent(event);
				}
			};
			swipeRefreshLayout.setListener(swipeRefreshLayoutListener);
		} else {
			Log.d(TAG, "Swipe refresh layout not found!");
		}
		// The flag is reset on every view creation, because reused fragments keep their field
		// values across view recreation.
		refreshing = false;

		// getAct is null when detached; this assumes onViewCreated runs only while attached.
		actionBarHelper = getAct().getActionBarHelper();
		onSetupActionBar(actionBarHelper);
	}



	/**
	 * Is swipe refreshable event. No by default
	 * 
	 * @return <code>true</code> if refreshable
	 */
	protected boolean isSwipeRefreshable() {
		return false;
	}

	/**
	 * Returns fragment's action bar title. Passes null by default
	 * 
	 * @return the fragment's title to show on action bar or null if not set globally for fragment
	 */
	protected String getActionBarTitle(){
		return null;
	}

	/**
	 * Start swipe refreshing. Shows the swipe refresh spinner. It is used to indicate that the content in the swipeable content view is being refreshed. This can be triggered manually but
	 * usually it is done by pulling down from the swipeable fragment area.
	 */
	@Override
	public void startSwipeRefreshing() {
		Log.d(TAG, "Starting swipe refreshing!!!!");
		if(swipeRefreshLayout != null) {
			// The work is posted to the UI thread so it can be called from background loaders. The
			// null check happens before posting, so the layout could change by the time run
			// executes.
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//redundant now?
					if(!swipeRefreshLayout.isEnabled()) {
						swipeRefreshLayout.setEnabled(true);
					}

					/*
					 * Set the refresh.
					 */
					swipeRefreshLayout.setRefreshing(true);
					// The flag is set together with setRefreshing(true), because isSwipeRefreshing
					// requires both to be true.
					refreshing = true;
					Log.d(TAG, "Swipe refresh layout refreshing is TRUE");
				}
			});
		}
	}

	private boolean isSwipeRefreshing() {
		boolean result = false;
		if(swipeRefreshLayout != null){
			// Both the layout state and the local flag must agree. If either says no, the next
			// swipe is treated as a new refresh.
			if(swipeRefreshLayout.isRefreshing() && refreshing){
				result = true;
			} else{
				result = false;
			}
			Log.d(TAG, "isSwipeRefreshing() Swipe layout refresh check is: " + result);
			Log.d(TAG, "isSwipeRefreshing() Refresh variable check is:" + refreshing);
		}
		return result;
	}

	/**
	 * Stop triggered swipe refresh operation and hide the swipe refresh spinner.
	 * TODO: think how to break it down to show per fragment which refreshes done?
	 */
	@Override
	public void stopSwipeRefreshing() {
		if(swipeRefreshLayout != null) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(false);
					Log.d(TAG, "stopSwipwRefreshing() Swipe refresh layout refreshing is FALSE");
					// Clearing the flag here is what allows the next swipe refresh to propagate.
					refreshing = false;
				}
			});
		}
	}

	/**
	 * Stop swipe refreshing and disable it.
	 */
	public void stopSwipeRefreshingDisable() {
		if(swipeRefreshLayout != null) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(false);
					Log.d(TAG, "Swipe refresh layout refreshing is FALSE");
					swipeRefreshLayout.setEnabled(false);
					refreshing = false;
				}
			});
		}
	}

	public boolean isSwipeRefreshEnabled() {
		// Unlike the other accessors, this throws a NullPointerException when the layout lacks a
		// swipe container or before onViewCreated.
		return swipeRefreshLayout.isEnabled();
	}

	@Override
	public void setSwipeRefreshEnabled(final boolean enabled) {
		if(swipeRefreshLayout != null) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setEnabled(enabled);
				}
			});
		}
	}

	/**
	 * Override to add swipe refresh behavior. If it is enabled then swipe reloading will occur from pulling down the page. this shoud be also overridden to update data if necessary.
	 */
	protected void onSwipeRefresh() {
		/* By default just stop the spinner - should not be called. */
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onDetach(){
		super.onDetach();

		/* Remove references. */
		this.activity = null;
		// Clearing the helper makes setActionBarTitle log and skip while detached, instead of
		// touching a stale activity.
		this.actionBarHelper = null;
	}

	/**
	 * Resume fragment.
	 *
	 * Hide progress and set the action bar title.
	 */
	@Override
	public void onResume(){
		super.onResume();

		// The spinner is hidden on every resume, so a spinner left visible before pausing does not
		// persist.
		hideProgress();
		setActionBarTitle();

		/* Hide any overlapping notifications etc. */
		if (this.activity != null){
			this.activity.hideNotificationContainer();
		}


	}

	/**
	 * Sets up the action bar to default appearance.
	 * Override in child classes as needed to support other actionbar defaults.
	 * Default is that the actionbar uses a plain color from @color/default_actionbar and the status bar the color @color/default_statusbar
	 * @param actionBarHelper actionbar help of the parent activity
	 */
	protected void onSetupActionBar(ActionBarHelper actionBarHelper){
		/*
		 * Make sure any previous fragment specific changes are set to default.
		 */
		Log.d(TAG, "Setting up standard action bar");
		// Resets the colours on each view creation, so per-fragment colour changes from a
		// previously shown fragment do not carry over.
		actionBarHelper.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_actionbar)));
		ViewUtils.setStatusBarColor(getAct().getWindow(), getResources().getColor(R.color.default_statusbar));
	}

	/**
	 * Sets the action bar title.
	 */
	private void setActionBarTitle(){
		if (this.actionBarHelper != null){
			/* Set the fragment's title. If it is null then use app default. */
			String title = getActionBarTitle();
			Log.d(TAG, "Setting action bar title for resource:" + title);

			if (title != null){
				this.actionBarHelper.setTitle(title);
			} else{
				this.actionBarHelper.setTitle(getResources().getString(R.string.fragment_title_default));
			}
		} else{
			Log.w(TAG, "Cannot set action bar title as action bar null - i.e detached from activity!");
		}
	}

	/**
	 * Get the app's SDK.
	 *
	 * @return the SDK
	 */
	protected PodifiSdk getSdk(){
		// Throws a NullPointerException when detached, because getApp then returns null.
		return getApp().getSdk();
	}

	/**
	 * Show progress indicator. The message is only logged.
	 *
	 * @param loadingMessage
	 *        Loading message.
	 */
	public void showProgress(String loadingMessage) {
		Log.d(TAG, "Showing progress for:" + loadingMessage);
		showProgress();
	}

	/**
	 * Display progress operation in the fragment's loading spinner, if the layout has one.
	 */
	protected void showProgress(){
		if(progressSpinner != null) {
			// This uses the fragment's own runOnUiThread, which silently skips the work when
			// detached, unlike ViewUtils.runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressSpinner.setVisibility(View.VISIBLE);
				}
			});
		} else {
			Log.d(TAG, "Cannot show progress as the spinner is null!");
		}

	}

	protected void showAlert(String title, String text) {
		Log.d(TAG, "Showing alert!");
		String okMsg = getString(R.string.generic_alert_ok);
		// The alert is dropped without notice when detached or when the activity has no navigator.
		WhiteLabelFragmentNavigator navigator = activity != null ? activity.getNavigator() : null;
		if(navigator != null){
			navigator.showAlert(title, text, okMsg);
		}
	}

	/**
	 * Hide progress indicator.
	 */
	public void hideProgress() {
		if(progressSpinner != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressSpinner.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Get attached main activity.
	 *
	 * @return the attached activity, or null if detached
	 */
	public WhiteLabelMainActivity getAct() {
		return this.activity;
	}

	@Override
	public <T> T getNavigator(Class<T> navigatorClass){
		T result = null;
		if(activity != null && activity.getNavigator() != null){
			// An unchecked cast: the requested class is never checked, so a mismatch fails later
			// at the caller's use site.
			result = (T)activity.getNavigator();
		}
		return result;
	}

	private void runOnUiThread(Runnable runnable){
		Activity act = getAct();
		if(act != null){
			act.runOnUiThread(runnable);
		} else{
			Log.w(TAG, "Cannot run runnable on UI Thread as activity is null!");
		}

	}

	/**
	 * Pressing hardware back button on different fragments may have different behaviors, if that is the case this can be overridden.
	 *
	 * @return <code>true</code> if handled, else <code>false</code>
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void showResult(final int message) {
		final Activity act = getAct();
		if(act != null) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Log.w(TAG, "Cannot show toast as no activity!");
		}
	}

	/**
	 * Checks connectivity type required by fragment.
	 * Currently performs no checks.
	 *
	 * TODO check if needed or goes into fragment templates...
	 */
	@Deprecated
	private void checkConnectivity() {
		ConnectivityType ct = getConnectivityType();
		// The switch has no cases, so this method has no effect beyond calling
		// getConnectivityType.
		switch (ct) {
		}
	}

	protected ConnectivityType getConnectivityType() {
		return ConnectivityType.PLATFORM;
	}

	/**
	 * Listener for overriding generic swipe refresh event processing for all touches
	 * @param event the touch event
	 * @return <code>true</code> if the event is processed as a swipe event
	 */
	protected boolean onInterceptSwipeEvent(MotionEvent event){
		// The default processes every touch as a swipe. Subclasses return false to let the content
		// handle the gesture instead.
		return true;
	}
}
