/*
 * Signs a consumer in by checking the entered email and password locally and passing them to the
 * SDK's loginConsumer call. The result arrives later in a listener built in onCreate. That
 * listener hides the progress indicator and branches on the result type: success starts sync and
 * refresh work and then navigates, a device-confirmation result asks the navigator for a dialog,
 * and other failures show toasts. Confirming the device calls confirmConsumerDevice, and on
 * success the same login runs again. The listeners are set in onCreate and the input fields in
 * onViewCreated, so login relies on both having run.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.AppUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.client.whitelabel.lib.utils.TextUtils;
import com.vallera.podifi.android.sdk.message.ConfirmConsumerDeviceMessage;
import com.vallera.podifi.android.sdk.message.LoginConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;

public class LoginFragment extends BaseFragment {

    private static String TAG = LoginFragment.class.getSimpleName();

    /**
     * Looked up in onViewCreated and read by executeLoginConsumer, both on the first attempt and
     * on the retry after a device confirmation.
     */
    private EditText mEmailField;
    private EditText mPasswordField;

    /**
     * Built in onCreate and passed to every loginConsumer call, so each login attempt reports to
     * the same handler.
     */
    private FragmentMessageListener<LoginConsumerMessage> listener;
    private FragmentMessageListener<ConfirmConsumerDeviceMessage> listenerConfirmDevice;
    /**
     * Created at field initialisation, before onCreate assigns listenerConfirmDevice; the click
     * handler reads that field only when clicked, so it gets the listener set in onCreate.
     */
    private AlertDialogFragment.AlertDialogResultListener confirmAlertListener = new AlertDialogFragment.AlertDialogResultListener() {
        @Override
        public void onPositiveClick() {
            // The indicator shown here is hidden by listenerConfirmDevice when the confirmation
            // result arrives.
            showProgress();
            getSdk().confirmConsumerDevice(listenerConfirmDevice);
        }

        @Override
        public void onNegativeClick() {
            // do nothing
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listener = new FragmentMessageListener<LoginConsumerMessage>(this) {
            @Override
            public void handleOnMessage(LoginConsumerMessage msg) {

                android.util.Log.d(TAG, "Got login callback message type:" + msg.getType());
                // Hidden before the switch so that every result type clears the indicator shown by
                // executeLoginConsumer, including types that fall through to default.
                hideProgress();

                switch (msg.getType()) {

                    case SUCCESS: {

                        Consumer consumer = msg.getConsumer();
                        // The consumer's user name becomes the Flurry user id;
                        // executeLoginConsumer sets it to the entered email.
                        FlurryAgent.setUserId(consumer.getUserName());

                        getApp().executeSync();

                        getApp().getDisplayableCache().clearOnLogin();
                        getApp().executeHeroRefresh();

                        // The navigator is told only after the sync, the cache clear and the hero
                        // refresh have been started.
                        getNavigator(LoginFragmentNavigator.class).onLoginComplete();
                    }
                    break;
                    case FAILED_DEVICE_CONFIRM_NEEDED: {
                        // navigator needs to display a popup dialog to allow user confirmation of new device.
                        getNavigator(LoginFragmentNavigator.class).onLoginConfirmConsumerDevice(confirmAlertListener);
                    }
                    break;
                    case FAILED_DEVICE_OWNERSHIP_CHANGE_NOT_ALLOWED: {
                        // navigator needs to display a popup dialog indicating that device can not be confirmed.
                        getNavigator(LoginFragmentNavigator.class).onLoginConfirmConsumerDeviceNotAllowed();
                    }
                    break;
                    case FAILED_NO_CONNECTION: {
                        // Each failure type maps to its own string resource; the user stays on
                        // this screen with the fields unchanged and can retry.
                        Toast.makeText(getApp(), getResources().getString(R.string.loginregister_failed_no_connection), Toast.LENGTH_LONG).show();
                    }
                    break;

                    case FAILED_INVALID_CREDENTIALS: {
                        Toast.makeText(getApp(), getResources().getString(R.string.loginregister_failed_invalid_credentials), Toast.LENGTH_LONG).show();
                    }
                    break;

                    case FAILED_INVALID_ACCESS_TOKEN: {
                        Toast.makeText(getApp(), getResources().getString(R.string.loginregister_failed_invalid_access_token), Toast.LENGTH_LONG).show();
                    }
                    break;

                    case FAILED: {
                        Toast.makeText(getApp(), getResources().getString(R.string.loginregister_failed_msg), Toast.LENGTH_LONG).show();
                    }
                    break;

                    // Any other result type only clears the progress indicator.
                    default:
                        break;
                }
            }
        };


        // Reports the device confirmation started from confirmAlertListener and hands the result
        // type to onConfirmConsumerDeviceResult.
        listenerConfirmDevice = new FragmentMessageListener<ConfirmConsumerDeviceMessage>(this) {
            @Override
            public void handleOnMessage(ConfirmConsumerDeviceMessage msg) {
                hideProgress();
                onConfirmConsumerDeviceResult(msg.getType());
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mEmailField = (EditText) view.findViewById(R.id.login_page_email_editor);
        mPasswordField = (EditText) view.findViewById(R.id.login_page_password_editor);
        // The masked field gets the default typeface explicitly, so it does not depend on any
        // typeface the layout or input type would otherwise apply.
        mPasswordField.setTypeface(Typeface.DEFAULT);
        mPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        View forgotPasswordLayout = view.findViewById(R.id.login_page_forgot_password);
        forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator(LoginFragmentNavigator.class).onLoginForgotPasswordClicked();
            }
        });

        TextView versionText = (TextView) view.findViewById(R.id.login_appdetails_version);
        // The version view is optional in the layout; without it the lookup returns null and
        // nothing is set.
        if (versionText != null) {
            String versionCode = AppUtils.getVersionCode(getApp());
            String versionPrefix = getString(R.string.generic_version_prefix);
            versionText.setText(versionPrefix + versionCode);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Home-up is requested only when no consumer is signed in and the preferences enforce
        // login on startup.
        if (getApp().getConsumer() == null) {
            if (getApp().getPreferences().isEnforcingLoginOnStartup()) {
                getAct().shouldDisplayHomeUp();
            }
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.fragment_title_login);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Inflating menu!");
        inflater.inflate(R.menu.menu_reg_page, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Only the go item is handled; returning false for the others lets Android offer them to
        // other handlers.
        if (item.getItemId() == R.id.menu_reg_page_action_go) {
            handled = true;
            executeLoginConsumer();
        }

        return handled;
    }


    /**
     * Hides the keyboard, validates the input, shows progress and sends the credentials; the email
     * is used as both the user name and the email.
     */
    private void executeLoginConsumer() {

        InputMethodManager imm = (InputMethodManager) getAct().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, so it is also dismissed when validation fails and a toast
        // is shown.
        imm.hideSoftInputFromWindow(mEmailField.getWindowToken(), 0);

        String email = mEmailField.getText().toString();

        if (!TextUtils.isEmailValid(email)) {
            Toast.makeText(getAct(), getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
            return;
        }

        String password = mPasswordField.getText().toString();
        // A password shorter than six characters, such as "abc12" (length 5), shows a toast and
        // returns before showProgress, so no indicator is left behind and the SDK is not called.
        if (password.length() < 6) {
            Toast.makeText(getAct(), getString(R.string.reg_password_was_incorrect), Toast.LENGTH_LONG).show();
            return;
        }

        showProgress(getApp().getResources().getString(R.string.registering_please_wait));

        Consumer.Builder consumerBuilder = new Consumer.Builder();
        consumerBuilder.setUserName(email);
        consumerBuilder.setEmail(email);
        consumerBuilder.setPassword(password);

        getSdk().loginConsumer(listener, consumerBuilder.build());

    }

    /**
     * On SUCCESS the login is re-run with whatever the two fields hold at that moment; the failure
     * types only toast, and any other type does nothing.
     */
    private void onConfirmConsumerDeviceResult(ConfirmConsumerDeviceMessage.Type msgType) {
        switch (msgType) {
            case SUCCESS:
                executeLoginConsumer();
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
     * Implemented by the host and fetched through getNavigator; each method covers one screen
     * change or dialog this fragment cannot show itself.
     */
    public interface LoginFragmentNavigator {

        void onLoginComplete();

        void onLoginForgotPasswordClicked();

        void onLoginConfirmConsumerDevice(AlertDialogFragment.AlertDialogResultListener listener);

        void onLoginConfirmConsumerDeviceNotAllowed();

    }


}
