/*
 * Shows the signed-in consumer's name and a list of account actions, forwarding each tap to the
 * host's MyAccountFragmentNavigator. Logout happens in two steps: tapping the row passes
 * logoutPromptResultListener to the navigator so it can ask the user, and a positive answer calls
 * logoutConsumer with the listener built in onCreate. On success that listener signs out of
 * Facebook, clears the cached content, preferences and search history, starts a hero refresh and
 * then notifies the navigator. The push switch keeps the app preference, the Urban Airship push
 * and user-notification flags and the beacon notification preference set to the same value.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.bt.BeaconScanningService;
import com.vallera.podifi.android.client.whitelabel.lib.utils.AppUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.sdk.message.LogoutConsumerMessage;
import com.vallera.podifi.android.sdk.message.UpdateConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.Sex;
import com.urbanairship.UAirship;

import java.text.DateFormat;
import java.util.Map;

public class MyAccountFragment extends BaseFragment {

    private static String TAG = MyAccountFragment.class.getSimpleName();
    private TextView logoutLinkView;
    private ImageButton mbox;

    private ImageButton fbox;
    private Button updateButton;


    private EditText nameEditTextView;
    private EditText mobileEditTextView;
    private TextView dobEditTextView;
    private String dobString;
    private EditText myAccountEmailEntryWithCancelLinearLayout;

    private TextView myAccountEmailAsterix;
    private Sex selectedGender = Sex.UNKNOWN;
    private Map<String, String> consumerAttributes;
    private FragmentMessageListener<LogoutConsumerMessage> logoutListener;
    private FragmentMessageListener<UpdateConsumerMessage> consumerUpdateListener;
    private AlertDialogFragment.AlertDialogResultListener logoutPromptResultListener;
    private DateFormat agadateFormat;
    private Consumer consumer;


    private static final String MONTH_YEAR_FORMAT = "%s/%d";
    private TextView myAccountEmailErrorTv;


    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, MyAccountFragment.class);
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Built in onCreate and passed to logoutConsumer from the confirmation prompt's positive
        // handler.
        logoutListener = new FragmentMessageListener<LogoutConsumerMessage>(this) {
            @Override
            public void handleOnMessage(LogoutConsumerMessage msg) {

                android.util.Log.d(TAG, "Logout message received: " + msg.getType());
                // Hidden for every result; the switch has no default, so result types other than
                // SUCCESS and FAILED only clear the indicator.
                hideProgress();

                switch (msg.getType()) {

                    case SUCCESS: {

                        // A Facebook logout error is logged and swallowed, so the local cleanup
                        // below still runs.
                        try {
                            LoginManager.getInstance().logOut();
                        } catch (Exception exp) {
                            Log.e(TAG, "Could not log out from facebook", exp);
                        }

                        // Local state is cleared only after the server reports a successful
                        // logout, and before the navigator is told, so the next screen sees the
                        // signed-out state.
                        getApp().getDisplayableCache().clearAfterLogout();
                        getApp().getPreferences().clearAfterLogout();
                        getAct().clearSearchHistory();
                        getApp().executeHeroRefresh();

                        getNavigator(MyAccountFragment.MyAccountFragmentNavigator.class).
                                onMyAccountLogoutComplete();
                    }
                    break;

                    case FAILED: {
                        String failedTitle = getString(R.string.generic_alert_failed);
                        String failedMsg = getString(R.string.logout_failed_msg);
                        // On failure the consumer stays signed in and no local state is touched.
                        showAlert(failedTitle, failedMsg);
                    }
                    break;
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myaccount, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        RelativeLayout updateProfileLayout = (RelativeLayout) view.findViewById(R.id.myaccount_update_profile);
        TextView name = (TextView) view.findViewById(R.id.myaccount_profile_name);
        // No consumer when a pop back to home passes through this screen after logout; the name
        // then stays empty.
        Consumer loggedInConsumer = getApp().getConsumer();


        // The display name is the first name, plus a space and the last name when the last name is
        // non-empty; for example, "Ann" and "Lee" give "Ann Lee", while "Ann" with an empty last
        // name gives "Ann".
        if (loggedInConsumer != null) {
            String nameString = loggedInConsumer.getFirstName();
            if (loggedInConsumer.getLastName() != null && loggedInConsumer.getLastName().length() != 0) {
                nameString += " ";
                nameString += loggedInConsumer.getLastName();
            }
            name.setText(nameString);
        }

        updateProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator(MyAccountFragment.MyAccountFragmentNavigator.class).onMyAccountUpdateProfileClicked();
            }
        });

        RelativeLayout logoutLayout = (RelativeLayout) view.findViewById(R.id.myaccount_profile_logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logoutPromptResultListener is assigned further down in this method; clicks
                // arrive only after onViewCreated returns, so the field is set by then.
                getNavigator(MyAccountFragment.MyAccountFragmentNavigator.class).onMyAccountPreLogout(logoutPromptResultListener);
            }
        });

        RelativeLayout tandcs = (RelativeLayout) view.findViewById(R.id.myaccount_tandcs);
        tandcs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator(MyAccountFragment.MyAccountFragmentNavigator.class).onMyAccountTermsAndConditionsClicked();
            }
        });

        RelativeLayout privacy = (RelativeLayout) view.findViewById(R.id.myaccount_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator(MyAccountFragment.MyAccountFragmentNavigator.class).onMyAccountPrivacyPolicyClicked();
            }
        });

        final Switch pushNotificationsToggle = (Switch) view.findViewById(R.id.myaccount_profile_push_notifications_toggle);
        // The stored state is applied before the listener is attached, so setting it here does not
        // fire the change handler.
        pushNotificationsToggle.setChecked(getApp().getPreferences().isPushEnabled());

        pushNotificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "push on:" + isChecked);
                // The preference, both Urban Airship flags and the beacon preference all take the
                // same value, so a single switch turns all notification sources on or off
                // together.
                getApp().getPreferences().setPushEnabled(isChecked);
                UAirship.shared().getPushManager().setPushEnabled(isChecked);
                UAirship.shared().getPushManager().setUserNotificationsEnabled(isChecked);
                getApp().getPreferences().setBeaconNotificationsEnabled(isChecked);
                if (isChecked) {
                    // trigger a beacon check right away if the scanning service is available
                    BeaconScanningService beaconScanner = getApp().getBeaconScanningService();
                    // The scanning service can be absent; an immediate check runs only when
                    // notifications are being enabled.
                    if (beaconScanner != null) {
                        beaconScanner.checkNow();
                    }
                }
                // The navigator is notified only after every setting above has been applied.
                getNavigator(MyAccountFragment.MyAccountFragmentNavigator.class).onMyAccountNotificationSettingsChanged(isChecked);
                Log.d(TAG,"Push manager push enabled:" + UAirship.shared().getPushManager().isPushEnabled());
            }
        });

        // Recreated with each view; only the positive answer shows progress and starts the logout,
        // while the negative answer leaves everything unchanged.
        logoutPromptResultListener = new AlertDialogFragment.AlertDialogResultListener() {
            @Override
            public void onPositiveClick() {
                showProgress(getString(R.string.logout_please_wait_msg));
                getSdk().logoutConsumer(logoutListener);
            }

            @Override
            public void onNegativeClick() {
                // do nothing
            }
        };

        TextView versionText = (TextView) view.findViewById(R.id.myaccount_appdetails_version);
        // As on the login screen, the version label is optional and is filled only when the layout
        // includes it.
        if (versionText != null) {
            String versionCode = AppUtils.getVersionCode(getApp());
            String versionPrefix = getString(R.string.generic_version_prefix);
            versionText.setText(versionPrefix + versionCode);
        }

    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.fragment_title_my_account);
    }

    /**
     * Implemented by the host and fetched through getNavigator; onMyAccountPreLogout must call
     * back the given listener for the logout to proceed.
     */
    public interface MyAccountFragmentNavigator {

        void onMyAccountLogoutComplete();

        void onMyAccountUpdateProfileClicked();

        void onMyAccountPreLogout(AlertDialogFragment.AlertDialogResultListener logoutPromptResultListener);

        void onMyAccountTermsAndConditionsClicked();

        void onMyAccountPrivacyPolicyClicked();

        void onMyAccountNotificationSettingsChanged(boolean isChecked);
    }
}
