/*
 * Shows one site as an expandable list of sections: a header with the site image and call and
 * navigate actions, an optional barcode, a description, opening hours, and two lists of resources
 * tied to the site. A newInstance factory stores the arguments, onCreate reads them back, and
 * onViewCreated builds the list view and its adapter. Each onResume, and each successful delete or
 * issue, rebuilds the two item lists from the application's displayable cache and then recomputes
 * the ordered section list. The nested adapter keeps its own copy of that section list and reads
 * the fragment's item lists and barcode directly when drawing rows. Row clicks go to the host
 * through SiteDetailFragmentNavigator.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.GroupViewHolder;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.Positionable;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SectionViewHolder;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ModelUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;
import com.vallera.podifi.android.sdk.model.OfferAvailability;
import com.vallera.podifi.android.sdk.model.OpeningHour;
import com.vallera.podifi.android.sdk.model.OpeningHours;
import com.vallera.podifi.android.sdk.model.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteDetailFragment extends BaseApiHandlingFragment {

	private static final String TAG = SiteDetailFragment.class.getSimpleName();

	/**
	 * Argument keys carry the fully qualified class name as a prefix, which keeps them apart from
	 * keys that other classes put in the same bundle.
	 */
	private static final String BUNDLE_SITE_KEY = SiteDetailFragment.class
			.getName()
			+ ".site";

	private static final String BUNDLE_BARCODE_KEY = SiteDetailFragment.class
			.getName() + ".barcode";

	private static final String BUNDLE_SHOWMYSTUFF_KEY = SiteDetailFragment.class
			.getName() + ".showMyStuff";

	private static final String BUNDLE_ALSOAVAILABLE_KEY = SiteDetailFragment.class
			.getName() + ".alsoAvailable";

	/**
	 * The declaration order here is not the display order, which populateSections decides. The six
	 * values also size the adapter's group view types through values().length.
	 */
	public enum SiteDetailSection {

		HEADER_IMAGE, DETAILS, MY_STUFF, ALSO_AVAILABLE, BARCODE, DESCRIPTION

	}

	/**
	 * Barcode text read from the arguments. Null leaves the BARCODE section out. The field is
	 * public because the adapter reads it when it inflates the barcode view.
	 */
	public String barcodeStr;

	/**
	 * When false, MY_STUFF stays hidden even if items matched. It defaults to true when the
	 * argument is absent.
	 */
	public boolean showMyStuff;

	public boolean showAlsoAvailable;

	private Site site;

	private PodifiSiteDetailListViewAdapter adapter;

	/**
	 * The sections as currently shown, in display order. populateSections rebuilds this list and
	 * the adapter gets a copy of it.
	 */
	private List<SiteDetailSection> sections = new CopyOnWriteArrayList<SiteDetailFragment.SiteDetailSection>();

	/**
	 * Cached resources that belong to this site, each wrapped for display with this site.
	 * populateViews rebuilds the list and the adapter reads it directly.
	 */
	private List<PodifiResourceDisplayable> myStuffItems;

	/**
	 * Search results that match this site or are national, minus any entry already present among
	 * the my-stuff items.
	 */
	private List<PodifiResourceDisplayable> alsoAvailableItems;

	private ExpandableListView listView;

	/**
	 * Stores only the site. The barcode argument is absent, so no BARCODE section appears, and
	 * onCreate defaults both show flags to true.
	 */
	public static SiteDetailFragment newInstance(Site site) {
		SiteDetailFragment fragment = new SiteDetailFragment();

		Bundle argBundle = new Bundle();

		Bundle siteBundle = ModelUtils.asBundle(site);
		argBundle.putBundle(BUNDLE_SITE_KEY, siteBundle);

		fragment.setArguments(argBundle);

		return fragment;
	}

	/**
	 * Returns null when the displayable is not a site, so callers must check the result. A null
	 * barcode keeps the BARCODE section out.
	 */
	public static SiteDetailFragment newInstance(
			PodifiResourceDisplayable displayable, String barcode,
			boolean showMyStuff, boolean showAlsoAvailable) {
		SiteDetailFragment fragment = null;

		if (displayable.isSite()) {
			fragment = new SiteDetailFragment();

			Bundle argBundle = new Bundle();

			Bundle siteBundle = ModelUtils.asBundle(displayable.getSite());
			argBundle.putBundle(BUNDLE_SITE_KEY, siteBundle);

			argBundle.putString(BUNDLE_BARCODE_KEY, barcode);
			argBundle.putBoolean(BUNDLE_SHOWMYSTUFF_KEY, showMyStuff);
			argBundle.putBoolean(BUNDLE_ALSOAVAILABLE_KEY, showAlsoAvailable);

			fragment.setArguments(argBundle);
		}

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sitedetail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ExpandableListView) view
				.findViewById(R.id.fragment_sitedetail_listview);

		// The adapter starts with no sections, so no groups appear until onResume runs
		// populateSections. It relies on site, which onCreate sets earlier in the fragment
		// lifecycle.
		adapter = new PodifiSiteDetailListViewAdapter(getApp(), inflater,
				site, this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must come from one of the newInstance factories; the nested site bundle is
		// converted back into a Site.
		Bundle argBundle = getArguments();
		site = ModelUtils.asSite(argBundle.getBundle(BUNDLE_SITE_KEY));

		showMyStuff = argBundle.getBoolean(BUNDLE_SHOWMYSTUFF_KEY, true);
		showAlsoAvailable = argBundle.getBoolean(BUNDLE_ALSOAVAILABLE_KEY,
				true);
		barcodeStr = argBundle.getString(BUNDLE_BARCODE_KEY);

		// Created empty here so that onResume can clear them before the first populateViews.
		myStuffItems = new ArrayList<PodifiResourceDisplayable>();
		alsoAvailableItems = new ArrayList<PodifiResourceDisplayable>();
	}

	/**
	 * After a delete or issue on a shown resource, the lists and sections are recomputed from the
	 * cache so the change shows up.
	 */
	@Override
	protected void onDeleteSuccess(PodifiResourceDisplayable disp) {
		stopSwipeRefreshingDisable();
		populateViews();
	}

	@Override
	protected void onIssueSuccess(PodifiResourceDisplayable disp) {
		stopSwipeRefreshingDisable();
		populateViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");

		myStuffItems.clear();
		alsoAvailableItems.clear();

		populateViews();
	}

	/**
	 * Runs in two passes over the displayable cache: first the my-stuff list, then the
	 * also-available list, which depends on the first. It then rebuilds the sections and may
	 * expand them. Every kept entry is wrapped with PodifiResourceDisplayable.newInstance(disp,
	 * site), so items are shown in the context of this site.
	 */
	public void populateViews() {
		final String siteKey = site.getSiteKey();

		// Create current my stuff
		List<PodifiResourceDisplayable> myStuffDisplayables = new ArrayList<>();
		final List<PodifiResourceDisplayable> mystuff = getApp()
				.getDisplayableCache().getMyStuff();
		// A wallet entry is kept if its own site has this site's key, if it is national, or if it
		// is a loyalty scheme with a stamp collection at this site. The first matching rule wins.
		for (PodifiResourceDisplayable disp : mystuff) {
			PodifiResourceDisplayable dispToAdd = null;

			Site s = disp.getSite();
			if (s != null && siteKey.equals(s.getSiteKey())) {
				dispToAdd = disp;
			} else if (disp.isNational()) {
				dispToAdd = disp;
			} else if (disp.isLoyaltyScheme()) {
				// A loyalty scheme bound to another site still belongs here through its stamps.
				// For example, with this site's key "A", a scheme whose site is "B" but which
				// holds a stamp collection at "A" is included. One matching collection is enough,
				// hence the break.
				LoyaltyScheme scheme = disp
						.getObject(LoyaltyScheme.class);

				// Check stamps in loyalty card for site!
				List<LoyaltySchemeBalanceStampCollection> stamps = scheme
						.getLoyaltyPoints().getStampCollection();

				if (stamps != null && stamps.size() > 0) {
					for (LoyaltySchemeBalanceStampCollection stamp : stamps) {

						Site stampSite = stamp.getSite();
						if (stampSite != null
								&& siteKey.equals(stampSite.getSiteKey())) {
							dispToAdd = disp;
							break;
						}
					}
				}
			}

			if (dispToAdd != null) {
				// setDisplaySite changes the cached displayable itself before a separate wrapper
				// bound to this site is added.
				dispToAdd.setDisplaySite(site);
				myStuffDisplayables.add(PodifiResourceDisplayable.newInstance(
						dispToAdd, site));
			}
		}

		myStuffItems.clear();

		myStuffItems.addAll(myStuffDisplayables);

		// Create current also available list
		List<PodifiResourceDisplayable> searchDisplayables = new ArrayList<>();
		List<PodifiResourceDisplayable> displist = getApp()
				.getDisplayableCache().getSearchDisplayables();
		for (PodifiResourceDisplayable disp : displist) {
			Site s = disp.getSite();

			// Search results use the same site-or-national rule as the wallet. Loyalty schemes
			// matched only through their stamps are not considered here.
			if ((s != null && siteKey.equals(s.getSiteKey()))
					|| disp.isNational()) {

				boolean existsInWallet = false;
				// This compares against the freshly built wallet list. The loop does not stop at
				// the first match, but the outcome depends only on whether any entry matched.
				for (PodifiResourceDisplayable walletDisp : myStuffDisplayables) {
					if (walletDisp.isSameInWallet(disp)) {
						existsInWallet = true;
					}
				}

				if (!existsInWallet) {
					searchDisplayables.add(PodifiResourceDisplayable
							.newInstance(disp, site));
				}
			}
		}

		alsoAvailableItems.clear();
		alsoAvailableItems.addAll(searchDisplayables);

		populateSections();

		// When the configuration asks for it, every present section is collapsed and then
		// expanded, so it ends up expanded. A negative position means the section is not shown.
		// HEADER_IMAGE and BARCODE have no children, so expanding them shows nothing more.
		if (getApp().getDisplayableCache().getConfiguration()
				.shouldAutoExpandDescriptionFields()) {
			for (SiteDetailSection section : SiteDetailSection.values()) {

				int pos = ViewUtils.posForEnumInArray(section, sections);
				if (pos > -1) {
					listView.collapseGroup(pos);
					listView.expandGroup(pos);
				}
			}
		}

	}

	/**
	 * Returns the index of the first matching section, or 0 when the section is absent. The absent
	 * case cannot be told apart from a section at index 0.
	 */
	private int posForSection(SiteDetailSection section) {
		int result = 0;

		for (int i = 0; i < sections.size(); i++) {
			SiteDetailSection secI = sections.get(i);
			if (secI == section) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * The order is fixed: HEADER_IMAGE, then BARCODE if a barcode exists, DESCRIPTION if there is
	 * description text, DETAILS always, then MY_STUFF and ALSO_AVAILABLE when non-empty and
	 * enabled. For example, with no barcode, an empty description, two my-stuff items and none
	 * also available, the result is HEADER_IMAGE, DETAILS, MY_STUFF, so group 2 is MY_STUFF.
	 */
	private void populateSections() {
		sections.clear();

		sections.add(SiteDetailSection.HEADER_IMAGE);

		boolean showBC = barcodeStr != null;
		if (showBC) {
			sections.add(SiteDetailSection.BARCODE);
		}

		// Only add description section when there is any text!
		Log.d(TAG, "Site:" + site + " key:" + site.getSiteKey());

		Log.d(TAG, "Site desc:" + site.getDescription());
		if (site.getDescription() != null && site.getDescription().length() > 0) {
			sections.add(SiteDetailSection.DESCRIPTION);
		}

		sections.add(SiteDetailSection.DETAILS);

		if (myStuffItems.size() > 0 && showMyStuff) {
			sections.add(SiteDetailSection.MY_STUFF);
		}

		if (alsoAvailableItems.size() > 0 && showAlsoAvailable) {
			sections.add(SiteDetailSection.ALSO_AVAILABLE);
		}

		// The adapter is null when this runs before onViewCreated. Otherwise it gets a copy of the
		// new list and is told to redraw.
		if (adapter != null) {
			Log.d(TAG, "Notifying dataset changed!");
			adapter.updateSections(sections);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.fragment_title_site_detail);
	}

	/**
	 * Gives the action bar and the status bar this screen's own colours, taken from resources.
	 */
	@Override
	protected void onSetupActionBar(ActionBarHelper actionBarHelper) {
		super.onSetupActionBar(actionBarHelper);

		// set site actionbar color
		actionBarHelper
				.setBackgroundDrawable(new ColorDrawable(getResources()
						.getColor(R.color.fragment_site_detail_actionbar)));

		ViewUtils.setStatusBarColor(
				getAct().getWindow(),
				getResources().getColor(R.color.fragment_site_detail_statusbar));
	}

	/**
	 * Implemented by the host. The adapter looks it up through getNavigator on every click rather
	 * than holding a reference to it.
	 */
	public static interface SiteDetailFragmentNavigator {

		public void onSiteDetailCallSiteClicked(Site site,
				AlertDialogFragment.AlertDialogResultListener callback);

		public void onSiteDetailNavigateToSiteClicked(Site site);

		public void onSiteDetailPodifiResourceDisplayableClicked(
				SiteDetailFragment.SiteDetailSection section,
				PodifiResourceDisplayable disp);

	}

	/**
	 * Maps each entry of its section list to one group. Header and barcode groups have no
	 * children; every other group has exactly one child view that holds all of that section's
	 * content.
	 */
	public static class PodifiSiteDetailListViewAdapter extends
			BaseExpandableListAdapter {

		private final Site site;

		private LayoutInflater inflater;

		private WhiteLabelApplication application;

		private SiteDetailFragment fragment;

		/**
		 * A group position indexes into this list, so it must be replaced through updateSections
		 * before notifyDataSetChanged.
		 */
		private List<SiteDetailSection> sections;

		public PodifiSiteDetailListViewAdapter(
				WhiteLabelApplication application, LayoutInflater inflater,
				Site site, SiteDetailFragment fragment) {

			this.inflater = inflater;
			this.site = site;
			this.application = application;
			this.fragment = fragment;

			this.sections = new ArrayList<SiteDetailFragment.SiteDetailSection>();
		}

		/**
		 * Copies the entries rather than keeping the caller's list, so later changes to the
		 * fragment's list do not alter what the adapter reports until the next update.
		 */
		public void updateSections(List<SiteDetailSection> sectionsIn) {
			this.sections.clear();
			this.sections.addAll(sectionsIn);
		}

		/**
		 * Children carry no data. Every id is zero and hasStableIds is false, so the list does not
		 * rely on ids.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return new Object();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * Creates a plain text view, sized to its content, in the inflater's context.
		 */
		private TextView getAvailabilityTextView(String text) {
			TextView tv = new TextView(inflater.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(params);

			tv.setText(text);
			return tv;
		}

		/**
		 * For each availability, adds one prefix label to the first container and one "start,
		 * separator, end" label to the second. The two columns therefore stay in step, row for
		 * row.
		 */
		private void addAvailabilityTextViews(LinearLayout prefixContainer,
				LinearLayout timeContainer, int prefixResource,
				List<OfferAvailability> offerAvailabilities) {
			for (OfferAvailability availability : offerAvailabilities) {
				String prefix = application.getResources().getString(
						prefixResource);
				String separator = application
						.getResources()
						.getString(
								R.string.fragment_offer_detail_group_when_separator);

				prefixContainer.addView(getAvailabilityTextView(prefix));
				timeContainer.addView(getAvailabilityTextView(availability
						.getStartTime() + separator + availability.getEndTime()));
			}
		}

		/**
		 * Builds the group row. Header and barcode groups come from ViewUtils; all other groups
		 * share one titled layout whose GroupViewHolder is set or reused here.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View view, ViewGroup parent) {

			Log.d(TAG, "Getting group view for position:" + groupPosition
					+ " groupt type:" + getGroupType(groupPosition));

			SiteDetailSection section = sections.get(groupPosition);

			// A recycled view is reused only if its tag reports the same group position. Because
			// each position has its own view type, a view normally returns to the same section.
			if (view == null
					|| view.getTag() == null
					|| ((Positionable) view.getTag()).getPosition() != groupPosition) {

				switch (section) {
				// The header wraps the site itself and passes in the call and navigate listeners
				// defined at the end of this adapter.
				case HEADER_IMAGE:
					PodifiResourceDisplayable disp = PodifiResourceDisplayable
							.newInstance(site);
					view = ViewUtils.inflatePodifiResourceDisplayableView(
							inflater, disp, groupPosition, view, parent,
							application, siteCallListener,
							siteNaviClickListener);
					break;
				// The barcode symbology comes from the cached configuration, and the text comes
				// from the fragment.
				case BARCODE:
					view = ViewUtils.inflateBarcodeView(fragment.barcodeStr,
							application.getDisplayableCache()
									.getConfiguration().getBarcodeType(),
							inflater);
					break;
				case DESCRIPTION:
				case DETAILS:
				case MY_STUFF:
				case ALSO_AVAILABLE:
				default:
					view = inflater.inflate(
							R.layout.fragment_resource_detail_section, null);
					break;
				}
			}

			// Only titled groups reach this point. The tag is either the holder set by an earlier
			// call or a new one bound to this position.
			if (section != SiteDetailSection.HEADER_IMAGE
					&& section != SiteDetailSection.BARCODE) {
				GroupViewHolder viewHolder = (GroupViewHolder) view.getTag();
				if (viewHolder == null) {
					viewHolder = new GroupViewHolder(view, groupPosition);
					view.setTag(viewHolder);
				}

				String title = "";

				switch (section) {
				case DESCRIPTION:
					title = application
							.getString(R.string.fragment_sitedetail_group_description_title);
					break;
				case DETAILS:
					title = application
							.getString(R.string.fragment_sitedetail_group_details_title);
					break;
				case MY_STUFF:
					title = application
							.getString(R.string.fragment_sitedetail_group_my_stuff_title);
					break;
				case ALSO_AVAILABLE:
					title = application
							.getString(R.string.fragment_sitedetail_group_also_available_title);
					break;
				default:
					Log.d(TAG, "Not handling section:" + section);
					break;
				}

				viewHolder.setText(title);

				// When the layout has an image view, the site image is requested at that view's
				// size. The placeholder is shown until the cache delivers the image through the
				// holder's callback.
				if (viewHolder.hasImageView()) {
					Drawable defaultDrawable = application
							.getResources()
							.getDrawable(
									R.drawable.placeholder_loyalty_card_image);
					String uri = site.getImageUrl();

					ViewUtils.Dimensions dim = ViewUtils
							.getViewDimensions(viewHolder.getImageView());
					Drawable imageDrawable = application.getDrawableCache()
							.getDrawable(uri, viewHolder.getImageCallback(),
									defaultDrawable, dim.width, dim.height,
									1.0);

					viewHolder.setImageDrawable(imageDrawable);
				}
			}

			return view;
		}

		/**
		 * Fills the single child of a section. The child view is rebuilt when it cannot be reused,
		 * and its content is rebound on every call.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View result;

			SiteDetailSection section = sections.get(groupPosition);

			Log.d(TAG, "getChildView... grouppos:" + groupPosition
					+ " childpos:" + childPosition + " section:" + section);

			boolean recreateConvertView = false;

			// A recycled child is reused only if its tag names the same section and the same group
			// position; otherwise a new layout is inflated for this section.
			if (convertView == null
					|| convertView.getTag() == null
					|| !section.name().equals(
							((Positionable) convertView.getTag()).getSection())
					|| groupPosition != ((Positionable) convertView.getTag())
							.getPosition()) {
				Log.d(TAG, "Convertview:" + convertView);

				if (convertView != null && convertView.getTag() != null) {
					Log.d(TAG,
							"Convertview section:"
									+ ((Positionable) convertView.getTag())
											.getSection());

					Log.d(TAG,
							"Convertview position:"
									+ ((Positionable) convertView.getTag())
											.getPosition());
				}

				// Layout of this row item changed
				recreateConvertView = true;
			}

			Log.d(TAG, "Recreating convertview: " + recreateConvertView
					+ " for section:" + section);
			result = convertView;

			// The description child only shows the site's description text.
			if (section == SiteDetailSection.DESCRIPTION) {
				if (recreateConvertView) {
					result = inflater.inflate(
							R.layout.fragment_resource_detail_section_content,
							null);
					result.setTag(new SectionViewHolder(result, groupPosition,
							section.name()));
				}

				TextView tv = (TextView) result
						.findViewById(R.id.fragment_resource_detail_content_tv);
				tv.setText(site.getDescription());
			} else if (section == SiteDetailSection.DETAILS) {
				if (recreateConvertView) {
					result = inflater.inflate(
							R.layout.fragment_sitedetail_details, null);
					result.setTag(new SectionViewHolder(result, groupPosition,
							section.name()));
				}

				final OpeningHours openingHours = site.getOpeningHours();
				if (openingHours != null) {
					Log.d(TAG,
							"Filling offer availability, the offer availabilities:"
									+ openingHours);

					// A reused view still holds the rows from its previous bind, so they are
					// removed before the rows are added again.
					ViewGroup rowContainer = (ViewGroup) result
							.findViewById(R.id.fragment_sitedetail_details_rows_container);
					rowContainer.removeAllViews();

					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_mon),
							openingHours.getMonday(), false, null);
					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_tue),
							openingHours.getTuesday(), false, null);
					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_wed),
							openingHours.getWednesday(), false, null);
					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_thu),
							openingHours.getThursday(), false, null);
					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_fri),
							openingHours.getFriday(), false, null);
					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_sat),
							openingHours.getSaturday(), false, null);
					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_sun),
							openingHours.getSunday(), false, null);
					// Only the bank-holiday row passes hiddenWhenClosed. The "--:--" marker in its
					// times counts as closed and hides the row.
					setOpeningHours(
							rowContainer,
							application
									.getString(R.string.fragment_sitedetail_opening_hours_day_bank),
							openingHours.getBankHolidays(), true, "--:--");
				}

				// The opening-details text is shown only when it is non-empty; otherwise the view
				// is removed from the layout with GONE.
				final String openingDetails = site.getOpeningDetails();
				TextView tv = (TextView) result
						.findViewById(R.id.fragment_sitedetail_details_description);

				if (openingDetails != null && openingDetails.length() > 0) {
					tv.setText(openingDetails);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			} else if (section == SiteDetailSection.MY_STUFF) {

				if (recreateConvertView) {
					result = inflater
							.inflate(
									R.layout.fragment_sitedetail_child_podifiresourcedisplayables,
									null);
					result.setTag(new SectionViewHolder(result, groupPosition,
							section.name()));
				}

				// clear container
				ViewGroup container = (ViewGroup) result
						.findViewById(R.id.fragment_sitedetail_child_podifiresourcedisplayables_container);
				Log.d(TAG, "Container subviews count: "
						+ container.getChildCount());
				container.removeAllViews();

				System.gc();

				// Add data
				for (final PodifiResourceDisplayable disp : fragment.myStuffItems) {
					Log.d(TAG, "Adding to mystuff item with key:" + disp.getKey());
					View v = ViewUtils.inflatePodifiResourceDisplayableView(
							inflater, disp, childPosition, null, null,
							application);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fragment.getNavigator(
									SiteDetailFragmentNavigator.class)
									.onSiteDetailPodifiResourceDisplayableClicked(
											SiteDetailSection.MY_STUFF, disp);
						}
					});
					ViewUtils.setupOptinButton(v, disp, fragment);
					container.addView(v);
				}

			} else if (section == SiteDetailSection.ALSO_AVAILABLE) {

				if (recreateConvertView) {
					result = inflater
							.inflate(
									R.layout.fragment_sitedetail_child_podifiresourcedisplayables,
									null);
					result.setTag(new SectionViewHolder(result, groupPosition,
							section.name()));
				}

				// clear container
				ViewGroup container = (ViewGroup) result
						.findViewById(R.id.fragment_sitedetail_child_podifiresourcedisplayables_container);
				Log.d(TAG, "Container subviews count: "
						+ container.getChildCount());
				container.removeAllViews();

				System.gc();

				// Add data
				for (final PodifiResourceDisplayable disp : fragment.alsoAvailableItems) {
					Log.d(TAG,
							"Adding to also available item with key:" + disp.getKey());
					View v = ViewUtils.inflatePodifiResourceDisplayableView(
							inflater, disp, childPosition, null, null,
							application);

					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fragment.getNavigator(
									SiteDetailFragmentNavigator.class)
									.onSiteDetailPodifiResourceDisplayableClicked(
											SiteDetailSection.ALSO_AVAILABLE,
											disp);
						}
					});
					ViewUtils.setupOptinButton(v, disp, fragment);
					container.addView(v);
				}
			} else if (recreateConvertView) {
				result = inflater.inflate(
						R.layout.fragment_resource_detail_section_content,
						null);
				result.setTag(new SectionViewHolder(result, groupPosition,
						section.name()));
			}
			return result;
		}

		/**
		 * Adds one row per day, holding one line per opening interval or a closed label. For
		 * example, Monday [09:00–12:00, 13:00–17:00] gives the lines "09:00 - 12:00" and "13:00 -
		 * 17:00". A null or empty list counts as closed.
		 */
		private void setOpeningHours(ViewGroup container, String day,
				List<OpeningHour> openingHour, boolean hiddenWhenClosed,
				String customEmptyString) {

			Log.d(TAG, "Opening hours for day:" + day);

			ViewGroup row = (ViewGroup) inflater.inflate(
					R.layout.fragment_sitedetail_details_row, null);

			TextView dayView = (TextView) row
					.findViewById(R.id.fragment_sitedetail_details_row_day_tv);
			dayView.setText(day);

			ViewGroup timesContainer = (ViewGroup) row
					.findViewById(R.id.fragment_sitedetail_details_row_time_container);

			String closedStr = application
					.getString(R.string.fragment_sitedetail_opening_hours_closed);

			boolean showClosed = false;
			if (openingHour != null) {
				Log.d(TAG, "Opening hour not null for day:" + day);

				StringBuilder openingHourStrB = new StringBuilder();
				if (!openingHour.isEmpty()) {

					for (OpeningHour oh : openingHour) {

						// The builder is reset for each entry, because each interval gets its own
						// text view.
						openingHourStrB.setLength(0);

						if (oh.getStartTime() != null
								&& oh.getStartTime().length() > 0
								&& oh.getEndTime() != null
								&& oh.getEndTime().length() > 0) {

							// With hiddenWhenClosed set, an entry whose start and end both equal
							// the marker marks the day closed and is skipped.
							if (hiddenWhenClosed
									&& oh.getStartTime().equals(
											customEmptyString)
									&& oh.getEndTime().equals(customEmptyString)) {
								showClosed = true;
								continue;
							}

							openingHourStrB.append(oh.getStartTime());
							openingHourStrB.append(" - ");
							openingHourStrB.append(oh.getEndTime());

							Log.d(TAG,
									"opening time:"
											+ openingHourStrB.toString());

							TextView tv = (TextView) inflater
									.inflate(
											R.layout.fragment_sitedetail_details_row_tv,
											null);
							tv.setText(openingHourStrB.toString());
							timesContainer.addView(tv);

						} else {
							Log.d(TAG, "Opening hour not null for day:" + day
									+ " to closed text");

							showClosed = true;

							break;
						}
					}
				} else {
					showClosed = true;
				}
			} else {
				showClosed = true;
			}

			// The closed label is added only for rows that are not hidden when closed.
			if (showClosed && !hiddenWhenClosed) {
				TextView tv = (TextView) inflater.inflate(
						R.layout.fragment_sitedetail_details_row_tv, null);
				tv.setText(closedStr);
				timesContainer.addView(tv);
			}

			// The row is dropped only when it is both closed and hiddenWhenClosed. For example,
			// bank holidays [10:00–14:00, marker–marker] end up closed, so the whole row is left
			// out even though a time was added.
			if (!showClosed || !hiddenWhenClosed) {
				container.addView(row);
			}
		}

		/**
		 * Header and barcode have no children; each other section has exactly one child.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			int result = 0;

			SiteDetailSection section = sections.get(groupPosition);

			switch (section) {
			case HEADER_IMAGE:
				result = 0;
				break;
			case BARCODE:
				result = 0;
				break;
			case DESCRIPTION:
				result = 1;
				break;
			case DETAILS:
				result = 1;
				break;
			case MY_STUFF:
				result = 1;
				break;
			case ALSO_AVAILABLE:
				result = 1;
				break;
			}

			return result;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			int sectionCount = sections.size();

			Log.d(TAG, "Sectioncount:" + sectionCount);

			return sectionCount;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * Each position is its own view type. At most six sections exist, so the position always
		 * stays below getGroupTypeCount.
		 */
		@Override
		public int getGroupType(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupTypeCount() {
			return SiteDetailFragment.SiteDetailSection.values().length;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Runs on the UI thread after a positive answer. It opens the dialer with the site's
		 * trimmed phone number; ACTION_DIAL fills in the number without placing the call. With no
		 * phone number, or on a negative answer, nothing happens.
		 */
		private final AlertDialogFragment.AlertDialogResultListener alertResultListener = new AlertDialogFragment.AlertDialogResultListener() {
			@Override
			public void onPositiveClick() {
				ViewUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Handle alert dialog OK click
						final String contactPhone = site.getContactPhone();
						if (contactPhone != null) {
							final String uri = "tel:" + contactPhone.trim();
							final Intent intent = new Intent(
									Intent.ACTION_DIAL);
							intent.setData(Uri.parse(uri));
							fragment.getAct().startActivity(intent);
						}
					}
				});
			}

			@Override
			public void onNegativeClick() {
			}
		};

		/**
		 * Hands the navigator the site together with alertResultListener, which dials once the
		 * answer is positive.
		 */
		private final View.OnClickListener siteCallListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.getNavigator(SiteDetailFragmentNavigator.class)
						.onSiteDetailCallSiteClicked(site, alertResultListener);
			}
		};

		/**
		 * Passes the site to the navigator so the host can handle navigation to it.
		 */
		private final View.OnClickListener siteNaviClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.getNavigator(SiteDetailFragmentNavigator.class)
						.onSiteDetailNavigateToSiteClicked(site);
			}
		};

	}
}
