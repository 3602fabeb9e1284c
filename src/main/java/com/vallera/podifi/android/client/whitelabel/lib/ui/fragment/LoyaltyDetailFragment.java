/*
 * Shows a loyalty scheme as an expandable list whose groups are picked from the scheme's saved
 * state, collection type and text fields. onCreate reads the scheme from the arguments and fills
 * the section list, and onViewCreated hands that same list object to the adapter. Later rebuilds
 * of the list in place reach the adapter without recreating it. While resumed, the fragment
 * watches the displayable cache and swaps in the cached copy of the scheme, always pushing the new
 * object into the adapter and then notifying it. The adapter builds the trail map the first time a
 * MAP group is drawn and stores it in the fragment's mapView field, after which the fragment's
 * lifecycle callbacks are forwarded to it.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.loyalty.LoyaltyStampViewSimple;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.LoyaltyTrailMapView;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.Positionable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ModelUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.TextUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferAvailability;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoyaltyDetailFragment extends BaseApiHandlingFragment {

    private static final String TAG = LoyaltyDetailFragment.class.getSimpleName();
    /**
     * Argument key for the nested bundle written by newInstance and read back in onCreate; the
     * full class name keeps it apart from keys other classes put in the same arguments.
     */
    private static final String KEY_DISPLAYABLE = LoyaltyDetailFragment.class.getName() + ".key.displayable";
    /**
     * The current scheme. It is replaced rather than changed by the cache observer, onIssueSuccess
     * and onResume, and the adapter holds its own reference, so each replacement is followed by
     * adapter.update.
     */
    private PodifiResourceDisplayable displayable;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SAVE = 1;
    private PodifiLoyaltyDetailListViewAdapter adapter;
    private ExpandableListView listView;

    /**
     * Null until the adapter first builds a MAP group. Each lifecycle callback checks for null
     * before forwarding, and records the map's state with setState so getGroupView can tell
     * whether a reused map still needs onResume.
     */
    private LoyaltyTrailMapView mapView;
    /**
     * Held only around the replacement of displayable in onIssueSuccess.
     */
    private final Object LOCK_LOYALTY = new Object();
    /**
     * The scheme travels as a nested bundle made by ModelUtils.asBundle; onCreate turns it back
     * with asPodifiResourceDisplayable, so the fragment needs to be created here for onCreate to
     * find its argument.
     */
    public static LoyaltyDetailFragment newInstance(PodifiResourceDisplayable displayable) {
        LoyaltyDetailFragment fragment = new LoyaltyDetailFragment();
        Bundle loyaltyDisplayableBundle = ModelUtils.asBundle(displayable);
        Bundle argBundle = new Bundle();
        argBundle.putBundle(KEY_DISPLAYABLE, loyaltyDisplayableBundle);
        fragment.setArguments(argBundle);
        return fragment;
    }

    /**
     * Registered in onResume and removed in onPause, so updates only arrive while the fragment is
     * resumed.
     */
    private final DisplayableCache.DisplayableCacheObserver displayableCacheObserver = new DisplayableCache.DisplayableCacheObserverAdapter() {

        @Override
        public void onMyStuffUpdated() {
            // The callback may come off the main thread, but adapter notifications and view
            // changes must run on the UI thread.
            ViewUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    //A change to the mystuff cache. Pick up the updated loyalty scheme and notify the adapter that the data changed
                    Log.d(TAG, "Running update on UI thread");
                    WhiteLabelApplication application = getApp();
                    // If no application is returned, the update is skipped and the current scheme
                    // stays.
                    if (application != null) {
                        List<PodifiResourceDisplayable> displayables = application.getDisplayableCache().getMyStuff();
                        // Keys are compared ignoring case, and the loop does not stop at a match,
                        // so if several cached schemes match, the last one becomes the current
                        // scheme. Sections are not recomputed here.
                        String localKey = displayable.getObject(LoyaltyScheme.class).getLoyaltySchemeKey();
                        for (PodifiResourceDisplayable disp : displayables) {
                            if (disp.isLoyaltyScheme()) {
                                String key = disp.getKey();
                                if (key.equalsIgnoreCase(localKey)) {
                                    displayable = disp;
                                    adapter.update(displayable);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            });

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "LoyaltyDetailFragment onCreate()");
        Bundle argBundle = getArguments();
        // getArguments() must hold the bundle put there by newInstance.
        displayable = ModelUtils.asPodifiResourceDisplayable(argBundle.getBundle(KEY_DISPLAYABLE));
        Log.d(TAG, "displayable:" + displayable + " displaySite:" + displayable.getDisplaySite());
        // Runs before onViewCreated, so adapter is still null and no notification is sent; the
        // list filled here is the one the adapter receives.
        populateSections();
        this.setHasOptionsMenu(true);

        // Only non-null if the adapter already set a map on this instance.
        if (mapView != null) {
            Log.d(TAG, "Mapview on create");
            mapView.onCreate(savedInstanceState);
            mapView.setState(LoyaltyTrailMapView.LoyaltyTrailMapViewState.CREATED);
        }
    }

    /**
     * Shared by reference with the adapter. populateSections clears and refills it in place, so
     * this field must never be reassigned or the adapter would keep reading the old list.
     */
    private List<LoyaltyDetailSection> sections = new CopyOnWriteArrayList<LoyaltyDetailSection>();

    /**
     * Rebuilds the groups in a fixed order: header, map, barcode, stamps, description, terms. For
     * example, a saved ANY scheme with a transaction id and pods disabled gives HEADER_IMAGE,
     * BARCODE, STAMPS, and with pods enabled gives HEADER_IMAGE, STAMPS. A saved UNIQUE scheme
     * gives HEADER_IMAGE, MAP. An unsaved scheme gets only the header plus description and terms
     * when present. WHERE and WHEN are never added here.
     */
    private void populateSections() {
        List<LoyaltyDetailSection> sectionsPrevious = new ArrayList<LoyaltyDetailSection>();

        // Copies the old sections before clear() empties the list the adapter also reads.
        sectionsPrevious.addAll(this.sections);

        sections.clear();
        final boolean loyaltyInWallet = displayable.isSaved();
        boolean podsEnabled = getApp().getDisplayableCache().getConfiguration().getPodsEnabled();

        boolean hasMap = false, hasbarcode = false, hasStamps = false, hasDescription = false, hasTerms = false;
        // The map appears only for saved UNIQUE or ORDERED schemes.
        hasMap = loyaltyInWallet
                && (displayable.getObject(LoyaltyScheme.class).getCollectionType() == LoyaltySchemeCollectionType.UNIQUE
                || displayable.getObject(LoyaltyScheme.class).getCollectionType() == LoyaltySchemeCollectionType.ORDERED);
        // Short-circuit order matters: getLoyaltyPoints() is only reached for saved schemes. A
        // barcode needs a non-empty transaction id and either SURPRISE, or ANY while pods are
        // disabled.
        hasbarcode = loyaltyInWallet
                && !TextUtils.isEmptyOrNull(displayable.getObject(LoyaltyScheme.class).getLoyaltyPoints().getTransactionId())
                && (displayable.getObject(LoyaltyScheme.class).getCollectionType() == LoyaltySchemeCollectionType.SURPRISE
                || (!podsEnabled && displayable.getObject(LoyaltyScheme.class).getCollectionType() == LoyaltySchemeCollectionType.ANY));
        // A saved ANY scheme always gets stamps, so with pods disabled and a transaction id it
        // shows both barcode and stamps.
        hasStamps = loyaltyInWallet
                && (displayable.getObject(LoyaltyScheme.class).getCollectionType() == LoyaltySchemeCollectionType.ANY);
        hasDescription = !TextUtils.isEmptyOrNull(displayable.getObject(LoyaltyScheme.class).getDescription());
        // The terms object is checked for null before its details are read; getChildView relies on
        // this when it reads the details without a check.
        hasTerms = displayable.getObject(LoyaltyScheme.class).getTermsAndConditions() != null
                && !TextUtils.isEmptyOrNull(displayable.getObject(LoyaltyScheme.class).getTermsAndConditions().getDetails());

        // The header is always first, so group 0 is always HEADER_IMAGE.
        sections.add(LoyaltyDetailSection.HEADER_IMAGE);
        if (hasMap) {
            sections.add(LoyaltyDetailSection.MAP);
        }
        if (hasbarcode) {
            sections.add(LoyaltyDetailSection.BARCODE);
        }
        if (hasStamps) {
            sections.add(LoyaltyDetailSection.STAMPS);
        }
        if (hasDescription) {
            sections.add(LoyaltyDetailSection.DESCRIPTION);
        }
        if (hasTerms) {
            sections.add(LoyaltyDetailSection.TERMS_AND_CONDITIONS);
        }

        Object[] secPrev = sectionsPrevious.toArray();
        Object[] secNew = sections.toArray();

        // Arrays.equals compares element by element, so the result is unchanged only when the same
        // sections appear in the same order; for example, [HEADER_IMAGE] becoming [HEADER_IMAGE,
        // MAP] counts as a change.
        boolean changed = !Arrays.equals(secPrev, secNew);

        // adapter is null until onViewCreated; the adapter already reads the refilled list, so it
        // only needs a notification.
        if (adapter != null) {
            if (changed) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * The issued scheme keeps the current display site. populateSections runs afterwards because
     * saving can add map, barcode or stamp groups. adapter is used without a null check, so the
     * view must exist.
     */
    @Override
    protected void onIssueSuccess(PodifiResourceDisplayable disp) {
        //Update internal loyalty object and update the adapter.
        synchronized (LOCK_LOYALTY) {
            displayable = PodifiResourceDisplayable.newInstance(disp, displayable.getDisplaySite());
        }
        adapter.update(displayable);
        adapter.notifyDataSetChanged();
        populateSections();
    }

    @Override
    protected void onDeleteSuccess(PodifiResourceDisplayable disp) {
        //We don't handle delete success here
    }

    /**
     * Before an issue is attempted in the App, perform these actions
     */
    @Override
    protected void onBeforeIssueNotLoggedIn(PodifiResourceDisplayable disp) {
        // The navigator gets the field displayable's scheme, not the disp argument, and
        // getNavigator's result is used without a null check.
        super.onBeforeIssueNotLoggedIn(disp);
        //Before we send this off for issue, let's notify the navigator that saving while not logged in has been requested.

        LoyaltyDetailFragmentNavigator loyaltyDetailFragmentNavigator = getNavigator(LoyaltyDetailFragmentNavigator.class);
        loyaltyDetailFragmentNavigator.onLoyaltyDetailSaveWhileNotLoggedInClicked(displayable.getObject(LoyaltyScheme.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with removeObserver in onPause.
        final DisplayableCache cache = getApp().getDisplayableCache();
        cache.addObserver(displayableCacheObserver);

        Log.d(TAG, "LoyaltyDetailFragment onResume() type:" + displayable.getObject(LoyaltyScheme.class).getCollectionType());
        setSwipeRefreshEnabled(false);
        // The key of the scheme being shown; it selects the matching saved copy below.
        String loyaltySchemeKey = displayable.getObject(LoyaltyScheme.class).getLoyaltySchemeKey();
        //Use the saved copy of this scheme from the mystuff cache, if there is one

        try {
            // Unlike the observer, this match is case-sensitive and needs isSaved(). The first
            // match wins and ends the loop. The copy keeps the current display site, and the
            // options menu is invalidated so the save item reflects the saved state.
            List<PodifiResourceDisplayable> myStuffCache = this.getApp().getDisplayableCache().getMyStuff();

            for (PodifiResourceDisplayable disp : myStuffCache) {
                if (disp.isLoyaltyScheme() && disp.isSaved()) {
                    // The cast relies on isLoyaltyScheme() having been checked first.
                    LoyaltyScheme savedScheme = (LoyaltyScheme) disp.getObject();
                    if (savedScheme.getLoyaltySchemeKey().equals(loyaltySchemeKey)) {

                        PodifiResourceDisplayable podifiResourceDisplayable = PodifiResourceDisplayable.newInstance(savedScheme);
                        displayable = PodifiResourceDisplayable.newInstance(podifiResourceDisplayable, displayable.getDisplaySite());
                        adapter.update(displayable);
                        getAct().supportInvalidateOptionsMenu();
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } catch (Exception exp) {
            // Any failure during the search is only logged; the scheme already shown stays in
            // place.
            Log.e(TAG, "failed to search in wallet", exp);
        }
        // Runs even when no saved copy was found, so the groups always match the current scheme
        // after a resume.
        populateSections();

        if (mapView != null) {
            Log.d(TAG, "Mapview on resume");
            mapView.onResume();
            mapView.setState(LoyaltyTrailMapView.LoyaltyTrailMapViewState.RESUMED);
        }

        // Each enum value is looked up in sections, where -1 means absent. expandGroup is called
        // for every section present, including those with no children. For [HEADER_IMAGE,
        // DESCRIPTION, TERMS_AND_CONDITIONS] groups 0, 1 and 2 are expanded.
        if (getApp().getDisplayableCache().getConfiguration().shouldAutoExpandDescriptionFields()) {
            //Expand all pertinent sections...
            for (LoyaltyDetailSection section : LoyaltyDetailSection.values()) {
                int pos = ViewUtils.posForEnumInArray(section, sections);
                if (pos > -1) {
                    listView.expandGroup(pos);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "LoyaltyDetailFragment onPause()");
        DisplayableCache cache = getApp().getDisplayableCache();
        // Stops cache updates while paused, matching addObserver in onResume.
        cache.removeObserver(displayableCacheObserver);

        if (mapView != null) {
            Log.d(TAG, "Mapview on pause");
            mapView.onPause();
            mapView.setState(LoyaltyTrailMapView.LoyaltyTrailMapViewState.PAUSED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "LoyaltyDetailFragment onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            Log.d(TAG, "Mapview on save instance state");
            // Lets the map add its own state to the fragment's saved bundle.
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "LoyaltyDetailFragment onDestroy()");
        super.onDestroy();

        if (mapView != null) {
            Log.d(TAG, "Mapview on destroy");
            // Child views are removed before the map's own onDestroy. The field is not cleared,
            // but the state is set to DESTROYED.
            mapView.removeAllViews();
            mapView.onDestroy();
            mapView.setState(LoyaltyTrailMapView.LoyaltyTrailMapViewState.DESTROYED);
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "LoyaltyDetailFragment onLowMemory()");
        super.onLowMemory();
        if (mapView != null) {
            Log.d(TAG, "Mapview on low memory");
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onSetupActionBar(ActionBarHelper actionBarHelper) {
        super.onSetupActionBar(actionBarHelper);
        // Colours come from the offer detail resources, the same ones used for the layout below.
        actionBarHelper.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.fragment_offer_detail_actionbar)));
        ViewUtils.setStatusBarColor(this.getAct().getWindow(), getResources().getColor(R.color.fragment_offer_detail_statusbar));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container.
        View v = inflater.inflate(R.layout.fragment_offer_detail, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ExpandableListView) view.findViewById(R.id.fragment_offer_detail_listview);
        // The adapter gets the shared sections list, the current scheme and a weak reference to
        // this fragment. The trail map navigator is fetched once here.
        adapter = new PodifiLoyaltyDetailListViewAdapter(this, getApp(), getAct().getLayoutInflater(), sections, displayable, getNavigator(LoyaltyTrailMapView.LoyaltyTrailMapViewNavigator.class));
        listView.setAdapter(adapter);

    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Inflating menu!");
        inflater.inflate(R.menu.menu_offer_detail, menu);
        // The save item is shown only when directOptinButton is false and the scheme is not saved.
        // A saved scheme gets the saved icon but stays hidden, and when directOptinButton is true
        // the item is always hidden.
        MenuItem item = menu.findItem(R.id.menu_offer_detail_action_save);

        if (!getResources().getBoolean(R.bool.directOptinButton)) {

            boolean isSaved = this.displayable.isSaved();

            if (isSaved) {
                item.setIcon(R.drawable.podifi_actionbar_saved);
                item.setVisible(false);
            } else {
                item.setIcon(R.drawable.podifi_actionbar_unsaved);
                item.setVisible(true);
            }
        } else {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.menu_offer_detail_action_redeem);
        // Redeem is hidden when pods are disabled and otherwise left as the menu resource defines
        // it.
        if (!getApp().getDisplayableCache().getConfiguration().getPodsEnabled()) {
            item.setVisible(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Redeem only logs but still reports the click as handled. Save passes a fresh copy of the
        // current scheme to the inherited executeIssue. Anything else goes to the superclass.
        boolean handled = true;
        Log.d(TAG, "Menu item clicked:" + item.getItemId());
        int itemId = item.getItemId();
        if (itemId == R.id.menu_offer_detail_action_redeem) {
            Log.d(TAG, "Redeem!!!");
        } else if (itemId == R.id.menu_offer_detail_action_save) {
            Log.d(TAG, "Saving");
            executeIssue(PodifiResourceDisplayable.newInstance(displayable));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.fragment_title_loyalty_detail);
    }

    /**
     * True only when the offer is non-null, has a transaction id, and its status is AVAILABLE.
     */
    private boolean isSavedAndAvailable(Offer offer) {
        boolean savedAndAvailable = false;
        if (offer != null) {
            if (offer.getTransactionId() != null) {
                savedAndAvailable = offer.getStatus() == OfferStatus.AVAILABLE;
            }
        }
        return savedAndAvailable;
    }

    /**
     * Holds the views of a generic section row. As a Positionable it lets getGroupView check,
     * through the view's tag, whether a recycled view was built for the same group position. Any
     * child may be missing from a layout, so the setters check for null.
     */
    public static class GroupViewHolder implements Positionable {

        ImageView imageView;
        ImageView expandCollapseView;
        TextView textView;
        ViewGroup stampContainer;
        int groupPosition;
        View view;
        /**
         * Sets a fetched image straight onto this holder's image view on the UI thread, without
         * notifying the adapter.
         */
        final DrawableCacheAsync.AsyncImageCallback imageCallback = new DrawableCacheAsync.AsyncImageCallback() {
            @Override
            public void fetchedImage(String url, final Drawable d) {
                Log.d(TAG, "Fetched image for uri:" + url);
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Updating image with fetched async image: " + (d != null ? d : "null"));
                        imageView.setImageDrawable(d);
                        Log.d(TAG, "Calling notify dataset changed");

                    }
                });
            }
        };


        /**
         * Looks up children that a layout may lack; hasImageView and hasStampsContainer report
         * which ones were found.
         */
        public GroupViewHolder(View v, int groupPosition) {

            imageView = (ImageView) v.findViewById(R.id.list_item_offer_detail_group_imageview);
            textView = (TextView) v.findViewById(R.id.list_item_offer_detail_group_title);
            stampContainer = (ViewGroup) v.findViewById(R.id.fragment_offer_detail_list_group_stamps_container);
            this.groupPosition = groupPosition;
            this.view = v;
        }

        public void setText(CharSequence text) {
            if (textView != null) {
                textView.setText(text);
            }
        }

        public void setImageDrawable(Drawable imageDrawable) {
            if (imageView != null) {
                imageView.setImageDrawable(imageDrawable);
            }
        }

        public boolean hasImageView() {
            return imageView != null;
        }

        public boolean hasStampsContainer() {
            return stampContainer != null;
        }


        @Override
        public int getPosition() {
            return this.groupPosition;
        }

        @Override
        public String getSection() {
            // The holder carries no section name.
            return null;
        }

        @Override
        public View getView() {
            return this.view;
        }
    }

    /**
     * Ordinals serve as group view types in getGroupType, so the constant order defines the type
     * numbers and getGroupTypeCount follows the constant count automatically.
     */
    private enum LoyaltyDetailSection {
        HEADER_IMAGE, BARCODE, STAMPS, MAP, DESCRIPTION, WHERE, WHEN, TERMS_AND_CONDITIONS

    }

    /**
     * Static, and holds the fragment only through a WeakReference, so the adapter does not keep a
     * discarded fragment alive. Groups come from the sections list shared with the fragment.
     */
    public static class PodifiLoyaltyDetailListViewAdapter extends BaseExpandableListAdapter {
        private List<LoyaltyDetailSection> sections;
        private LayoutInflater inflater;
        private PodifiResourceDisplayable loyalty;
        private WhiteLabelApplication application;
        private LoyaltyTrailMapView.LoyaltyTrailMapViewNavigator trailMapNavigator;
        /**
         * get() can return null once the fragment is collected; the MAP branch checks for this,
         * while setupOptinButton receives whatever get() returns.
         */
        private WeakReference<LoyaltyDetailFragment> loyaltyDetailFragmentRef;
        public PodifiLoyaltyDetailListViewAdapter(LoyaltyDetailFragment detailFragment, WhiteLabelApplication application,
                                                  LayoutInflater inflater, List<LoyaltyDetailSection> sections, PodifiResourceDisplayable loy,
                                                  LoyaltyTrailMapView.LoyaltyTrailMapViewNavigator trailNavigateor) {
            this.sections = sections;
            this.inflater = inflater;
            this.loyalty = loy;
            this.application = application;
            this.trailMapNavigator = trailNavigateor;
            loyaltyDetailFragmentRef = new WeakReference<LoyaltyDetailFragment>(detailFragment);
        }

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged themselves for the
         * views to change.
         */
        public void update(PodifiResourceDisplayable loy) {
            this.loyalty = loy;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // Child views are built from the group's section alone, so a new placeholder object is
            // returned.
            return new Object();
        }

        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        private TextView getAvailabilityTextView(String text) {
            TextView tv = new TextView(inflater.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            tv.setText(text);

            return tv;
        }

        /**
         * Adds one prefix label and one "start, separator, end" label per availability to two
         * parallel layouts, so rows line up by index. Two availabilities give two views in each
         * layout, and an empty list adds nothing.
         */
        private void addAvailabilityTextViews(LinearLayout prefixLayout, LinearLayout valueLayout, int prefixResource, List<OfferAvailability> availabilities) {
            for (OfferAvailability availability : availabilities) {
                String prefix = application.getResources().getString(prefixResource);

                String separtor = application.getResources().getString(R.string.fragment_offer_detail_group_when_separator);

                prefixLayout.addView(getAvailabilityTextView(prefix));
                valueLayout.addView(getAvailabilityTextView(availability.getStartTime() + separtor + availability.getEndTime()));
            }
        }

        /**
         * Group views are rebuilt when there is no recycled view, when its tag is null, or when
         * the tag's position differs. This method sets tags only on generic and stamp rows.
         * Afterwards, the section decides the extra wiring: header rows refresh the opt-in button,
         * map rows attach the fragment's map, and generic rows fill title, image or stamps.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

            LoyaltyDetailSection section = sections.get(groupPosition);
            boolean viewCreated = false;
            Log.i(TAG, "LoyaltyDetailFragment::getGroupView() : section = " + section);
            // The cast assumes any non-null tag is a Positionable.
            if (view == null || view.getTag() == null || ((Positionable) view.getTag()).getPosition() != groupPosition) {
                switch (section) {

                    case HEADER_IMAGE: {
                        viewCreated = true;
                        Log.d(TAG, "Loyalty displaysite:" + loyalty.getDisplaySite());
                        Log.d(TAG, "Loyalty balance:" + loyalty.getObject(LoyaltyScheme.class).getLoyaltyPoints());
                        // The header view is built from a copy of the current scheme, and the
                        // opt-in button is wired to the fragment.
                        PodifiResourceDisplayable item = PodifiResourceDisplayable.newInstance(loyalty);
                        Log.d(TAG, "Item get display site:" + item.getDisplaySite());
                        view = ViewUtils.inflatePodifiResourceDisplayableView(inflater, item, groupPosition, view, parent, application);
                        ViewUtils.setupOptinButton(view, item, loyaltyDetailFragmentRef.get());
                        break;
                    }
                    case BARCODE:
                        viewCreated = true;
                        // Fully built from the transaction id and the configured barcode type; the
                        // code below skips BARCODE.
                        view = ViewUtils.inflateBarcodeView(loyalty.getObject(LoyaltyScheme.class).getLoyaltyPoints().getTransactionId(), this.application.getDisplayableCache().getConfiguration().getBarcodeType(), inflater);
                        break;
                    case MAP:
                        viewCreated = true;
                        // Inflated without a parent; the map inside is replaced or adopted below.
                        view = inflater.inflate(R.layout.fragment_loyalty_detail_map, null);
                        break;
                    case STAMPS:
                        viewCreated = true;
                        view = inflater.inflate(R.layout.fragment_offer_detail_list_group_stamps, null);
                        break;
                    default:
                        viewCreated = true;
                        // DESCRIPTION, WHEN, WHERE and TERMS_AND_CONDITIONS share this generic
                        // layout.
                        view = inflater.inflate(R.layout.fragment_resource_detail_section, null);
                        break;
                }
            }
            if (section == LoyaltyDetailSection.HEADER_IMAGE) {
                // A reused header view only needs its opt-in button updated to the current scheme.
                if (!viewCreated) {
                    PodifiResourceDisplayable item = PodifiResourceDisplayable.newInstance(loyalty);
                    ViewUtils.setupOptinButton(view, item, loyaltyDetailFragmentRef.get());
                }
            } else {
                if (section == LoyaltyDetailSection.MAP) {
                    if (viewCreated) {

                        LoyaltyDetailFragment detailFragment = loyaltyDetailFragmentRef.get();
                        if (detailFragment != null) {
                            LoyaltyTrailMapView listMapView = (LoyaltyTrailMapView) view.findViewById(R.id.fragment_loyalty_detail_map);
                            // On the first map, the map view from this layout becomes the
                            // fragment's map and gets onCreate(null), onResume, init and the
                            // navigator. Otherwise the fresh map is dropped and the existing one
                            // is moved here, so the same map instance survives rebuilds of the
                            // row.
                            if (detailFragment.mapView == null) {
                                detailFragment.mapView = listMapView;
                                Log.d(TAG, "Mapview on create,resume,init update - NEW");
                                detailFragment.mapView.onCreate(null);
                                detailFragment.mapView.onResume();
                                detailFragment.mapView.init(application);
                                detailFragment.mapView.setNavigator(this.trailMapNavigator);
                            } else {
                                //Reuse the fragment's existing map view in place of the freshly inflated one
                                Log.d(TAG, "Mapview exists");
                                // Relies on the map layout's root being a ViewGroup that directly
                                // contains the map view.
                                ViewGroup parentViewOfMap = (ViewGroup) view;
                                parentViewOfMap.removeView(listMapView);
                                // A view can have only one parent, and addView throws if the map
                                // is still attached to an old row.
                                if (detailFragment.mapView.getParent() != null) {
                                    ((ViewGroup) detailFragment.mapView.getParent()).removeView(detailFragment.mapView);
                                }
                                parentViewOfMap.addView(detailFragment.mapView);
                                LoyaltyTrailMapView.LoyaltyTrailMapViewState state = detailFragment.mapView.getState();
                                Log.d(TAG, "Existing mapview state:" + state);
                                // Any state other than RESUMED, including PAUSED or DESTROYED,
                                // leads to onResume.
                                switch (state) {
                                    case RESUMED:
                                        break;
                                    default:
                                        detailFragment.mapView.onResume();
                                        break;
                                }
                            }
                            // Runs for both new and reused maps, so the map always shows the
                            // current scheme.
                            detailFragment.mapView.update(loyalty.getObject(LoyaltyScheme.class));
                        }
                    } else {
                        Log.d(TAG, "map view already exists!");
                    }
                } else {

                    if (section != LoyaltyDetailSection.BARCODE) {
                        // A reused generic view already carries the holder set here on an earlier
                        // call.
                        GroupViewHolder viewHolder = (GroupViewHolder) view.getTag();
                        if (viewHolder == null) {
                            viewHolder = new GroupViewHolder(view, groupPosition);
                            view.setTag(viewHolder);
                        }

                        // Sections without a case, such as STAMPS, keep an empty title.
                        String title = "";
                        switch (section) {
                            case DESCRIPTION:
                                title = application.getString(R.string.fragment_loyalty_detail_group_full_description_title);
                                break;
                            case WHEN:
                                title = application.getString(R.string.fragment_loyalty_detail_group_when_title);
                                break;
                            case WHERE:
                                title = application.getString(R.string.fragment_loyalty_detail_group_where_title);
                                break;
                            case TERMS_AND_CONDITIONS:
                                title = application.getString(R.string.fragment_loyalty_detail_group_terms_and_conditions_title);
                                break;
                            default:
                                break;
                        }

                        viewHolder.setText(title);
                        // The image branch comes first, so stamps are filled only when the row's
                        // layout has no group image view.
                        if (viewHolder.hasImageView()) {
                            Drawable defaultDrawable = application.getResources().getDrawable(R.drawable.placeholder_loyalty_card_image);
                            String uri = loyalty.getObject(LoyaltyScheme.class).getCardImageUrl();
                            ViewUtils.Dimensions dim = ViewUtils.getViewDimensions(viewHolder.imageView);
                            // The cache receives the placeholder, the view's current size, scale
                            // 1.0 and the holder's callback, which later sets a fetched image
                            // directly. Whatever the cache returns now is shown at once.
                            Drawable drawable = application.getDrawableCache().getDrawable(uri, viewHolder.imageCallback, defaultDrawable,
                                    dim.width, dim.height, 1.0);
                            viewHolder.setImageDrawable(drawable);
                        } else if (section == LoyaltyDetailSection.STAMPS) {
                            Log.d(TAG, "Filling stamps now!");
                            LoyaltySchemeCollectionType collectionType = loyalty.getObject(LoyaltyScheme.class).getCollectionType();
                            Log.d(TAG, "group type stamps colltype:" + collectionType);
                            String stampUrl = loyalty.getObject(LoyaltyScheme.class).getStampImageUrl();
                            // If the stamp image is cached, a stamp view is built now. If not, it
                            // is fetched unscaled with imageFetchCallback, whose notify makes this
                            // method run again and find the image cached. stampContainer is used
                            // without a hasStampsContainer check.
                            if (application.getDrawableCache().hasDrawableInCache(stampUrl)) {
                                Log.d(TAG, "Already have stamp image!");

                                boolean expanded = true;
                                LoyaltyStampViewSimple simpleStampView = new LoyaltyStampViewSimple(inflater, this.application.getDrawableCache(), expanded, loyalty.getObject(LoyaltyScheme.class), this.application, this);
                                simpleStampView.update(loyalty.getObject(LoyaltyScheme.class));
                                // Clearing first stops repeated calls from stacking stamp views.
                                viewHolder.stampContainer.removeAllViews();
                                View stampView = simpleStampView.getView();
                                Log.d(TAG, "Stamp view: " + stampView.getWidth() + "x" + stampView.getHeight());
                                viewHolder.stampContainer.addView(stampView);
                            } else {
                                this.application.getDrawableCache().getDrawableWithoutScaling(stampUrl, imageFetchCallback);
                            }
                        }
                    }
                }
            }

            return view;
        }

        /**
         * Always inflates a fresh child view and ignores the recycled one, except that WHERE
         * passes it to the shared inflate helper.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            View childView;
            LoyaltyDetailSection section = sections.get(groupPosition);

            if (section == LoyaltyDetailSection.DESCRIPTION) {
                childView = inflater.inflate(R.layout.fragment_resource_detail_section_content, null);
                TextView tv = (TextView) childView.findViewById(R.id.fragment_resource_detail_content_tv);
                tv.setText(loyalty.getObject(LoyaltyScheme.class).getDescription());
            } else if (section == LoyaltyDetailSection.TERMS_AND_CONDITIONS) {
                childView = inflater.inflate(R.layout.fragment_resource_detail_section_content, null);
                TextView tv = (TextView) childView.findViewById(R.id.fragment_resource_detail_content_tv);
                // Non-null for sections built by populateSections, which only adds this group when
                // the terms and their details exist.
                tv.setText(loyalty.getObject(LoyaltyScheme.class).getTermsAndConditions().getDetails());
            } else if (section == LoyaltyDetailSection.WHERE) {
                // Uses the display site when set and falls back to the scheme's site.
                PodifiResourceDisplayable item = PodifiResourceDisplayable.newInstance(loyalty.getDisplaySite() != null ? loyalty.getDisplaySite() : loyalty.getSite());
                //Inflate a resource detail layout for each where item!
                childView = ViewUtils.inflatePodifiResourceDisplayableView(inflater,
                        item, groupPosition, view, parent, application);
            } else {
                // WHEN and any other section get an empty content row.
                childView = inflater.inflate(R.layout.fragment_resource_detail_section_content, null);
            }

            return childView;
        }

        /**
         * Only the text sections have a child (one each); expanding any other group shows nothing
         * below it.
         */
        public int getChildrenCount(int groupPosition) {
            int result = 0;
            LoyaltyDetailSection section = sections.get(groupPosition);

            switch (section) {
                case HEADER_IMAGE:
                    result = 0;
                    break;
                case BARCODE:
                    result = 0;
                    break;
                case MAP:
                    result = 0;
                    break;
                case STAMPS:
                    result = 0;
                    break;
                case DESCRIPTION:
                    result = 1;
                    break;
                case WHEN:
                    result = 1;
                    break;
                case WHERE:
                    result = 1;
                    break;
                case TERMS_AND_CONDITIONS:
                    result = 1;
                    break;
                default:
                    break;
            }

            return result;
        }

        public Object getGroup(int groupPosition) {
            // Groups are found by position in sections, so no group object is returned.
            return null;
        }

        public int getGroupCount() {
            return sections.size();
        }

        public long getGroupId(int groupPosition) {
            // Every group has id 0, consistent with hasStableIds returning false.
            return 0;
        }

        public int getGroupType(int groupPosition) {
            LoyaltyDetailSection section = sections.get(groupPosition);
            // The recycled view passed to getGroupView always comes from a group of the same
            // section type.
            return section.ordinal();
        }

        public int getGroupTypeCount() {
            // Eight types, matching the ordinal range 0 to 7 that getGroupType can return.
            return LoyaltyDetailSection.values().length;
        }

        /**
         * The drawable is ignored; the callback only triggers a redraw so getGroupView can read
         * the stamp image from the cache.
         */
        private final DrawableCacheAsync.AsyncImageCallback imageFetchCallback = new DrawableCacheAsync.AsyncImageCallback() {
            @Override
            public void fetchedImage(String url, Drawable d) {
                Log.d(TAG, "Got stamp drawable from cache");
                ViewUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "Got stamp drawable from cache, notifying dataset changed!");
                        notifyDataSetChanged();
                    }
                });
            }
        };

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
    /**
     * Implemented by the host found through getNavigator. This fragment calls
     * onLoyaltyDetailSaveWhileNotLoggedInClicked just before an issue attempt made while not
     * logged in.
     */
    public interface LoyaltyDetailFragmentNavigator {
        void onLoyaltyDetailSaveClicked(LoyaltyScheme loyalty);

        void onLoyaltyDetailSaveWhileNotLoggedInClicked(LoyaltyScheme loyalty);

    }
}
