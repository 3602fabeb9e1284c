/*
 * Sends a password reset request to the SDK for the email address typed into this screen. When the
 * menu's go action is pressed, the field is read, progress is shown, and the listener built in
 * onCreate is passed to the SDK. When the reply arrives, that listener hides the progress and the
 * keyboard and shows a success or failure message. On success it also tells the navigator that the
 * flow is complete. onCreate must run before the action, because it creates both the listener and
 * the input method manager that later steps use.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.sdk.message.ResetConsumerPasswordMessage;

public class ForgotPasswordFragment extends BaseFragment {

    private static String TAG = ForgotPasswordFragment.class.getSimpleName();

    private FragmentMessageListener<ResetConsumerPasswordMessage> listener;

    private InputMethodManager inputMethodManager;

    private EditText mEmailTextView;

    public ForgotPasswordFragment() {}

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inputMethodManager = (InputMethodManager) getApp().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Created once here and passed with every reset request, so all replies come back through
        // this one handler.
        listener = new FragmentMessageListener<ResetConsumerPasswordMessage>(this) {
            @Override
            public void handleOnMessage(ResetConsumerPasswordMessage apiObject) {
                Log.d(TAG, "Got pw reset message: " + apiObject.getType());

                hideProgress();
                hideKeyboard();

                // Only SUCCESS moves on. Every other result type falls to the failure message and
                // leaves the user on this screen to try again.
                switch (apiObject.getType()) {
                case SUCCESS:
                    showResult(R.string.fragment_forgot_password_success);
                    // The navigator is looked up by the ForgotPasswordFragmentNavigator interface
                    // declared at the bottom of this class.
                    getNavigator(ForgotPasswordFragmentNavigator.class)
                            .onForgotPasswordComplete();
                    break;
                default:
                    showResult(R.string.fragment_forgot_password_failed);
                    break;
                }
            }
        };
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false /* attachToRoot */);
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mEmailTextView = (EditText) v.findViewById(R.id.fragment_forgot_password_email);
    }

    @Override protected String getActionBarTitle() {
        return getString(R.string.fragment_title_forgot_password);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Inflating menu!");
        inflater.inflate(R.menu.menu_reg_page, menu);
        MenuItem item = menu.findItem(R.id.menu_reg_page_action_go);
        // Reuses the shared registration menu and only changes the title of its go item.
        // onOptionsItemSelected matches that same item id.
        item.setTitle(R.string.fragment_forgot_password_go);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reg_page_action_go) {
            processPwReset();
            return true;
        }

        return false;
    }

    private void hideKeyboard() {
        // The field stays null until onViewCreated has run, so this guard skips hiding the
        // keyboard when no view exists yet.
        if (mEmailTextView != null) {
            inputMethodManager.hideSoftInputFromWindow(mEmailTextView.getWindowToken(), 0);
        }
    }

    private void processPwReset() {
        // The text is sent exactly as typed, with no trimming or format check, even when it is
        // empty.
        String emailText = mEmailTextView.getText().toString();
        Log.d(TAG, "Attempted to reset pw with email: " + emailText);

        showProgress();

        getSdk().resetConsumerPassword(listener, emailText);
    }

    /**
     * getNavigator resolves to an implementation of this interface. onForgotPasswordComplete is
     * called once for each successful reset reply.
     */
    public interface ForgotPasswordFragmentNavigator {
        public void onForgotPasswordComplete();
    }
}
