/*
 * Shows one offer as an expandable list of sections (header, barcode, description, where, when,
 * terms) and lets the user save, delete or share it. newInstance packs the displayable and a
 * showSite flag into the arguments. onCreate unpacks them into the displayable and offer fields,
 * and onViewCreated attaches a PodifiOfferDetailListViewAdapter that shares the fragment's
 * sections list. populateSections runs from onResume and from the issue and delete success
 * handlers; it refills that list, passes the current displayable to the adapter and notifies it,
 * after which the adapter rebuilds group and child rows. onResume also swaps in the wallet copy of
 * the same offer when one exists. Site row taps, deletes and issues while not logged in go out
 * through the OfferDetailFragmentNavigator returned by getNavigator.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.Positionable;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SectionViewHolder;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DialogUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ModelUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.OfferAdapter;
import com.vallera.podifi.android.client.whitelabel.lib.utils.OfferUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.SettingsUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.IntentUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.TextUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferAvailabilities;
import com.vallera.podifi.android.sdk.model.OfferAvailability;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Site;

import java.util.ArrayList;
import java.util.List;

public class OfferDetailFragment extends BaseApiHandlingFragment {
    /** Tag for debugging */
    private static final String TAG = OfferDetailFragment.class
            .getSimpleName();

    /** Key for offer displayable (serialised as bundle) */
    private static final String KEY_DISPLAYABLE = OfferDetailFragment.class.getName()
            + ".key.displayable";

    /** Key to show site related details */
    private static final String KEY_SHOWSITE = OfferDetailFragment.class.getName() + ".key.showSite";

    /**
     * The offer details view consists of these sections:
     * <p/>
     * header+image, description, where: site details, terms and conditions, barcode: barcode,
     * when: when the special is valid
     */
    private enum OfferDetailSection {
        /**
         * populateSections decides which of these appear and in what order; the six constants also
         * fix getGroupTypeCount at 6, one view type per section.
         */
        HEADER_IMAGE, DESCRIPTION, WHERE, TERMS_AND_CONDITIONS, BARCODE, WHEN
    }

    /** Offer detail fragment listener */
    public interface OfferDetailFragmentNavigator {
        /**
         * Fired when the WHERE row itself is tapped, with the site displayable built for that row.
         */
        void onOfferDetailPodifiResourceDisplayableClicked(Offer offer,
                PodifiResourceDisplayable displayable);

        void onOfferDetailSaveClicked(Offer offer);

        /**
         * Called from onBeforeIssueNotLoggedIn with the fragment's current offer.
         */
        void onOfferDetailSaveWhileNotLoggedInClicked(Offer offer);

        /**
         * Called from onBeforeDelete with the fragment's current offer.
         */
        void onOfferDetailDeleteClicked(Offer offer);

        /**
         * Fired by the navigate icon in the WHERE row; the site is the display site when one is
         * set, else the offer's site.
         */
        void onOfferDetailNavigateToSiteClicked(Offer offer, Site site);

        /**
         * Fired by the call icon; the navigator receives the adapter's result listener, whose
         * positive click opens the dialer for the site's phone.
         */
        void onOfferDetailCallSiteClicked(Offer offer, Site site,
                AlertDialogFragment.AlertDialogResultListener resultListener);
    }

    /**
     * Holds the title and optional icon of a titled group row and tags the row with its position
     * and section name, which getGroupView compares to decide whether a recycled row can be
     * reused.
     */
    public static class GroupViewHolder implements Positionable {
        ImageView imageView;

        TextView textView;

        int groupPosition;

        String section;

        public GroupViewHolder(View v, int groupPosition, String section) {
            // Either lookup may return null when the inflated layout lacks that view, which is why
            // the setters below check before use.
            imageView = (ImageView) v.findViewById(R.id.list_item_offer_detail_group_imageview);
            textView = (TextView) v.findViewById(R.id.list_item_offer_detail_group_title);
            this.groupPosition = groupPosition;
            this.section = section;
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

        public void setImageBitmap(Bitmap bitmap) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        public boolean hasImageView() {
            return imageView != null;
        }

        @Override
        public int getPosition() {
            return groupPosition;
        }

        @Override
        public String getSection() {
            return section;
        }

        /**
         * Root row view, returned through Positionable.getView.
         */
        View view;

        @Override
        public View getView() {
            return view;
        }

        /**
         * Callback for an asynchronous image load; the drawable is applied inside a Runnable on
         * the UI thread because Android views may only be changed there.
         */
        final DrawableCacheAsync.AsyncImageCallback imageCallback = new DrawableCacheAsync.AsyncImageCallback() {

            @Override
            public void fetchedImage(String url, final Drawable drawable) {
                Log.d(TAG, "Fetched image for uri:" + url);
                ViewUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "Updating image with fetched async image: "
                                + (drawable != null ? drawable : "null"));
                        imageView.setImageDrawable(drawable);
                        Log.d(TAG, "Calling notify dataset changed");
                    }
                });
            }
        };

    }

    /**
     * Maps each entry of the shared sections list to one group; group positions index straight
     * into that list, so any change to it must be followed by notifyDataSetChanged before the list
     * view asks for rows again.
     */
    public static class PodifiOfferDetailListViewAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        private WhiteLabelApplication application;

        /**
         * Replaced through updateDisplayable; getGroupView and getChildView read the offer from it
         * on every call.
         */
        private PodifiResourceDisplayable displayable;

        /**
         * Same list object as the fragment's sections field, so populateSections changes what this
         * adapter reports without a new adapter being built.
         */
        List<OfferDetailSection> sections;

        private OfferDetailFragment fragment;

        public PodifiOfferDetailListViewAdapter(WhiteLabelApplication application,
                LayoutInflater inflater, List<OfferDetailSection> sections,
                PodifiResourceDisplayable displayable, OfferDetailFragment fragment) {
            this.inflater = inflater;
            this.displayable = displayable;
            this.application = application;
            this.sections = sections;
            this.fragment = fragment;
        }

        /* Methods getting content for each section */
        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // Children carry no model object; getChildView reads everything it needs from the
            // section and the displayable.
            return new Object();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0l;
        }

        /**
         * Builds a wrap-content text view with the inflater's context, sized for a LinearLayout
         * parent.
         */
        private TextView getAvailabilityTextView(String text) {
            TextView tv = new TextView(inflater.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            tv.setText(text);
            return tv;
        }

        /**
         * Appends one label and one value per availability to two parallel columns, so the nth
         * label lines up with the nth value; an entry from 10:00 to 14:00 adds the prefix text and
         * "10:00" + separator + "14:00". An empty list adds nothing.
         */
        private void addAvailabilityTextViews(LinearLayout labels, LinearLayout values,
                int prefixResource, List<OfferAvailability> availabilities) {
            for (OfferAvailability availability : availabilities) {

                String prefix = application.getResources().getString(prefixResource);
                String separtor = application.getResources().getString(
                        R.string.fragment_offer_detail_group_when_separator);
                labels.addView(getAvailabilityTextView(prefix));
                values.addView(getAvailabilityTextView(availability.getStartTime() + separtor
                        + availability.getEndTime()));

            }
        }

        /**
         * Builds the header row of a section. HEADER_IMAGE and BARCODE rows come fully built from
         * ViewUtils; every other section uses the shared section layout with its title set through
         * a GroupViewHolder.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // The displayable's object is cast to Offer, so this adapter only works with offer
            // displayables.
            Offer offer = (Offer) displayable.getObject();
            OfferDetailSection section = sections.get(groupPosition);
            Log.d(TAG, "Getting group view for section:" + section + " pos:" + groupPosition);
            // if view is null, or view object is not set (should not be), or view
            // holder is of the wrong type (view changed due to expan./collapsing),
            // recreate
            boolean createNewView = view == null || view.getTag() == null
                    || !(section.name().equals(((Positionable) view.getTag()).getSection()));
            // Any existing tag must be a Positionable or the cast above fails. Example: a recycled
            // row tagged DESCRIPTION offered for the WHEN group fails the name check, so a new row
            // is inflated. Unlike getChildView, the position is not compared here.
            if (createNewView) {
                Log.d(TAG, "Recreating view for:" + section);
                switch (section) {
                    case HEADER_IMAGE:
                        view = ViewUtils
                                .inflatePodifiResourceDisplayableView(inflater, displayable,
                                        groupPosition, view, parent, application);
                        // When the displayable is an offer, sets up the "Add to wallet" button
                        ViewUtils.setupOptinButton(view, displayable, fragment);
                        break;
                    case BARCODE:
                        // Get barcode value and generate barcode
                        // Barcode is only intended to be used by the user when he's at the
                        // shop, so it's only generated when offer is in current time period
                        boolean isAvailableAtCurrentHour = OfferUtils.isAvailableAtCurrentHour(offer);
                        // Both stay null unless set below; when the notice text is shown instead
                        // of the code, inflateBarcodeView receives a null type.
                        String barcodeStr = null;
                        String barcodeType = null;
                        if (isAvailableAtCurrentHour) {
                            barcodeStr = offer.getCode();
                            // The barcode format comes from the app-wide configuration, not from
                            // the offer.
                            barcodeType = application.getDisplayableCache()
                                    .getConfiguration().getBarcodeType();
                        } else {
                            barcodeStr = application
                                    .getString(R.string.fragment_offer_detail_only_available_at_times_shown);
                        }
                        view = ViewUtils.inflateBarcodeView(barcodeStr, barcodeType, inflater);
                        break;
                    case DESCRIPTION:
                        // Nothing different - just needs a texview to render the description
                    case WHEN:
                        // Just a single textview describing the times the special is valid
                    case TERMS_AND_CONDITIONS:
                        // These are just simple textviews
                    case WHERE:
                        // Just an address
                    default:
                        // Not a special case, inflate the default section layout
                        view = inflater.inflate(R.layout.fragment_resource_detail_section, null);
                }
            }
            // Header and barcode have no titled section view
            if (section != OfferDetailSection.HEADER_IMAGE
                    && section != OfferDetailSection.BARCODE) {
                // Set section name
                GroupViewHolder viewHolder = (GroupViewHolder) view.getTag();
                // A freshly inflated section layout has no tag yet; the holder is created once and
                // then reused while the row is recycled for the same section.
                if (viewHolder == null) {
                    viewHolder = new GroupViewHolder(view, groupPosition, section.name());
                    view.setTag(viewHolder);
                }
                String title = "";
                switch (section) {
                    case HEADER_IMAGE:
                        // Nothing to do
                        break;
                    case DESCRIPTION:
                        title = application
                                .getString(R.string.fragment_offer_detail_group_full_description_title);
                        break;
                    case WHEN:
                        title = application
                                .getString(R.string.fragment_offer_detail_group_when_title);
                        break;
                    case WHERE:
                        title = application
                                .getString(R.string.fragment_offer_detail_group_where_title);
                        break;
                    case TERMS_AND_CONDITIONS:
                        title = application
                                .getString(R.string.fragment_offer_detail_termsandconditions_title);
                        break;
                    case BARCODE:
                        break;
                }
                viewHolder.setText(title);

            }
            return view;
        }

        /**
         * Builds the single content row of a section. DESCRIPTION and TERMS_AND_CONDITIONS fill
         * one text view, WHEN fills a day-by-day table, and WHERE shows the site as a tappable row
         * with call and navigate icons.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            OfferDetailSection section = sections.get(groupPosition);
            final Offer offer = (Offer) displayable.getObject();

            Log.d(TAG,
                    "getChildView... section:" + section + " groupPosition:" + groupPosition
                            + " childPosition:" + childPosition + " isLastChild:" + isLastChild
                            + " convertView is null? " + (convertView == null));
            View view;
            // if no convertview provided, if has no tag or the tag section does not correspond
            // to the section of the target view, or the position does not correspond, the
            // view needs to be recreated
            boolean createNewView = convertView == null || convertView.getTag() == null
                    || !(section.name().equals(((Positionable) convertView.getTag()).getSection()))
                    || groupPosition != ((Positionable) convertView.getTag()).getPosition();
            // Here the group position is also compared, so a recycled row is only reused for the
            // same section at the same position; e.g. a row tagged WHERE at 3 is rebuilt when
            // WHERE moves to 2 because BARCODE dropped out of the list.
            if (!createNewView) {
                Log.d(TAG, "Existing convertview with tag:" + convertView.getTag());
                view = convertView;
            } else {
                Log.d(TAG, "Recreating view for:" + section + " as view tag is:"
                        + (convertView != null ? convertView.getTag() : "(view is null)"));
                switch (section) {
                    case DESCRIPTION:
                        // The description fields only has a single text field
                        view = inflater.inflate(R.layout.fragment_resource_detail_section_content,
                                null);
                        break;
                    case WHERE:

                        // Inflate the standard displayable view
                        // (reuse for both other offers and campaigns::)
                        final PodifiResourceDisplayable item = PodifiResourceDisplayable
                                .newInstance(displayable.getDisplaySite() != null ? displayable
                                        .getDisplaySite()
                                        : displayable.getSite());
                        // The row shows the display site when set, else the offer's site; the two
                        // listeners passed here handle its call and navigate icons.
                        view = ViewUtils.inflatePodifiResourceDisplayableView(inflater, item,
                                groupPosition, convertView, parent, application,
                                siteCallListener, siteNaviClickListener);
                        // When clicking on the row, show the site details (When the user
                        // clicks on icons, it goes to call/navigate alternative -
                        // however clicking on the text also fires before.
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "OnClick!");
                                fragment.getNavigator(OfferDetailFragmentNavigator.class)
                                        .onOfferDetailPodifiResourceDisplayableClicked(offer, item);
                            }
                        });
                        break;
                    case WHEN:
                        // Inflate content layout for when
                        view = inflater.inflate(R.layout.fragment_sitedetail_details, null);
                        break;
                    // HEADER_IMAGE has no children according to getChildrenCount, so this branch
                    // only shares the plain content layout with TERMS_AND_CONDITIONS.
                    case HEADER_IMAGE:
                        // no children
                    case TERMS_AND_CONDITIONS:
                        // These are just simple textviews
                        view = inflater.inflate(R.layout.fragment_resource_detail_section_content,
                                null);
                        break;
                    case BARCODE:
                    default:
                        // Not a special case, inflate the default section layout
                        view = inflater.inflate(R.layout.fragment_resource_detail_section_content,
                                null);
                        break;
                }
            }

            // If the view has no view holder yet, attach one
            Positionable viewHolder = (Positionable) view.getTag();
            // A reused row keeps its existing tag; only newly built rows without one get a
            // SectionViewHolder carrying the section name and position checked above.
            if (viewHolder == null) {
                Positionable newViewHolder = new SectionViewHolder(view, groupPosition,
                        section.name());
                view.setTag(newViewHolder);
            }
            // Inspect section tag, and fill in content depending on the type (e.g. populate
            // the day->status table for the "When"-section
            if (section == OfferDetailSection.WHEN) {
                // Add a row for each day in the answer
                OfferAvailabilities oa = offer.getAvailability();

                // The WHEN layout must contain this container. Rows are cleared first because a
                // reused view still holds the seven rows from its earlier binding, which would
                // otherwise appear twice.
                ViewGroup rowContainer = (ViewGroup) view
                        .findViewById(R.id.fragment_sitedetail_details_rows_container);

                // Remove all previous rows
                rowContainer.removeAllViews();

                // With no availability data the table stays empty and the heading text keeps its
                // layout default.
                if (oa != null) {
                    // One row per weekday, Monday first; setAvailabilityHours appends, so this
                    // call order is the order on screen.
                    setAvailabilityHours(rowContainer,
                            application.getString(R.string.fragment_sitedetail_opening_hours_day_mon),
                            oa.getMonday());
                    setAvailabilityHours(rowContainer,
                            application.getString(R.string.fragment_sitedetail_opening_hours_day_tue),
                            oa.getTuesday());
                    setAvailabilityHours(rowContainer,
                            application.getString(R.string.fragment_sitedetail_opening_hours_day_wed),
                            oa.getWednesday());
                    setAvailabilityHours(rowContainer,
                            application.getString(R.string.fragment_sitedetail_opening_hours_day_thu),
                            oa.getThursday());
                    setAvailabilityHours(rowContainer,
                            application.getString(R.string.fragment_sitedetail_opening_hours_day_fri),
                            oa.getFriday());
                    setAvailabilityHours(rowContainer,
                            application.getString(R.string.fragment_sitedetail_opening_hours_day_sat),
                            oa.getSaturday());
                    setAvailabilityHours(rowContainer,
                            application.getString(R.string.fragment_sitedetail_opening_hours_day_sun),
                            oa.getSunday());
                    TextView timeDescView = (TextView) view
                            .findViewById(R.id.fragment_sitedetail_details_ot_textview);
                    timeDescView
                            .setText(application
                                    .getString(R.string.fragment_offer_detail_group_when_available));
                }
            } else if (section != OfferDetailSection.WHERE) {
                // WHERE is skipped because its content already came fully built from ViewUtils.
                TextView tv = (TextView) view
                        .findViewById(R.id.fragment_resource_detail_content_tv);

                if (section == OfferDetailSection.DESCRIPTION) {
                    tv.setText(offer.getDescription());
                } else if (section == OfferDetailSection.TERMS_AND_CONDITIONS) {
                    tv.setText(offer.getTermsAndConditions().getDetails());
                }
            }
            return view;
        }

        /**
         * Adds one row for a day, with one text per availability shown as "start - end". A null
         * or empty list shows a single not-available text. An entry missing its start or end also shows
         * not-available and stops the loop, so later entries for that day are skipped. Example:
         * [09:00-12:00, (empty), 14:00-18:00] gives "09:00 - 12:00" and then the not-available
         * text.
         */
        private void setAvailabilityHours(ViewGroup container, String day,
                List<OfferAvailability> availabilities) {
            ViewGroup row = (ViewGroup) inflater
                    .inflate(R.layout.fragment_sitedetail_details_row, null);
            TextView dayView = (TextView) row
                    .findViewById(R.id.fragment_sitedetail_details_row_day_tv);
            dayView.setText(day);
            // Show all availabilities
            ViewGroup timesContainer = (ViewGroup) row
                    .findViewById(R.id.fragment_sitedetail_details_row_time_container);
            // The not-available text is resolved once per row and reused for every entry that
            // needs it.
            String closedStr = application
                    .getString(R.string.fragment_offer_detail_group_when_not_available);
            if (availabilities != null && !availabilities.isEmpty()) {
                StringBuilder openingHourStrB = new StringBuilder();
                for (OfferAvailability hours : availabilities) {
                    // The builder is reused across entries, so it is emptied before each one.
                    openingHourStrB.setLength(0);
                    if (hours.getStartTime() != null && hours.getStartTime().length() > 0
                            && hours.getEndTime() != null && hours.getEndTime().length() > 0) {
                        // Set the opening hour text
                        openingHourStrB.append(hours.getStartTime());
                        openingHourStrB.append(" - ");
                        openingHourStrB.append(hours.getEndTime());
                        Log.d(TAG, "opening time:" + openingHourStrB.toString());
                        TextView tv = (TextView) inflater.inflate(
                                R.layout.fragment_sitedetail_details_row_tv, null);
                        tv.setText(openingHourStrB.toString());
                        timesContainer.addView(tv);
                    } else {
                        // Mark the invalid/missing as not available
                        TextView tv = (TextView) inflater.inflate(
                                R.layout.fragment_sitedetail_details_row_tv, null);
                        tv.setText(closedStr);
                        timesContainer.addView(tv);
                        break;
                    }
                }
            } else {
                // No availabilities at all - mark as not available
                TextView tv = (TextView) inflater.inflate(
                        R.layout.fragment_sitedetail_details_row_tv, null);
                tv.setText(closedStr);
                timesContainer.addView(tv);
            }

            // The row is attached only after all of its time entries have been added.
            container.addView(row);
        }

        /** {@inheritDoc} */
        @Override
        public int getChildrenCount(int groupPosition) {
            // HEADER_IMAGE and BARCODE have no children, so expanding them shows nothing more;
            // each other section has exactly one child, built by getChildView.
            OfferDetailSection section = sections.get(groupPosition);
            int res = 0;
            switch (section) {
                case HEADER_IMAGE:
                    res = 0;
                    break;
                case BARCODE:
                    res = 0;
                    break;
                case DESCRIPTION:
                    res = 1;
                    break;
                case WHEN:
                    res = 1;
                    break;
                case WHERE:
                    res = 1;
                    break;
                case TERMS_AND_CONDITIONS:
                    res = 1;
                    break;
                default:
                    break;
            }
            return res;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            int groupCount = sections.size();
            Log.d(TAG, "Groupcount:" + groupCount);
            return groupCount;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0l;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Each position is its own view type. Since populateSections adds each section at most
            // once, there are at most six groups, and positions 0 to 5 stay below
            // getGroupTypeCount.
            return groupPosition;
        }

        @Override
        public int getGroupTypeCount() {
            return OfferDetailSection.values().length;
        }

        @Override
        public boolean hasStableIds() {
            // All ids are 0, so they are reported as unstable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Taps on the WHERE row are handled by its own click listener, not through list
            // selection.
            return false;
        }

        /**
         * Reads the fragment's offer and displayable fields directly rather than the adapter's
         * copy, and passes alertResultListener so the navigator can report the user's answer.
         */
        private final View.OnClickListener siteCallListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.getNavigator(OfferDetailFragmentNavigator.class)
                        .onOfferDetailCallSiteClicked(
                                fragment.offer,
                                fragment.displayable.getDisplaySite() != null ? fragment.displayable
                                        .getDisplaySite() : fragment.displayable.getSite(),
                                alertResultListener);

            }

        };

        /**
         * Uses the adapter's displayable for both the offer and the site.
         */
        private final View.OnClickListener siteNaviClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.getNavigator(OfferDetailFragmentNavigator.class)
                        .onOfferDetailNavigateToSiteClicked(
                                (Offer) displayable.getObject(),
                                displayable.getDisplaySite() != null ? displayable.getDisplaySite()
                                        : displayable.getSite());

            }
        };

        /**
         * On a positive answer, dials the site's phone. The display site wins over the offer's
         * site, and the number is trimmed and prefixed with tel:, so " 012 345 " becomes "tel:012
         * 345". ACTION_DIAL opens the dialer with the number without placing the call; a null
         * phone does nothing.
         */
        private final AlertDialogFragment.AlertDialogResultListener alertResultListener = new AlertDialogFragment.AlertDialogResultListener() {

            @Override
            public void onPositiveClick() {
                ViewUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Site site = displayable.getSite();
                        if (displayable.getDisplaySite() != null) {
                            site = displayable.getDisplaySite();
                        }
                        String contactPhone = site.getContactPhone();
                        if (contactPhone != null) {

                            String uri = "tel:" + contactPhone.trim();
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(uri));
                            fragment.getAct().startActivity(intent);
                        }

                    }
                });
            }

            // A negative answer needs no action.
            @Override
            public void onNegativeClick() {

            }
        };

        /**
         * Called by populateSections before notifyDataSetChanged so rebuilt rows read the new
         * offer.
         */
        public void updateDisplayable(PodifiResourceDisplayable displayable) {
            this.displayable = displayable;

        }

    }

    /**
     * Monitor held while offer and displayable are replaced together in the issue and delete
     * success paths.
     */
    private final Object LOCK_OFFER = new Object();

    /** List view for offer content */
    private ExpandableListView listView;

    /**
     * Sections currently shown, in display order; the adapter holds this same list, and it stays
     * empty until populateSections first runs.
     */
    private List<OfferDetailSection> sections = new ArrayList<OfferDetailSection>();

    /**
     * Limits the poor-connection check in onResume to the first resume after onCreate.
     */
    private boolean avoidPoorConnectionDialogShownInSession;

    /**
     * When false, the WHERE section is left out even if the offer has a site.
     */
    private boolean showSite;

    /** Creates a new instance of the fragment, given an offer displayable */
    public static OfferDetailFragment newInstance(PodifiResourceDisplayable displayable) {
        // Shows the site section by default.
        return newInstance(displayable, true);
    }

    public static OfferDetailFragment newInstance(PodifiResourceDisplayable displayable,
            boolean showSite) {
        OfferDetailFragment odf = new OfferDetailFragment();

        // Serialize resource bundle
        Bundle dispBundle = ModelUtils.asBundle(displayable);
        // The displayable is stored as a nested bundle in the arguments, which Android keeps when
        // it recreates the fragment; onCreate reads it back.
        Bundle argBundle = new Bundle();
        argBundle.putBundle(KEY_DISPLAYABLE, dispBundle);
        argBundle.putBoolean(KEY_SHOWSITE, showSite);
        odf.setArguments(argBundle);
        return odf;
    }

    /** Adapter for the exp. list view */
    private PodifiOfferDetailListViewAdapter adapter;

    /**
     * The offer wrapped as a displayable; it is replaced together with offer whenever a newer copy
     * of the offer arrives.
     */
    private PodifiResourceDisplayable displayable;

    /**
     * Cast from displayable in onCreate and read by most methods below for sections, menu state
     * and navigator payloads.
     */
    private Offer offer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resView = inflater.inflate(R.layout.fragment_offer_detail, container, false);
        return resView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated()");
        listView = (ExpandableListView) view
                .findViewById(R.id.fragment_offer_detail_listview);
        createSetAdapter();
    }

    /**
     * Builds a fresh adapter from the current sections list and displayable and attaches it; it
     * needs listView, so it can only run after onViewCreated.
     */
    public void createSetAdapter() {
        adapter = new PodifiOfferDetailListViewAdapter(getApp(), inflater, sections, displayable,
                this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Inflating menu!");
        inflater.inflate(R.menu.menu_offer_detail, menu);
        inflater.inflate(R.menu.menu_offer_detail_share, menu);
        MenuItem item = menu.findItem(R.id.menu_offer_detail_action_save);
        // The save item is hidden whenever directOptinButton is true. Otherwise a saved and
        // available offer gets the saved icon and is hidden if it is a reward offer; all other
        // offers get the unsaved icon. Example: flag false and a saved reward offer give a hidden
        // item.
        boolean isSaved = OfferUtils.isSavedAndAvailable(offer);
        if (!getResources().getBoolean(R.bool.directOptinButton)) {
            if (isSaved) {
                item.setIcon(R.drawable.podifi_actionbar_saved);
                if (offer.isRewardOffer()) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            } else {
                item.setIcon(R.drawable.podifi_actionbar_unsaved);
                item.setVisible(true);
            }
        } else {
            item.setVisible(false);
        }

        MenuItem redemptionItem = menu.findItem(R.id.menu_offer_detail_action_redeem);
        // Only displays redeem button if pods are enabled
        if (!getApp().getDisplayableCache().getConfiguration().getPodsEnabled()) {
            redemptionItem.setVisible(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation, so a recreated fragment may show the poor-connection dialog
        // again.
        avoidPoorConnectionDialogShownInSession = false;
        // Deserialize offer displayable from fragment's arguments
        Bundle argBundle = getArguments();
        displayable = ModelUtils.asPodifiResourceDisplayable(argBundle.getBundle(KEY_DISPLAYABLE));
        // Defaults to true when the key is missing.
        showSite = argBundle.getBoolean(KEY_SHOWSITE, true);
        // Display-specific data
        if (displayable != null) {
            offer = (Offer) displayable.getObject();
        }
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onDeleteSuccess(PodifiResourceDisplayable disp) {
        stopSwipeRefreshingDisable();
        synchronized (LOCK_OFFER) {

            // Wrap offer in adapter that overrides the transaction id getter
            offer = new OfferAdapter((Offer) disp.getObject()) {
                @Override
                public String getTransactionId() {
                    return null;
                }

            };
            displayable = PodifiResourceDisplayable.newInstance(offer);
        }
        // The first call refills sections and notifies the previous adapter. The new adapter built
        // next shares the same list, and the second call pushes the new displayable to it before
        // the groups are expanded.
        populateSections();
        createSetAdapter();
        populateSections();
        expandSections();
    }

    @Override
    protected void onIssueSuccess(PodifiResourceDisplayable disp) {
        synchronized (LOCK_OFFER) {
            // Unlike the delete path, the existing adapter is kept and receives the new
            // displayable through populateSections.
            offer = (Offer) disp.getObject();
            displayable = PodifiResourceDisplayable.newInstance(offer);
        }
        populateSections();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Swipe disable
        this.setSwipeRefreshEnabled(false);
        // When returning from map activity, check if offer has been deleted (e.g. from quick
        // details activity navigating to map)
        String offerKey = offer.getOfferKey();
        Log.d(TAG, "Offer key:" + offerKey);
        Log.d(TAG, "Offer trans id:" + offer.getTransactionId());
        try {
            List<PodifiResourceDisplayable> myStuffCache = getApp().getDisplayableCache()
                    .getMyStuff();
            // The wallet cache is scanned for an offer with the same key; entries that are not
            // offers are skipped, and the loop stops at the first match.
            for (PodifiResourceDisplayable disp : myStuffCache) {
                if (!disp.isOffer()) {
                    continue;
                }

                Offer savedOffer = (Offer) disp.getObject();
                if (savedOffer.getOfferKey().equals(offerKey)) {
                    Log.d(TAG, "Found in wallet! status:" + savedOffer.getStatus());
                    // A DELETED copy is not adopted, so the screen keeps the state it last showed.
                    // Any other status replaces offer and displayable and refreshes the menu so
                    // the save icon matches.
                    if (savedOffer.getStatus() != OfferStatus.DELETED) {
                        // Update local displayable to represent the remote, if not deleting
                        offer = savedOffer;
                        displayable = PodifiResourceDisplayable.newInstance(offer);
                        getAct().supportInvalidateOptionsMenu();
                    }
                    // If status is not available (e.g. deleted), refresh data
                    if (savedOffer.getStatus() != OfferStatus.AVAILABLE) {
                        // Any status other than AVAILABLE, DELETED included, starts a sync to
                        // refresh the data.
                        getApp().executeSync();
                    }

                    break;
                }
            }
            // populateSection to adjust view (optin visibility, especially if deleted in map)
            populateSections();

        } catch (Exception exp) {
            // An exception here also skips populateSections, which sits inside the try.
            Log.e(TAG, "failed to search in wallet", exp);
        }

        // Used to show poor connection alert
        boolean podsEnabled = getApp().getDisplayableCache().getConfiguration().getPodsEnabled();
        // Runs at most once per fragment instance and only when pods are enabled; the dialog then
        // also needs the avoid-poor-connections setting on and its alert not yet recorded as
        // shown.
        if (!(avoidPoorConnectionDialogShownInSession) && podsEnabled) {
            avoidPoorConnectionDialogShownInSession = true;
            if (SettingsUtils.isAvoidingPoorConnections(getAct())) {
                // Show initial message
                if (!getApp().getPreferences().isPoorConnectionAvoidanceAlertShown()) {
                    DialogUtils.showAvoidPoorNetworkConnectionsDialog(getAct(), getAct()
                            .getLayoutInflater(), getApp().getPreferences());
                }
            }
        }
        // Same expansion as expandSections, run on every resume after the sections have been
        // rebuilt.
        if (getApp().getDisplayableCache().getConfiguration().shouldAutoExpandDescriptionFields()) {
            // Expand all groups
            for (OfferDetailSection section : OfferDetailSection.values()) {
                int pos = ViewUtils.posForEnumInArray(section, sections);
                if (pos > -1) {
                    listView.expandGroup(pos);
                }
            }
        }

        Log.d(TAG, "Offer is reward:" + offer.isRewardOffer());

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

    }

    /**
     * Expands every listed section when the configuration asks for it. Only non-negative positions
     * from posForEnumInArray are expanded, which skips sections missing from the list. It must run
     * after the adapter has the current sections.
     */
    public void expandSections() {
        // Expand all groups, if the configuration specifies that they should be expanded
        boolean autoExpand = getApp().getDisplayableCache().getConfiguration()
                .shouldAutoExpandDescriptionFields();
        if (autoExpand) {
            // Expand all groups
            for (OfferDetailSection section : OfferDetailSection.values()) {
                int pos = ViewUtils.posForEnumInArray(section, sections);
                if (pos > -1) {
                    listView.expandGroup(pos);
                }
            }
        }
    }

    /**
     * Rebuilds the section list in display order, then gives the adapter the current displayable
     * and notifies it. Example: pods disabled, a saved and available offer with a code, a site
     * with showSite true and blackout periods give HEADER_IMAGE, BARCODE, DESCRIPTION, WHERE,
     * WHEN, TERMS_AND_CONDITIONS. With pods enabled and no site the list is HEADER_IMAGE,
     * DESCRIPTION, TERMS_AND_CONDITIONS, plus WHEN if blackouts exist.
     */
    private void populateSections() {

        // Barcode is only shown when the offer is saved and available, pods are disabled and
        // the offer has a code
        sections.clear();
        boolean podsEnabled = getApp().getDisplayableCache().getConfiguration().getPodsEnabled();
        boolean offerSavedAndAvailable = OfferUtils.isSavedAndAvailable(offer);
        boolean shouldShowBarcode = offerSavedAndAvailable && !podsEnabled
                && !TextUtils.isEmptyOrNull(offer.getCode());

        Log.d(TAG, "podsEnabled:" + podsEnabled);
        Log.d(TAG, "offerSavedAndAvailable:" + offerSavedAndAvailable);
        Log.d(TAG, "shouldShowBarcode:" + shouldShowBarcode);

        // HEADER_IMAGE, DESCRIPTION and TERMS_AND_CONDITIONS are always added, so the list never
        // has fewer than three entries.
        sections.add(OfferDetailSection.HEADER_IMAGE);

        if (shouldShowBarcode) {
            sections.add(OfferDetailSection.BARCODE);
        }

        sections.add(OfferDetailSection.DESCRIPTION);

        // Where
        if (offer.getSite() != null && showSite) {
            sections.add(OfferDetailSection.WHERE);
        }

        // The WHEN table only appears when the availability has blackout periods.
        boolean shouldShowWhen = OfferUtils.hasAvailabilityBlackoutPeriods(offer.getAvailability());
        Log.d(TAG, "Should show when: " + shouldShowWhen);
        if (shouldShowWhen) {
            sections.add(OfferDetailSection.WHEN);
        }
        sections.add(OfferDetailSection.TERMS_AND_CONDITIONS);
        // Skipped when no adapter exists yet; createSetAdapter reads the same list when it runs.
        if (adapter != null) {
            Log.d(TAG, "Notifying adapter to repopulate");
            adapter.updateDisplayable(displayable);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onSetupActionBar(ActionBarHelper actionBarHelper) {
        // Applies the offer detail colors to the action bar background and the status bar.
        super.onSetupActionBar(actionBarHelper);
        // Actionbar background color
        actionBarHelper.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.fragment_offer_detail_actionbar)));
        // Statusbar color
        ViewUtils.setStatusBarColor(getAct().getWindow(),
                getResources().getColor(R.color.fragment_offer_detail_statusbar));

    }

    @Override
    protected void onBeforeDelete(PodifiResourceDisplayable disp) {
        super.onBeforeDelete(disp);
        // Fire offer delete event - caller will do cleanup
        getNavigator(OfferDetailFragmentNavigator.class).onOfferDetailDeleteClicked(offer);
    }

    @Override
    protected void onBeforeIssueNotLoggedIn(PodifiResourceDisplayable disp) {
        super.onBeforeIssueNotLoggedIn(disp);
        // Fire save while not logged in event
        getNavigator(OfferDetailFragmentNavigator.class).onOfferDetailSaveWhileNotLoggedInClicked(
                offer);
    }

    /**
     * Replaces offer and displayable under the lock, shows the success message, adds the offer to
     * the wallet cache, refreshes the menu icon and rebuilds the sections.
     */
    private void issueSuccess(Offer offerNew) {
        synchronized (LOCK_OFFER) {

            offer = offerNew;
            displayable = PodifiResourceDisplayable.newInstance(offer);
        }
        showResult(R.string.result_offer_detail_action_issue_success);
        // The wallet cache gets its own displayable wrapping the same offer.
        getApp().getDisplayableCache().putMystuffItem(
                PodifiResourceDisplayable.newInstance(offer));
        getAct().supportInvalidateOptionsMenu();
        this.populateSections();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; only ids not matched below go to the superclass.
        boolean handled = true;
        Log.d(TAG, "Menu item clicked:" + item.getItemId());
        int itemId = item.getItemId();
        // The redeem item only logs here.
        if (itemId == R.id.menu_offer_detail_action_redeem) {
            // Redeem offer
            Log.d(TAG, "Redeem!!!");
        } else if (itemId == R.id.menu_offer_detail_action_save) {
            // Save the offer if it's not currently saved, or is deleted (in which case,
            // issue will make it available again)
            if (OfferUtils.isSavedAndAvailable(offer)) {
                // The save item toggles: a saved and available offer is deleted, and anything else
                // is issued.
                executeDelete(PodifiResourceDisplayable
                        .newInstance(offer));
            } else {
                executeIssue(PodifiResourceDisplayable
                        .newInstance(offer));
            }
        } else if (itemId == R.id.menu_offer_detail_action_share) {
            // null when fewer than two apps can share the text
            Intent share = IntentUtils.getShareIntent(getActivity(), TextUtils.createMessageStringFromOffer(getActivity(), offer.getSite()));
            if (share != null) {
                startActivity(share);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.fragment_title_offer_detail);
    }
}
