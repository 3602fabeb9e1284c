/*
 * Shows a registration or profile-edit form and submits it through the SDK; which fields appear
 * comes from a comma- or space-separated list in the cached configuration. onViewCreated hides the
 * rows that are not configured and prefills the rest from the logged-in consumer. The action-bar
 * button runs doRegisterUpdateProfile, which validates the form, builds a Consumer and calls
 * registerConsumer when nobody is logged in or updateConsumer otherwise. Replies come back through
 * listeners built in onCreate, which show a toast, hand off to the RegisterFragmentNavigator, or
 * confirm the device and resubmit. A favourite site is picked from an AutoCompleteTextView that
 * the options menu shows while showSearchBox is set, fed by SDK searches fired from a custom
 * Filter.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.client.whitelabel.lib.utils.TextUtils;
import com.vallera.podifi.android.sdk.message.ConfirmConsumerDeviceMessage;
import com.vallera.podifi.android.sdk.message.RegisterConsumerMessage;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.message.UpdateConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;
import com.vallera.podifi.android.sdk.model.Sex;
import com.vallera.podifi.android.sdk.model.Site;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Form widgets are held as fields that stay null when their row is not configured, and most of the
 * submit and validation code tests those nulls to decide what to check and send.
 */
public class RegisterFragment extends BaseFragment {

    private static final String TAG = RegisterFragment.class.getSimpleName();

    private static final String MONTH_YEAR_FORMAT = "%s/%d";
    /**
     * These names appear in the configured registration and mandatory field lists; the opt-in
     * names also serve as keys in the consumer's attribute map.
     */
    private static final String REGISTRATION_FIELD_EMAIL = "email";
    private static final String REGISTRATION_FIELD_PASSWORD = "password";
    private static final String REGISTRATION_FIELD_NAME = "fullname";
    private static final String REGISTRATION_FIELD_PHONE = "mobile";
    private static final String REGISTRATION_FIELD_POSTCODE = "postcode";
    private static final String REGISTRATION_FIELD_GENDER = "gender";
    private static final String REGISTRATION_FIELD_DOB = "dateOfBirth";
    private static final String REGISTRATION_FIELD_MOB = "monthOfBirth";
    private static final String REGISTRATION_FIELD_OPTIN1 = "optin";
    private static final String REGISTRATION_FIELD_OPTIN2 = "optin2";
    private static final String REGISTRATION_FIELD_OPTIN3 = "optin3";
    private static final String REGISTRATION_FIELD_SITE = "site";
    /**
     * siteName and site are the attribute keys under which the chosen site's name and key are read
     * and saved; the site key has the same text as the site field name.
     */
    private static final String REGISTRATION_FIELD_SITE_NAME = "siteName";
    private static final String REGISTRATION_FIELD_SITE_KEY = "site";

    /**
     * Parsed from the configuration in onViewCreated; a row is shown only when its name is in this
     * list, and opt-in attributes are sent only for listed switches.
     */
    private List<String> registrationFields;

    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mPhoneField;
    private EditText mNameField;
    private EditText mPostcodeField;
    private Switch mOptin1Field;
    private Switch mOptin2Field;
    private Switch mOptin3Field;
    private DatePicker mDobField;
    private DatePicker mMobField;

    private RadioGroup mGenderGroup;
    private RadioButton mGenderNoneField;
    private RadioButton mGenderMaleField;
    private RadioButton mGenderFemaleField;

    private String mFavouriteLocationSiteName;
    private String mFavouriteLocationSiteKey;
    private TextView mSiteField;

    /**
     * Names of fields that must be filled; it drives the required hint on an empty form and the
     * checks in allMandatoryFieldsEntered, and is empty when the configuration gives none.
     */
    private List<String> mMandatoryFields;

    /**
     * When true, the next options-menu build puts the site search box into the submit item; set by
     * tapping the site row and cleared after a site is chosen.
     */
    private boolean showSearchBox;

    // LIST OF SEARCH RESULTS FOR SITE SEARCH
    ArrayAdapter<Site> searchAdapter;
    /**
     * Taken in the item-click handler so the bounds check and the read of the adapter item happen
     * together.
     */
    private final Object SEARCHED_SITES_LOCK = new Object();

    /**
     * Created on first request by the adapter's getFilter and reused afterwards.
     */
    private Filter filter;
    
    /**
     * Assigned only in onCreateOptionsMenu while showSearchBox is set; the delayed expand task and
     * the item-click handler use it.
     */
    private AutoCompleteTextView searchView;

    // METHOD LISTENERS OF THIS FRAGMENT
    private FragmentMessageListener<RegisterConsumerMessage> registerListener;
    private FragmentMessageListener<ConfirmConsumerDeviceMessage> listenerConfirmDevice;
    private FragmentMessageListener<UpdateConsumerMessage> consumerUpdateListener;

    private FragmentMessageListener<SearchResultMessage> searchFilterResultListener;

    private MenuItemCompat.OnActionExpandListener menutItemExpandListener;

    /**
     * Fetched from the application context in onCreate and fetched again from the activity before
     * each submit.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Implemented by the host and looked up through getNavigator, so this fragment hands every
     * screen change to it.
     */
    public interface RegisterFragmentNavigator {

        void onRegisterCancelClicked();

        void onRegisterComplete();

        void onRegisterUpdateComplete();

        /**
         * Asks the host to show the device-confirm prompt; the given listener sends the confirm
         * request when the user agrees.
         */
        void onRegisterConfirmConsumerDevice(
                AlertDialogFragment.AlertDialogResultListener resultListener);

        void onRegisterConfirmConsumerDeviceNotAllowed();
    }

    /**
     * Passed to the navigator when registration needs device confirmation. The positive button
     * shows progress and calls confirmConsumerDevice, whose reply reaches listenerConfirmDevice;
     * the negative button does nothing, so the form stays as it was.
     */
    private AlertDialogFragment.AlertDialogResultListener confirmAlertListener
            = new AlertDialogFragment.AlertDialogResultListener() {

        @Override
        public void onPositiveClick() {
            showProgress();
            getSdk().confirmConsumerDevice(listenerConfirmDevice);
        }

        @Override
        public void onNegativeClick() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager =
                (InputMethodManager) getApp().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Handles the register reply: progress is hidden first for every type, then each type
        // picks exactly one outcome.
        registerListener = new FragmentMessageListener<RegisterConsumerMessage>(this) {

            @Override
            public void handleOnMessage(RegisterConsumerMessage msg) {

                Log.d(TAG, "Register callback type: " + msg.getType());

                hideProgress();

                switch (msg.getType()) {

                    case SUCCESS:
                        // On success the new user name becomes the Flurry user id. The app then
                        // syncs, clears cached displayables for the new login and refreshes hero
                        // content before the navigator leaves the screen.
                        Consumer consumer = msg.getConsumer();

                        FlurryAgent.setUserId(consumer.getUserName());

                        getApp().executeSync();
                        getApp().getDisplayableCache().clearOnLogin();
                        getApp().executeHeroRefresh();

                        getNavigator(RegisterFragmentNavigator.class).onRegisterComplete();

                        break;

                    case FAILED_DEVICE_CONFIRM_NEEDED:

                        // The navigator shows a prompt; agreeing runs confirmAlertListener, and a
                        // successful confirm resubmits the whole form through
                        // onConfirmConsumerDeviceResult.
                        getNavigator(RegisterFragmentNavigator.class)
                                .onRegisterConfirmConsumerDevice(confirmAlertListener);
                        break;

                    case FAILED_DEVICE_OWNERSHIP_CHANGE_NOT_ALLOWED:

                        getNavigator(RegisterFragmentNavigator.class)
                                .onRegisterConfirmConsumerDeviceNotAllowed();
                        break;

                    case FAILED:

                        // Each plain failure type shows its own message and leaves the user on the
                        // form with the entered values intact.
                        Toast.makeText(getAct(),
                                getResources().getString(R.string.fragment_register_msg_failed),
                                Toast.LENGTH_LONG).show();
                        break;

                    case FAILED_NO_CONNECTION:

                        Toast.makeText(getAct(),
                                getResources().getString(R.string.fragment_register_msg_failed_no_connection),
                                Toast.LENGTH_LONG).show();
                        break;

                    case FAILED_USER_EXISTS:
                        Toast.makeText(getAct(),
                                getResources().getString(R.string.fragment_register_msg_failed_user_exists),
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        // Hides progress and routes the confirm outcome to onConfirmConsumerDeviceResult.
        listenerConfirmDevice = new FragmentMessageListener<ConfirmConsumerDeviceMessage>(this) {

            @Override
            public void handleOnMessage(ConfirmConsumerDeviceMessage msg) {

                hideProgress();
                onConfirmConsumerDeviceResult(msg.getType());
            }
        };


        // Handles the profile-update reply; each handled type hides progress itself, and only
        // success moves on through the navigator.
        consumerUpdateListener = new FragmentMessageListener<UpdateConsumerMessage>(this) {

            @Override
            public void handleOnMessage(UpdateConsumerMessage msg) {

                Log.d(TAG, "Updated details callback: " + msg.getType());

                switch (msg.getType()) {

                    case FAILED:

                        Toast.makeText(getApp(),
                                getApp().getResources().getString(R.string.reg_page_update_failed),
                                Toast.LENGTH_LONG).show();
                        hideProgress();
                        break;

                    case FAILED_NO_CONNECTION:

                        Toast.makeText(getApp(),
                                getApp().getResources().getString(R.string.details_updated_failed),
                                Toast.LENGTH_LONG).show();
                        hideProgress();
                        break;

                    case SUCCESS:

                        Toast.makeText(getApp(),
                                getApp().getResources().getString(R.string.details_updated_succeeded),
                                Toast.LENGTH_LONG).show();

                        hideProgress();
                        getNavigator(RegisterFragmentNavigator.class)
                                .onRegisterUpdateComplete();
                        break;
                }

            }
        };

        // Drop-down adapter for site search. Rows use the custom search layout rather than the
        // built-in layout passed here, and filtering goes through SiteFilter.
        searchAdapter = new ArrayAdapter<Site>(getAct(),
                android.R.layout.activity_list_item, android.R.id.text1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses the recycled row when one is given and inflates the custom layout only
                // for new rows.
                if (convertView == null) {
                    convertView = getAct().getLayoutInflater().inflate(
                            R.layout.fragment_sitelocator_searchdropdown, parent, false);
                }

                TextView siteName = (TextView) convertView.findViewById(R.id.search_item_venue_name);
                TextView siteAddress = (TextView) convertView
                        .findViewById(R.id.search_item_venue_address);

                Site site = getItem(position);

                convertView.setTag(site);

                String name = site.getName();

                // Only the city is shown as the address line, or an empty string when the site has
                // no address.
                String address = site.getAddress() != null ? site.getAddress().getCity() : "";

                siteName.setText(name);
                siteAddress.setText(address);

                return convertView;
            }

            @Override
            public Filter getFilter() {
                if (filter == null) {
                    filter = new SiteFilter();
                }

                return filter;
            }
        };

        // Receives results of searches started by SiteFilter. A successful non-empty list replaces
        // the adapter contents, while an empty result or a failure keeps the previous entries.
        searchFilterResultListener = new FragmentMessageListener<SearchResultMessage>(this) {

            @Override
            public void handleOnMessage(SearchResultMessage msg) {

                Log.d(TAG, "Site search msg:" + msg.getType());

                stopSwipeRefreshingDisable();

                if (msg.getType() == SearchResultMessage.Type.SUCCESS) {

                    List<? extends Site> searchList = msg.getResult().getSites();

                    if (!searchList.isEmpty()) {
                        searchAdapter.clear();
                        searchAdapter.addAll(searchList);
                        searchAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        // Runs when the search action item expands; both callbacks return true so expanding and
        // collapsing go ahead.
        menutItemExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG, "onMenuItemActionExpand");

                // Focus, soft keyboard and drop-down run 500 ms after the expand rather than
                // inside the callback; any exception there is only logged, leaving the box without
                // focus.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            searchView.requestFocus();
                            inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);

                            // The drop-down opens only when the adapter already holds sites, such
                            // as those seeded in onResume or left by an earlier search.
                            if (searchAdapter.getCount() > 0) {
                                searchView.showDropDown();
                            }
                        } catch (Exception exc) {
                            Log.e(TAG, "Exception when requesting focus and opening keyboard");
                        }
                    }
                }, 500);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                return true;
            }
        };

        // The search box starts hidden, so the menu shows only the submit item until the site row
        // is tapped.
        showSearchBox = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A logged-in consumer turns the form into profile editing: fields are prefilled from it
        // and required hints are skipped.
        Consumer user = getApp().getConsumer();
        String rfStr =  getApp().getDisplayableCache().getConfiguration().getRegistrationFields();
        Log.i(TAG, "REGISTRATION_FIELDS = "+rfStr);
        if (rfStr != null) {
            // Splits on runs of whitespace and commas, so "email, password  fullname" gives
            // [email, password, fullname]; Arrays.asList returns a fixed-size list.
            registrationFields = Arrays.asList(rfStr.split("[\\s,]+"));
        } else {
            registrationFields = Collections.emptyList();
        }
        // The mandatory list is parsed the same way; a name that is mandatory but not a
        // registration field gets no visible row.
        String mfStr = getApp().getDisplayableCache().getConfiguration().getMandatoryFields();
        Log.i(TAG, "MANDATORY_FIELDS = "+mfStr);
        if (mfStr != null) {
            mMandatoryFields = Arrays.asList(mfStr.split("[\\s,]+"));
        } else {
            mMandatoryFields = Collections.emptyList();
        }

        // Each block below follows one pattern: when the name is configured, the editor is bound
        // to its field and prefilled from the user or given a required hint; otherwise its layout
        // and separator are hidden and the field stays null.
        LinearLayout emailLayout = (LinearLayout) view.findViewById(R.id.reg_page_email_layout);
        View emailSeparator = view.findViewById(R.id.reg_page_email_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_EMAIL)) {
            mEmailField = (EditText) view.findViewById(R.id.reg_page_email_editor);
            if (user != null) {
                mEmailField.setText(user.getEmail());
            } else if (mMandatoryFields.contains(REGISTRATION_FIELD_EMAIL)) {
                mEmailField.setHint(R.string.reg_page_required);
            }
        } else {
            emailLayout.setVisibility(View.GONE);
            emailSeparator.setVisibility(View.GONE);
        }

        LinearLayout passwordLayout = (LinearLayout) view.findViewById(R.id.reg_page_password_layout);
        View passwordSeparator = view.findViewById(R.id.reg_page_password_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_PASSWORD)) {
            mPasswordField = (EditText) view.findViewById(R.id.reg_page_password_editor);
            // Sets the default typeface before masking, and the transformation hides the typed
            // characters.
            mPasswordField.setTypeface(Typeface.DEFAULT);
            mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
            if (user != null) {
                mPasswordField.setText(user.getPassword());
            } else if (mMandatoryFields.contains(REGISTRATION_FIELD_PASSWORD)) {
                mPasswordField.setHint(R.string.reg_page_required);
            }
        } else {
            passwordLayout.setVisibility(View.GONE);
            passwordSeparator.setVisibility(View.GONE);
        }

        LinearLayout nameLayout = (LinearLayout) view.findViewById(R.id.reg_page_name_layout);
        View nameSeparator = view.findViewById(R.id.reg_page_name_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_NAME)) {
            mNameField = (EditText) view.findViewById(R.id.reg_page_name_editor);
            if (user != null) {
                // Rebuilds the single name box from first and last name, adding the space and last
                // name only when the last name is non-empty; first Anna and last Smith show "Anna
                // Smith".
                String fullName = user.getFirstName();
                if (user.getLastName() != null && user.getLastName().length() != 0) {
                    fullName += " ";
                    fullName += user.getLastName();
                }
                mNameField.setText(fullName);
            } else if (mMandatoryFields.contains(REGISTRATION_FIELD_NAME)) {
                mNameField.setHint(R.string.reg_page_required);
            }
        } else {
            nameLayout.setVisibility(View.GONE);
            nameSeparator.setVisibility(View.GONE);
        }

        LinearLayout phoneLayout = (LinearLayout) view.findViewById(R.id.reg_page_phone_layout);
        View phoneSeparator = view.findViewById(R.id.reg_page_phone_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_PHONE)) {
            mPhoneField = (EditText) view.findViewById(R.id.reg_page_phone_editor);
            if (user != null) {
                mPhoneField.setText(user.getPhoneNumber());
            } else if (mMandatoryFields.contains(REGISTRATION_FIELD_PHONE)) {
                mPhoneField.setHint(R.string.reg_page_required);
            }
        } else {
            phoneLayout.setVisibility(View.GONE);
            phoneSeparator.setVisibility(View.GONE);
        }

        LinearLayout postcodeLayout = (LinearLayout) view.findViewById(R.id.reg_page_postcode_layout);
        View postcodeSeparator = view.findViewById(R.id.reg_page_postcode_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_POSTCODE)) {
            mPostcodeField = (EditText) view.findViewById(R.id.reg_page_postcode_editor);
            if (user != null) {
                mPostcodeField.setText(user.getPostcode());
            } else if (mMandatoryFields.contains(REGISTRATION_FIELD_POSTCODE)) {
                mPostcodeField.setHint(R.string.reg_page_required);
            }
        } else {
            postcodeLayout.setVisibility(View.GONE);
            postcodeSeparator.setVisibility(View.GONE);
        }

        LinearLayout genderLayout = (LinearLayout) view.findViewById(R.id.reg_page_gender_layout);
        View genderSeparator = view.findViewById(R.id.reg_page_gender_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_GENDER)) {
            mGenderGroup = (RadioGroup) view.findViewById(R.id.reg_page_gender_editor);
            mGenderNoneField = (RadioButton) view.findViewById(R.id.reg_page_gender_editor_none);
            mGenderMaleField = (RadioButton) view.findViewById(R.id.reg_page_gender_editor_male);
            mGenderFemaleField = (RadioButton) view.findViewById(R.id.reg_page_gender_editor_female);
            if (user != null) {
                // Existing users get their stored sex, with any other value shown as none. A new
                // user sees male preselected when gender is mandatory, because the mandatory check
                // rejects none, and none otherwise.
                Sex userGender = user.getSex();
                if (userGender == Sex.MALE) {
                    mGenderMaleField.setChecked(true);
                } else if (userGender == Sex.FEMALE) {
                    mGenderFemaleField.setChecked(true);
                } else {
                    mGenderNoneField.setChecked(true);
                }
            } else if (mMandatoryFields.contains(REGISTRATION_FIELD_GENDER)) {
                mGenderMaleField.setChecked(true);
            } else {
                mGenderNoneField.setChecked(true);
            }
        } else {
            genderLayout.setVisibility(View.GONE);
            genderSeparator.setVisibility(View.GONE);
        }

        LinearLayout dobLayout = (LinearLayout) view.findViewById(R.id.reg_page_dob_layout);
        View dobSeparator = view.findViewById(R.id.reg_page_dob_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_DOB)) {
            mDobField = (DatePicker) view.findViewById(R.id.reg_page_dob_editor);
            // Caps the picker at the current time so a future birth date cannot be chosen.
            mDobField.setMaxDate(System.currentTimeMillis());
            if (user != null) {
                String dobString = user.getDob();
                if(dobString != null) {
                    // processDate returns null only when parsing throws, and in that case the
                    // picker keeps its default date.
                    DateHolder dateHolder = processDate(dobString);
                    Log.d(TAG, "Updating mdob with year:" + dateHolder);
                    if (dateHolder != null) {
                        mDobField.updateDate(dateHolder.year, dateHolder.month, dateHolder.day);
                    }
                }
            }
        } else {
            dobLayout.setVisibility(View.GONE);
            dobSeparator.setVisibility(View.GONE);
        }

        LinearLayout mobLayout = (LinearLayout) view.findViewById(R.id.reg_page_mob_layout);
        View mobSeparator = view.findViewById(R.id.reg_page_mob_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_MOB)) {
            mMobField = (DatePicker) view.findViewById(R.id.reg_page_mob_editor);
            mMobField.setMaxDate(System.currentTimeMillis());
            if (user != null) {
                String dobString = user.getDob();
                if(dobString != null) {

                    DateHolder dateHolder = processDate(dobString);
                    Log.d(TAG, "Updating mdob with year:" + dateHolder);
                    if (dateHolder != null) {
                        // The month-of-birth picker reuses the stored date but pins the day to 1,
                        // matching the day sent on submit.
                        mMobField.updateDate(dateHolder.year, dateHolder.month, 1);
                    }
                }
            }

			/* date picker does not have option to just select month and year
			 this is a hack that enables months and years only by searching for month and year fields
			 if they are found, then day field is hidden */
            try {
                // Walks the picker's declared fields by reflection. From Lollipop on, the day
                // spinner is looked for inside the object held in mDelegate; on older versions a
                // field named mDayPicker or mDaySpinner on the picker itself is hidden.
                Field fields[] = mMobField.getClass().getDeclaredFields();
                for (Field f : fields) {
                    f.setAccessible(true);
                    // Every declared field's value is read here, which is why setAccessible comes
                    // first.
                    Object dateObj = f.get(mMobField);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Only the delegate's fields are searched; after that the outer loop
                        // carries on through the remaining picker fields.
                        if(f.getName().equals("mDelegate")) {

                            Field[] miniFields = dateObj.getClass().getDeclaredFields();

                            for (Field mf : miniFields) {
                                Log.d(TAG, "F:" + mf.getName());
                                if (mf.getName().equals("mDaySpinner")) {
                                    mf.setAccessible(true);
                                    final Object mfObj = mf.get(dateObj);
                                    View viewSpin = (View) mfObj;
                                    viewSpin.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }
                    }
                    else if (f.getName().equals("mDayPicker") || f.getName().equals("mDaySpinner") )
                    {
                        // Older-version path: the first matching day field is hidden and the loop
                        // stops.
                        f.setAccessible(true);
                        Object dayPicker = f.get(mMobField);
                        View viewSpin = (View) dayPicker;
                        viewSpin.setVisibility(View.GONE);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any reflection failure is logged and the day spinner stays visible; the chosen
                // day is still replaced with 1 on submit.
                Log.e(TAG, "Exception when trying to hide date field", e);
            }
        } else {
            mobLayout.setVisibility(View.GONE);
            mobSeparator.setVisibility(View.GONE);
        }

        LinearLayout siteLayout = (LinearLayout) view.findViewById(R.id.reg_page_site_layout);
        View siteSeparator = view.findViewById(R.id.reg_page_site_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_SITE)) {
            mSiteField = (TextView) view.findViewById(R.id.reg_page_site_tv);
            if (user != null) {
                // Reads the saved site key and name from the user's attributes; the name is shown
                // in the row, and both stay null when absent.
                mFavouriteLocationSiteKey = (String) user.getAttributes().get(REGISTRATION_FIELD_SITE_KEY);
                mFavouriteLocationSiteName = (String) user.getAttributes().get(REGISTRATION_FIELD_SITE_NAME);
                mSiteField.setText(mFavouriteLocationSiteName);
            } else if (mMandatoryFields.contains(REGISTRATION_FIELD_SITE)) {
                mSiteField.setHint(R.string.reg_page_required);
            }

            // Tapping the row makes the activity rebuild the options menu, this time with the
            // search box shown.
            siteLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showSearchBox = true;
                    getAct().supportInvalidateOptionsMenu();
                }
            });
        } else {
            siteLayout.setVisibility(View.GONE);
            siteSeparator.setVisibility(View.GONE);
        }

        TextView optin1Header = (TextView) view.findViewById(R.id.reg_page_optin1_header);
        RelativeLayout optin1Layout = (RelativeLayout) view.findViewById(R.id.reg_page_optin1_layout);
        View optin1Separator = view.findViewById(R.id.reg_page_optin1_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_OPTIN1)) {
            mOptin1Field = (Switch) view.findViewById(R.id.reg_page_optin1_toggle);
            if (user != null) {
                // Each opt-in switch is set from the user's attribute of the same name; a new user
                // sees the layout's default state.
                mOptin1Field.setChecked(isOptinOn(user, REGISTRATION_FIELD_OPTIN1));
            }
        } else {
            optin1Header.setVisibility(View.GONE);
            optin1Layout.setVisibility(View.GONE);
            optin1Separator.setVisibility(View.GONE);
        }

        TextView optin2Header = (TextView) view.findViewById(R.id.reg_page_optin2_header);
        RelativeLayout optin2Layout = (RelativeLayout) view.findViewById(R.id.reg_page_optin2_layout);
        View optin2Separator = view.findViewById(R.id.reg_page_optin2_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_OPTIN2)) {
            mOptin2Field = (Switch) view.findViewById(R.id.reg_page_optin2_toggle);
            if (user != null) {
                mOptin2Field.setChecked(isOptinOn(user, REGISTRATION_FIELD_OPTIN2));
            }
        } else {
            optin2Header.setVisibility(View.GONE);
            optin2Layout.setVisibility(View.GONE);
            optin2Separator.setVisibility(View.GONE);
        }

        TextView optin3Header = (TextView) view.findViewById(R.id.reg_page_optin3_header);
        RelativeLayout optin3Layout = (RelativeLayout) view.findViewById(R.id.reg_page_optin3_layout);
        View optin3Separator = view.findViewById(R.id.reg_page_optin3_separator);
        if (registrationFields.contains(REGISTRATION_FIELD_OPTIN3)) {
            mOptin3Field = (Switch) view.findViewById(R.id.reg_page_optin3_toggle);
            if (user != null) {
                mOptin3Field.setChecked(isOptinOn(user, REGISTRATION_FIELD_OPTIN3));
            }
        } else {
            optin3Header.setVisibility(View.GONE);
            optin3Layout.setVisibility(View.GONE);
            optin3Separator.setVisibility(View.GONE);
        }
    }

    /**
     * Reads an opt-in attribute as on when it equals "true" or "1"; a missing key or any other
     * text, such as "0", gives false. Submit writes these attributes back as "1" or "0".
     */
    private boolean isOptinOn(Consumer aUser, String aField) {
        boolean result = false;
        Map<String, String> attributes = aUser.getAttributes();
        Object optinObject = attributes.get(aField);
        if (optinObject != null) {
            String optinString = (String) optinObject;
            if (optinString.equals("true") || optinString.equals("1")) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        if (getApp().getConsumer() == null && getApp().getPreferences().isEnforcingLoginOnStartup()) {

            getAct().shouldDisplayHomeUp();
        }

        // Seeds the search adapter with cached sites so the drop-down has entries before any
        // search; an empty cache leaves the adapter unchanged.
        List<Site> cachedSites = getApp().getDisplayableCache().getSites();

        if (!cachedSites.isEmpty()) {
            searchAdapter.clear();
            searchAdapter.addAll(cachedSites);
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getActionBarTitle() {
        Consumer user = getApp().getConsumer();
        // Uses the same logged-in test as the submit path: the register title when there is no
        // consumer, the edit-profile title otherwise.
        return user == null ? getString(R.string.fragment_title_register) : getString(R.string.reg_page_edit_profile_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Log.d(TAG, "Inflating menu!");
        inflater.inflate(R.menu.menu_reg_page, menu);

        // The submit item's title matches whether pressing it will register or update.
        final MenuItem item = menu.findItem(R.id.menu_reg_page_action_go);
        Consumer user = getApp().getConsumer();
        if (user == null) {
            item.setTitle(R.string.fragment_title_register);
        } else {
            item.setTitle(R.string.my_account_update_button);
        }

        // While showSearchBox is set, the submit item's action view becomes the search box, which
        // is wired up, given the adapter and expanded; otherwise any action view is removed so the
        // plain item returns.
        if (showSearchBox) {
           item.setActionView(R.layout.fragment_register_searchbox);
            View view = MenuItemCompat.getActionView(item);

            Log.d(TAG, "Action view:" + view);

            searchView = (AutoCompleteTextView) view
                    .findViewById(R.id.fragment_sitelocator_searchbox);

            searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Log.d(TAG, "onItemClick() position:" + position);

                    // Picking a result hides the keyboard, clears the text and collapses the item
                    // before the picked site is read.
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    searchView.setText("");

                    // Use action view to collapse search (so that it does the opposite of expand and
                    // reset ui to state before search was initiated)
                    MenuItemCompat.collapseActionView(item);

                    Site site = null;

                    synchronized (SEARCHED_SITES_LOCK) {

                        // Skips the read if the position is past the end because the adapter
                        // contents changed after the drop-down was shown.
                        if (position < searchAdapter.getCount()) {
                            site = searchAdapter.getItem(position);
                        }
                    }

                    Log.d(TAG, "onItemClick() site:" + site);

                    // A picked site replaces the stored key and name that the mandatory check uses
                    // and that submit sends as attributes.
                    if (site != null) {
                        mFavouriteLocationSiteKey = site.getSiteKey();
                        mFavouriteLocationSiteName = site.getName();
						mSiteField.setText(mFavouriteLocationSiteName);
                    }

                    // Clearing the flag and rebuilding the menu removes the search box on the next
                    // onCreateOptionsMenu.
                    showSearchBox = false;
                    getAct().supportInvalidateOptionsMenu();
                }
            });

            searchView.setAdapter(searchAdapter);

            MenuItemCompat.setOnActionExpandListener(item, menutItemExpandListener);
            // Expanding fires menutItemExpandListener, whose delayed task focuses the box and
            // opens the keyboard.
            MenuItemCompat.expandActionView(item);

            if (searchAdapter.getCount() > 0) {
                searchView.showDropDown();
            }
        } else {
            item.setActionView(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Only the submit item is handled; for other items false is returned so normal menu
        // processing continues.
        if (item.getItemId() == R.id.menu_reg_page_action_go) {
            doRegisterUpdateProfile();
            handled = true;
        }

        return handled;
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast: mandatory fields,
     * email format, a password of at least six characters, postcode length, then minimum age. Only
     * when all pass does it show progress, build the Consumer and send it. It also runs again
     * after a successful device confirm, reading everything from the widgets afresh.
     */
    private void doRegisterUpdateProfile() {
        Log.i(TAG, "DO REGISTER UPDATE PROFILE");
        inputMethodManager = (InputMethodManager) getAct().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mEmailField.getWindowToken(), 0);

        if (!allMandatoryFieldsEntered()) {
            Toast.makeText(getAct(), R.string.reg_page_all_mandatory_fields_not_entered, Toast.LENGTH_LONG).show();
            return;
        }
        String email = mEmailField.getText().toString();
        if (!TextUtils.isEmailValid(email)) {
            Toast.makeText(getAct(), getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
            return;
        }

        String password = mPasswordField.getText().toString();
        // A five-character password such as "abcde" is refused; six or more characters pass.
        if (password.length() < 6) {
            Toast.makeText(getAct(), getString(R.string.reg_password_was_incorrect), Toast.LENGTH_LONG).show();
            return;
        }

        // Postcode stays null when its row is hidden, so the builder gets none from this step; a
        // typed "1234" is refused while an empty box is allowed.
        String postcode = null;
        if (mPostcodeField != null) {
            postcode = mPostcodeField.getText().toString();
            // Length is only checked when the postcode field exists and has contents
            if (postcode.length() > 0 && postcode.length() < 5) {
                Toast.makeText(getAct(), getString(R.string.reg_page_postcode_too_short), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Date parts stay zero when neither picker is shown; a zero year makes ageOK pass, and no
        // date of birth is sent.
        int birthDay = 0, birthMonth = 0, birthYear = 0;
        String birthDateStr = null;
        if (mDobField != null || mMobField != null) {
            if (mDobField != null) {
                birthDay = mDobField.getDayOfMonth();
                birthMonth = mDobField.getMonth();
                birthYear = mDobField.getYear();
            } else {
                // With only the month-of-birth picker, the day is fixed at 1.
                birthDay = 1;
                birthMonth = mMobField.getMonth();
                birthYear = mMobField.getYear();
            }
            // Copies the picker values into a Calendar and formats them. DatePicker months are
            // 0-based like Calendar.MONTH, so year 1990, month 4, day 17 becomes "1990-05-17".
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, birthYear);
            calendar.set(Calendar.MONTH, birthMonth);
            calendar.set(Calendar.DAY_OF_MONTH, birthDay);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            birthDateStr = format.format(calendar.getTime());
        }
        // Check age is OK
        if (!ageOK(birthYear, birthMonth, birthDay)) return;

        Log.i(TAG, "REGISTER DATA OK");
        // Show a progress spinner while the register or update request runs
        showProgress(getApp().getResources().getString(R.string.registering_please_wait));

        Consumer.Builder consumerBuilder = new Consumer.Builder();
        // The email also serves as the user name.
        consumerBuilder.setUserName(email);
        consumerBuilder.setEmail(email);
        consumerBuilder.setPassword(password);
        if (postcode != null) consumerBuilder.setPostcode(postcode);
        if (mNameField != null) {
            String nameFieldText = mNameField.getText().toString();
            String firstName;
            String lastName = "";
            // Splits the name at the first space: "Anna Maria Smith" gives first "Anna" and last
            // "Maria Smith". With no space, or a leading space at index 0, the whole text becomes
            // the first name and the last name is empty.
            int indexOfSpace = nameFieldText.indexOf(" ");
            if (nameFieldText.trim().length() > 0 && indexOfSpace > 0) {
                firstName = nameFieldText.substring(0, indexOfSpace);
                lastName = nameFieldText.substring(indexOfSpace + 1);
            } else {
                firstName = nameFieldText;
            }
            consumerBuilder.setFirstName(firstName);
            consumerBuilder.setLastName(lastName);
        }

        if (mPhoneField != null) consumerBuilder.setPhoneNumber(mPhoneField.getText().toString());
        if (mPostcodeField != null) consumerBuilder.setPostcode(mPostcodeField.getText().toString());

        if (mGenderGroup != null) {
            // A checked none maps to Sex.UNKNOWN; if no button is checked, no sex is set.
            if (mGenderNoneField.isChecked()) {
                consumerBuilder.setSex(Sex.UNKNOWN);
            } else if (mGenderMaleField.isChecked()) {
                consumerBuilder.setSex(Sex.MALE);
            } else if (mGenderFemaleField.isChecked()) {
                consumerBuilder.setSex(Sex.FEMALE);
            }
        }

        if (birthDateStr != null) {
            Log.d(TAG, "Birth date str:" + birthDateStr);
            consumerBuilder.setDob(birthDateStr);
        }

        // Builds the attribute map sent with the consumer: each configured opt-in as "1" or "0",
        // plus the site name and key when they are known. Values that are absent are not put at
        // all.
        Map<String, String> attributeValues = new HashMap<>();
        if (registrationFields.contains(REGISTRATION_FIELD_OPTIN1)) {
            String o1 = mOptin1Field.isChecked() ? "1" : "0";
            attributeValues.put(REGISTRATION_FIELD_OPTIN1,o1);
        }
        if (registrationFields.contains(REGISTRATION_FIELD_OPTIN2)) {
            String o2 = mOptin2Field.isChecked() ? "1" : "0";
            attributeValues.put(REGISTRATION_FIELD_OPTIN2,o2);
        }
        if (registrationFields.contains(REGISTRATION_FIELD_OPTIN3)) {
            String o3 = mOptin3Field.isChecked() ? "1" : "0";
            attributeValues.put(REGISTRATION_FIELD_OPTIN3,o3);
        }
        if (mFavouriteLocationSiteName != null) {
            attributeValues.put(REGISTRATION_FIELD_SITE_NAME,mFavouriteLocationSiteName);
        }
        if (mFavouriteLocationSiteKey != null) {
            attributeValues.put(REGISTRATION_FIELD_SITE_KEY,mFavouriteLocationSiteKey);
        }
        consumerBuilder.setAttributes(attributeValues);

        Consumer user = getApp().getConsumer();
        // The same built Consumer goes to registerConsumer when nobody is logged in and to
        // updateConsumer otherwise, each with its own reply listener.
        if (user == null) {
            getSdk().registerConsumer(registerListener, consumerBuilder.build());
        } else {
            getSdk().updateConsumer(consumerUpdateListener, consumerBuilder.build());
        }
    }

    /**
     * Walks the mandatory list and returns false at the first missing value. Text fields must be
     * non-empty, gender must not be none, each opt-in switch must be on, and the site needs both
     * key and name. Except for email, password and site, a rule applies only when its widget
     * exists; names with no rule, such as dateOfBirth, are ignored, and an empty list passes.
     */
    private boolean allMandatoryFieldsEntered() {
        boolean allFieldsEntered = true;
        for(String field : mMandatoryFields) {
            if (field.equals(REGISTRATION_FIELD_EMAIL)) {
                String email = mEmailField.getText().toString();
                if (email.length() == 0) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_PASSWORD)) {
                String password = mPasswordField.getText().toString();
                if (password.length() == 0) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_NAME) && mNameField != null) {
                String name = mNameField.getText().toString();
                if (name.length() == 0) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_PHONE) && mPhoneField != null) {
                String phone = mPhoneField.getText().toString();
                if (phone.length() == 0) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_POSTCODE) && mPostcodeField != null) {
                String postcode = mPostcodeField.getText().toString();
                if (postcode.length() == 0) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_GENDER) && mGenderNoneField != null) {
                if (mGenderNoneField.isChecked()) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_OPTIN1) && mOptin1Field != null) {
                if (!mOptin1Field.isChecked()) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_OPTIN2) && mOptin2Field != null) {
                if (!mOptin2Field.isChecked()) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_OPTIN3) && mOptin3Field != null) {
                if (!mOptin3Field.isChecked()) {
                    allFieldsEntered = false;
                    break;
                }
            } else if (field.equals(REGISTRATION_FIELD_SITE)) {
                if (mFavouriteLocationSiteKey == null || mFavouriteLocationSiteName == null) {
                    allFieldsEntered = false;
                    break;
                }
            }
        }
        return allFieldsEntered;
    }

    /**
     * Passes when no minimum age is configured (zero) or no date was taken (year zero). Otherwise
     * the user must be more than minimumAge years older by year alone, or exactly that many years
     * with a later current month, or the same month with a later current day. With a minimum of 18
     * and a birth year 18 back, the birth month must be earlier than now, or the same month with
     * an earlier day.
     */
    private boolean ageOK(int year, int month, int day) {
        boolean ok = true;
        int minimumAge = getApp().getDisplayableCache().getConfiguration().getMinimumAge();
        Log.d(TAG, "minimum age:" + minimumAge);
        if (minimumAge == 0) return ok;
        if (year == 0) return ok;
        Calendar currentTime = GregorianCalendar.getInstance();
        int currentDay = currentTime.get(Calendar.DAY_OF_MONTH);
        int currentMonth = currentTime.get(Calendar.MONTH);
        int currentYear = currentTime.get(Calendar.YEAR);
        if (currentYear - year > minimumAge) {
            return ok;
        }
        if (currentYear - year == minimumAge) {
            if (currentMonth > month) {
                return ok;
            }
            if (currentMonth == month) {
                // The comparison is strict, so a birthday falling on the current day and month
                // does not pass.
                if (currentDay > day) {
                    return ok;
                }
            }
        }
        // On failure the user sees a toast built from this fixed text, and the caller stops the
        // submit.
        String message = "You must be at least age " + minimumAge + " to have an account";
        Toast.makeText(getAct(), message, Toast.LENGTH_LONG).show();
        ok = false;
        return ok;
    }

    /**
     * Success resubmits the form through doRegisterUpdateProfile, so the request is sent again now
     * that the device is confirmed; failures only show a toast, and any other type is ignored.
     */
    protected void onConfirmConsumerDeviceResult(ConfirmConsumerDeviceMessage.Type msgType) {
        Log.i(TAG, "CONFIRM RESULT; msgType = "+msgType);
        switch (msgType) {
            case SUCCESS:
                doRegisterUpdateProfile();
                break;
            case FAILED:
                Toast.makeText(getApp(), getResources().getString(R.string.loginregister_confirm_result_failed), Toast.LENGTH_LONG).show();
                break;
            case FAILED_NO_CONNECTION:
                Toast.makeText(getApp(), getResources().getString(R.string.loginregister_confirm_result_failed_no_connection), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Answers false unconditionally for this screen.
     */
    protected boolean showConnectivityProblemDialog() {
        return false;
    }


    /**
     * Filter used by the search box. Filter runs performFiltering on a worker thread; here it only
     * starts an SDK search and returns null, so publishResults has nothing to apply, and results
     * reach the adapter later through searchFilterResultListener.
     */
    private class SiteFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            Log.d(TAG, "PerformFiltering!");

            // A null constraint starts no search.
            if (constraint != null) {
                executeSiteFilteringSearch(constraint.toString());
            }

            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

        }
    }

    /**
     * Builds a search limited to the site resource type with the typed text, and sends it with the
     * result listener that fills the adapter.
     */
    private void executeSiteFilteringSearch(String filterText) {

        Search.Builder sb = new Search.Builder();
        sb.addType(SearchResourceTypes.siteType());
        sb.setSearchText(filterText);
        getSdk().search(searchFilterResultListener, sb.build());
    }

    /**
     * Holds parsed date parts; month is 0-based to match DatePicker.updateDate, and every part
     * defaults to zero.
     */
    private final static class DateHolder {
        int year = 0;
        int month = 0;
        int day = 0;

        public DateHolder() {

        }

        @Override
        public String toString() {
            return "DateHolder:" + year + "/" + month + "/" + day;
        }
    }

    /**
     * Parses a date-time string made of a date, "T" and a time. For "1990-05-17T10:00:00" the
     * split on T gives two parts, the date part splits into 1990, 05 and 17, and the holder gets
     * year 1990, month 4, day 17. If the T split does not give exactly two parts, or the date part
     * does not give three pieces, the holder comes back with all zeros; a non-numeric piece makes
     * parseInt throw and null is returned. A null string also returns the all-zero holder.
     */
    public static DateHolder processDate(String dobString) {

        DateHolder dateHolder = new DateHolder();
        if(dobString != null) {
            try {

                String[] splitStr = dobString.split("T");
                List<String> dobFields = Collections.emptyList();
                if (splitStr.length == 2) {
                    dobFields = Arrays.asList(splitStr[0].split("-"));
                }
                Log.d(TAG, "Split str dob:" + dobFields);
                if (dobFields.size() == 3) {
                    dateHolder.year = Integer.parseInt(dobFields.get(0));
                    int month1Based = Integer.parseInt(dobFields.get(1));
                    // Passed month is 0 based
                    dateHolder.month = month1Based - 1;
                    dateHolder.day = Integer.parseInt(dobFields.get(2));
                    Log.d(TAG, "Got date holder" + dateHolder);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not parse date for dateholder:" + dobString, e);
                dateHolder = null;
            }

        }

        return dateHolder;
    }
}
