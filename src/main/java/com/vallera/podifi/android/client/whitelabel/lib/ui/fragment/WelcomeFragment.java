/*
 * Drives the welcome screen: the plain buttons hand off to a WelcomeFragmentNavigator obtained
 * through getNavigator, and an optional Facebook button signs the user in. A successful Facebook
 * login stores the access token and sends it to the SDK's loginConsumer, whose listener maps each
 * result type to a navigator call, a toast or the inline error text. When device confirmation is
 * needed, the navigator shows a dialog backed by confirmAlertListener; its positive answer calls
 * confirmConsumerDevice, and a successful confirmation repeats the login with the same token.
 * onCreate must run before the view is built, since it creates the callback manager, permission
 * list and listeners that later steps use.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.AppUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.sdk.message.ConfirmConsumerDeviceMessage;
import com.vallera.podifi.android.sdk.message.LoginConsumerMessage;
import com.vallera.podifi.android.sdk.model.AccessToken;
import com.vallera.podifi.android.sdk.model.AccessTokenType;

import java.util.ArrayList;
import java.util.List;

public class WelcomeFragment extends BaseFragment {

    /**
     * Implemented by the host and looked up through getNavigator at each use; the fragment itself
     * only calls these methods.
     */
    public interface WelcomeFragmentNavigator {
        public void onWelcomeLoginClicked();

        public void onWelcomeRegisterClicked();

        public void onWelcomeTermsAndConditionsClicked();

        public void onWelcomePrivacyPolicyClicked();

        public void onWelcomeFacebookLoginComplete();

        /**
         * Receives the listener whose answers continue or abandon device confirmation.
         */
        public void onWelcomeConfirmConsumerDevice(AlertDialogFragment.AlertDialogResultListener confirmAlertListener);

        public void onWelcomeConfirmConsumerDeviceNotAllowed();
    }

    private static String TAG = WelcomeFragment.class.getSimpleName();

    public static final String KEY_SHOW_NAVIGATION_DRAWER = WelcomeFragment.class.getName() + ".showDrawer";
    public static final String KEY_NEXT_ACTIVITY_EXTRA = WelcomeFragment.class.getName() + ".nextActivity";

    private FragmentMessageListener<LoginConsumerMessage> listener;
    private FragmentMessageListener<ConfirmConsumerDeviceMessage> listenerConfirmDevice;

    private TextView errorTextView;

    private CallbackManager uiHelper;

    /**
     * Token from the last successful Facebook login, kept so a confirmed device can retry the
     * login without a new Facebook round trip.
     */
    private String token;

    private LoginButton facebookLoginButton;
    /**
     * Static, so one list is shared by every instance; onCreate adds to it and onViewCreated hands
     * it to the login button as read permissions.
     */
    public static List<String> facebookPermissionsExtra = new ArrayList<String>();
    private CallbackManager callbackManager;

    /**
     * The initializer reads listenerConfirmDevice only when a button is clicked, so onCreate must
     * have created it by then. Positive shows progress again, since the login listener hid it just
     * before asking; negative only hides progress and leaves login unfinished.
     */
    private AlertDialogFragment.AlertDialogResultListener confirmAlertListener = new AlertDialogFragment.AlertDialogResultListener() {

            @Override
            public void onPositiveClick() {
                showProgress();
                getSdk().confirmConsumerDevice(listenerConfirmDevice);
            }

            @Override
            public void onNegativeClick() {
                hideProgress();
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the callback manager is created and before onCreateView
        // inflates the layout holding the LoginButton.
        FacebookSdk.sdkInitialize(getApp().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        facebookPermissionsExtra.add("email");
        // The birthday permission is requested only when this resource flag is true.
        boolean requestUserBirthday = getResources().getBoolean(R.bool.facebook_login_requests_user_birthday);
        if (requestUserBirthday) {
            facebookPermissionsExtra.add("user_birthday");
        }
        // The key hash and package name are only logged here.
        String keyHash = AppUtils.getKeyHashForFacebook(getApp());
        String packageName = getApp().getPackageName();
        Log.i(TAG, "Key hash: " + keyHash + " for package name:" + packageName);

        listener = new FragmentMessageListener<LoginConsumerMessage>(this) {
            @Override
            public void handleOnMessage(LoginConsumerMessage msg) {
                Log.d(TAG, "Got login callback message type:" + msg.getType());
                // Progress is hidden for every result type before the switch, so each branch
                // starts without a loader.
                hideProgress();

                switch (msg.getType()) {
                case SUCCESS:

                    // On success the app runs executeSync before the navigator is told the login
                    // finished.
                    getApp().executeSync();

                    getNavigator(WelcomeFragmentNavigator.class).onWelcomeFacebookLoginComplete();
                    break;
                case FAILED_DEVICE_CONFIRM_NEEDED:
                    Log.d(TAG, "Confirming device now ...");

                    // Login is not finished here; a positive answer sends confirmConsumerDevice,
                    // and a successful confirmation calls executeFacebookLoginConsumer again with
                    // the stored token.
                    getNavigator(WelcomeFragmentNavigator.class).onWelcomeConfirmConsumerDevice(confirmAlertListener);

                    break;
                // Network, credential and token errors only show a long toast and leave the inline
                // error text hidden.
                case FAILED_NO_CONNECTION:
                    Toast.makeText(getApp(), getResources().getString(R.string.loginregister_failed_no_connection),
                            Toast.LENGTH_LONG).show();
                    break;
                case FAILED_INVALID_CREDENTIALS:
                    Toast.makeText(getApp(), getResources().getString(R.string.loginregister_failed_invalid_credentials),
                            Toast.LENGTH_LONG).show();
                    break;
                case FAILED_INVALID_ACCESS_TOKEN:
                    Toast.makeText(getApp(),
                            getResources().getString(R.string.loginregister_failed_invalid_access_token),
                            Toast.LENGTH_LONG).show();
                    break;

                case FAILED_DEVICE_OWNERSHIP_CHANGE_NOT_ALLOWED:

                    // A refused ownership change is reported to the navigator and also shown as
                    // inline error text.
                    getNavigator(WelcomeFragmentNavigator.class).onWelcomeConfirmConsumerDeviceNotAllowed();

                    clearFacebookLoginStateOnLoginError();
                    break;
                case FAILED:
                    Toast.makeText(getApp(), getResources().getString(R.string.loginregister_failed_msg),
                            Toast.LENGTH_LONG)
                            .show();
                    clearFacebookLoginStateOnLoginError();
                    break;
                default:
                    break;

                }

            }
        };

        listenerConfirmDevice = new FragmentMessageListener<ConfirmConsumerDeviceMessage>(this) {

            @Override
            public void handleOnMessage(ConfirmConsumerDeviceMessage msg) {

                hideProgress();
                // Progress is hidden first, then the result goes to onConfirmConsumerDeviceResult,
                // which subclasses may override.
                WelcomeFragment.this.onConfirmConsumerDeviceResult(msg.getType());
            }
        };

    }

    /**
     * Only shows the error text view; the Facebook-specific message is set only when the Facebook
     * button is not GONE, otherwise the view keeps its layout text. Must run after onViewCreated
     * has set errorTextView.
     */
    private void clearFacebookLoginStateOnLoginError() {
        if (facebookLoginButton != null) {

            if (facebookLoginButton.getVisibility() != LoginButton.GONE) {
                // Only mention Facebook when its login button is shown.
                errorTextView.setText(getString(R.string.incorrect_login_facebook));
            }
        }

        errorTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorTextView = (TextView) view.findViewById(R.id.welcome_page_tv_incorrecttext_textview);

        TextView loginTextView = (TextView) view.findViewById(R.id.welcome_page_login_textview);
        loginTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getNavigator(WelcomeFragmentNavigator.class).onWelcomeLoginClicked();
            }
        });

        facebookLoginButton = (LoginButton) view.findViewById(R.id.welcome_page_facebook_login_button);
        // setFragment routes the login activity result to this fragment's onActivityResult, which
        // forwards it to callbackManager.
        facebookLoginButton.setReadPermissions(facebookPermissionsExtra);
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the token string is kept; the login itself continues through the SDK call
                // below.
                token = loginResult.getAccessToken().getToken();
                executeFacebookLoginConsumer();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                clearFacebookLoginStateOnLoginError();
            }
        });

        TextView introTv = (TextView) view.findViewById(R.id.welcome_page_tv_recommend_facebook_login);
        TextView warningTv = (TextView) view.findViewById(R.id.welcome_page_tv_never_post);
        TextView orTv = (TextView) view.findViewById(R.id.welcome_page_tv_or);

        // The button and the intro, warning and "or" texts are shown or hidden together, so the
        // Facebook section never appears partly.
        if (isFacebookLoginEnabled()) {
            facebookLoginButton.setVisibility(View.VISIBLE);
            introTv.setVisibility(View.VISIBLE);
            warningTv.setVisibility(View.VISIBLE);
            orTv.setVisibility(View.VISIBLE);

        } else {
            facebookLoginButton.setVisibility(View.GONE);
            introTv.setVisibility(View.GONE);
            warningTv.setVisibility(View.GONE);
            orTv.setVisibility(View.GONE);

        }
        facebookLoginButton.setFragment(this);

        Button registerButton = (Button) view.findViewById(R.id.welcome_page_create_account_button);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getNavigator(WelcomeFragmentNavigator.class).onWelcomeRegisterClicked();

            }
        });

        Button termsAndConditionsButton = (Button) view.findViewById(R.id.welcome_page_terms_button);
        termsAndConditionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getNavigator(WelcomeFragmentNavigator.class).onWelcomeTermsAndConditionsClicked();
            }
        });

        TextView privacyButton = (Button) view.findViewById(R.id.welcome_page_privacy_button);
        privacyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getNavigator(WelcomeFragmentNavigator.class).onWelcomePrivacyPolicyClicked();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume()");

        // With login enforced and no consumer, the drawer toggle is hidden; with login enforced
        // and a consumer present, up navigation is shown; when login is not enforced neither
        // changes.
        if ((getApp().getConsumer() == null) && getApp().getPreferences().isEnforcingLoginOnStartup()) {
            getAct().getActionBarHelper().setShowDrawerToggle(false);
        } else if (getApp().getPreferences().isEnforcingLoginOnStartup()) {
            getAct().shouldDisplayHomeUp();
        }

    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.fragment_title_welcome);
    }

    private void executeFacebookLoginConsumer() {
        Log.d(TAG, "Logging in via facebook...");
        // Hides the error from any earlier attempt before the new one starts.
        this.errorTextView.setVisibility(View.GONE);
        showProgress(getString(R.string.login_in_progress_loader_message));
        AccessToken.Builder builder = new AccessToken.Builder();

        // The stored token is typed FACEBOOK; the SDK's answer arrives in listener.
        builder.setType(AccessTokenType.FACEBOOK).setAccessToken(token);
        getSdk().loginConsumer(listener, builder.build());
    }

    /**
     * SUCCESS retries the login with the stored token, FAILED and FAILED_NO_CONNECTION show a long
     * toast, and any other type is ignored.
     */
    protected void onConfirmConsumerDeviceResult(ConfirmConsumerDeviceMessage.Type msgType) {
        switch (msgType) {
        case SUCCESS:
            executeFacebookLoginConsumer();
            break;
        case FAILED:
            Toast.makeText(getApp(), getResources().getString(R.string.loginregister_confirm_result_failed),
                    Toast.LENGTH_LONG)
                    .show();
            break;
        case FAILED_NO_CONNECTION:
            Toast.makeText(getApp(),
                    getResources().getString(R.string.loginregister_confirm_result_failed_no_connection),
                    Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only when Facebook login is enabled, which is rechecked from the current
        // configuration on each call.
        if (isFacebookLoginEnabled()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The server configuration wins over the resource: a "facebookLogin" key set to false disables
     * the button even when R.bool.facebook_login_enabled is true, and only a missing key falls
     * back to the resource.
     */
    private boolean isFacebookLoginEnabled() {
        boolean isFacebookLoginEnabled = false;
        boolean valIsAvailableInConfig = getApp().getDisplayableCache().getConfiguration().getConfiguration()
                .containsKey("facebookLogin");

        if (valIsAvailableInConfig) {
            isFacebookLoginEnabled = getApp().getDisplayableCache().getConfiguration().isFacebookLoginEnabled();
        } else {
            isFacebookLoginEnabled = getResources().getBoolean(R.bool.facebook_login_enabled);

        }
        return isFacebookLoginEnabled;
    }

}
