/*
 * Drives the account screens through the real main activity, with AppHarness starting the local
 * platform server before each test and stopping it after. Tests open screens through the drawer,
 * fill fields with type() and submit with go(). go() clears toasts, walks the view tree for the
 * action-bar go item, clicks it and settles. Results are read from toasts, dialogs, the current
 * fragment and the consumer records in the platform state. waitForScreen, waitForToast and
 * dialogMessage poll until asynchronous replies land, and count() counts logged requests by prefix
 * so a test can check how often an endpoint was called.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.urbanairship.UAirship;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.SearchSuggestionProvider;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.RegisterConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * Account jobs from the app's start: register, log in (password and Facebook), confirm this
 * device, forgot password, my account and log out, on the platform and sign-in stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private PlatformServer platform;
    /**
     * Kept so a test can hand new intents, such as a search, to the running activity.
     */
    private ActivityController<WhiteLabelMainActivity> controller;
    private WhiteLabelMainActivity activity;

    @Before
    public void setUp() throws Exception {
        // No login here: each test starts logged out unless it calls AppHarness.login itself.
        platform = AppHarness.startPlatform();
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void registerChecksTheFormThenRegisters() {
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        click(R.id.welcome_page_create_account_button);
        assertTrue(screen() instanceof RegisterFragment);
        // Submitting the empty form gives the mandatory-fields toast.
        go();
        assertToast(R.string.reg_page_all_mandatory_fields_not_entered);
        // An email the form's check rejects, so this submit stops at the invalid-email toast.
        type(R.id.reg_page_email_editor, "grace@mail");
        type(R.id.reg_page_password_editor, "secret200");
        type(R.id.reg_page_name_editor, "Grace Hopper");
        go();
        assertToast(R.string.invalid_email);
        // An address the platform already holds; the age check below still fires first, so age is
        // checked before any request is sent.
        type(R.id.reg_page_email_editor, "ann@mail.test");
        DatePicker dob = (DatePicker) activity.findViewById(R.id.reg_page_dob_editor);
        // DatePicker months are zero-based, so 0 is January; the year puts the birth date ten
        // years back.
        dob.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
        go();
        // This message is compared as literal text, not through a string resource.
        assertEquals("You must be at least age 16 to have an account", ShadowToast.getTextOfLatestToast());
        // Month 2 is March, which is stored as 1990-03-15 below.
        dob.updateDate(1990, 2, 15);
        go();
        assertToast(R.string.fragment_register_msg_failed_user_exists);
        type(R.id.reg_page_email_editor, "grace@mail.test");
        go();

        waitForScreen(HeroImagesFragment.class);
        ObjectNode grace = platform.state().consumer("grace@mail.test");
        // The single name field is split at the space into first and last name.
        assertEquals("Grace", grace.path("firstName").asText());
        assertEquals("Hopper", grace.path("lastName").asText());
        // substring(0, 10) keeps only the date part of the stored value.
        assertEquals("1990-03-15", grace.path("dob").asText().substring(0, 10));
        assertEquals("grace@mail.test", app().getConsumer().getUserName());
        // Two register posts: the one refused because the user exists, and the one that succeeded.
        // Earlier failures never reached the platform. The trailing space keeps the prefix from
        // matching longer paths such as the access-token one.
        assertEquals(2, count("POST /core/channel/whitelabel-channel/consumer/ "));
    }

    @Test
    public void logInWithPasswordConfirmingThisDevice() {
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        click(R.id.welcome_page_login_textview);
        // Empty email gives the invalid-email toast; next, an empty password gives the
        // incorrect-password toast.
        go();
        assertToast(R.string.invalid_email);
        type(R.id.login_page_email_editor, "ann@mail.test");
        go();
        assertToast(R.string.reg_password_was_incorrect);
        type(R.id.login_page_password_editor, "secret999");
        go();
        assertToast(R.string.loginregister_failed_invalid_credentials);
        // Only the attempt with a wrong password was sent; the two earlier checks fail in the
        // form.
        assertEquals(1, count("POST /core/consumer "));
        type(R.id.login_page_password_editor, "secret200");
        go();

        // a device the platform does not know for ann: the app asks
        assertEquals(app().getString(R.string.loginregister_confirm_device_msg), dialogMessage());
        // Confirming lets the login finish; the checks below show the pending device cleared and a
        // new device key on the account.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(HeroImagesFragment.class);
        assertEquals("ann@mail.test", app().getConsumer().getUserName());
        assertTrue(platform.state().pendingDevices().isEmpty());
        assertFalse("D000200".equals(device("ann@mail.test")));
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        assertTrue(screen() instanceof MyAccountFragment);
        // My account shows the full name kept on the platform.
        assertEquals("Ann Lee", text(R.id.myaccount_profile_name));
    }

    @Test
    public void confirmDeviceRefusedThenNotAllowed() {
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        click(R.id.welcome_page_login_textview);
        type(R.id.login_page_email_editor, "ann@mail.test");
        type(R.id.login_page_password_editor, "secret200");
        go();
        // Refusing keeps the login screen with no consumer; the device stays pending and the
        // account keeps key D000200.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LoginFragment);
        assertNull(app().getConsumer());
        assertEquals(1, platform.state().pendingDevices().size());
        assertEquals("D000200", device("ann@mail.test"));

        // meanwhile the device offered to ann is registered to someone else
        final Consumer.Builder other = new Consumer.Builder();
        other.setUserName("bob@mail.example");
        other.setPassword("secret300");
        // Registers another consumer straight through the SDK; AppHarness.await returns once the
        // listener has the reply.
        AppHarness.await(new AppHarness.SdkCall<RegisterConsumerMessage>() {
            @Override
            public void call(final PodifiSdk sdk, final MessageListener<RegisterConsumerMessage> listener) {
                sdk.registerConsumer(listener, other.build());
            }
        });
        // Submitting the same login again now gets the not-allowed dialog instead of the confirm
        // question.
        go();
        assertEquals(app().getString(R.string.loginregister_confirm_device_not_allowed_msg), dialogMessage());
        assertTrue(screen() instanceof LoginFragment);
        // The consumer set by the direct registration is still the app's consumer after the
        // refused login.
        assertEquals("bob@mail.example", app().getConsumer().getUserName());
    }

    @Test
    public void logInWithFacebook() {
        launch();
        signInWithFacebook();
        ObjectNode stored = platform.state().consumer(app().getConsumer().getUserName());
        // The stored access token must not be empty.
        assertTrue(stored.path("accessToken").asText().length() > 0);
        assertEquals(1, count("POST /core/channel/whitelabel-channel/consumer/accesstoken "));
    }

    @Test
    public void forgotPassword() {
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        click(R.id.welcome_page_login_textview);
        click(R.id.login_page_forgot_password);
        assertTrue(screen() instanceof ForgotPasswordFragment);
        go();
        waitForToast(R.string.fragment_forgot_password_failed);
        type(R.id.fragment_forgot_password_email, "nobody@mail.example");
        go();
        waitForToast(R.string.fragment_forgot_password_failed);
        assertTrue(platform.state().passwordResets().isEmpty());
        type(R.id.fragment_forgot_password_email, "ann@mail.test");
        go();

        waitForScreen(WelcomeFragment.class);
        assertToast(R.string.fragment_forgot_password_success);
        assertEquals("U000200", platform.state().passwordResets().get(0).path("userKey").asText());
    }

    @Test
    public void myAccountUpdatesProfileAndKeepsNotificationSetting() {
        // Logging in before launch starts the app with a consumer, so my account opens straight
        // away.
        AppHarness.login("ann@mail.test", "secret200");
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        assertEquals("Ann Lee", text(R.id.myaccount_profile_name));
        click(R.id.myaccount_update_profile);
        assertTrue(screen() instanceof RegisterFragment);
        assertEquals("Ann Lee", ((EditText) activity.findViewById(R.id.reg_page_name_editor)).getText().toString());
        DatePicker dob = (DatePicker) activity.findViewById(R.id.reg_page_dob_editor);
        assertEquals(1985, dob.getYear());
        // Month 6 is July; both values come preloaded from the platform's record.
        assertEquals(6, dob.getMonth());
        type(R.id.reg_page_name_editor, "Ann King");
        // Month 11 is December, stored as 1986-12-10 below.
        dob.updateDate(1986, 11, 10);
        go();

        waitForScreen(MyAccountFragment.class);
        assertToast(R.string.details_updated_succeeded);
        assertEquals("Ann King", text(R.id.myaccount_profile_name));
        assertEquals("Version 1.0.1", text(R.id.myaccount_appdetails_version));
        ObjectNode ann = platform.state().consumer("ann@mail.test");
        // The app version shown on screen is also sent to the platform with the device.
        assertEquals("1.0.1", ann.path("device").path("appVersion").asText());
        assertEquals("King", ann.path("lastName").asText());
        assertEquals("1986-12-10", ann.path("dob").asText().substring(0, 10));

        Switch push = (Switch) activity.findViewById(R.id.myaccount_profile_push_notifications_toggle);
        assertTrue(push.isChecked());
        // Turning the switch off must update both the app's preference and the UAirship push
        // manager.
        push.performClick();
        assertFalse(app().getPreferences().isPushEnabled());
        assertFalse(UAirship.shared().getPushManager().isPushEnabled());
        // Reopening my account rebuilds the screen, so the switch must read the stored setting.
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        assertFalse(((Switch) activity.findViewById(R.id.myaccount_profile_push_notifications_toggle)).isChecked());
    }

    @Test
    public void aConsumerThePlatformSendsWithNoAttributesEditsTheProfile() throws Exception {
        // registered elsewhere with a user name and password alone: the platform keeps no attributes
        AppHarness.platformCall("bob@mail.example", "secret300", "POST", "core/channel/whitelabel-channel/consumer/",
                "{\"userName\":\"bob@mail.example\",\"password\":\"secret300\"}");
        AppHarness.login("bob@mail.example", "secret300");
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        click(R.id.myaccount_update_profile);
        assertTrue(screen() instanceof RegisterFragment);
    }

    @Test
    public void logOutAsksFirstThenClearsTheAccount() {
        launch();
        signInWithFacebook();
        // A search intent on the running activity stores the query as a recent search, which
        // logout must clear later.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "coffee"));
        AppHarness.settle();
        assertEquals(1, searchHistorySize());
        // my account, home, my account again: logging out pops back to home through the first one
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_home);
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        click(R.id.myaccount_profile_logout);
        // Cancelling leaves the consumer logged in.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(app().getConsumer());

        click(R.id.myaccount_profile_logout);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(HeroImagesFragment.class);
        // A single child in the container shows the stack went back to one home screen instead of
        // adding another.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
        assertNull(app().getConsumer());
        assertEquals(0, searchHistorySize());
        // the Facebook sign-in was cleared too: signing in again brings a new token
        signInWithFacebook();
        // Counts the consumer records on the platform that hold an access token after the second
        // sign-in.
        int tokens = 0;
        for (ObjectNode consumer : platform.state().consumers()) {
            tokens += consumer.has("accessToken") ? 1 : 0;
        }
        assertEquals(2, tokens);
    }

    /** Drawer, my account: the welcome screen, where the Facebook button signs in. */
    private void signInWithFacebook() {
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        // Requires the logged-out welcome screen, where the Facebook button shows.
        assertTrue(screen() instanceof WelcomeFragment);
        View facebook = activity.findViewById(R.id.welcome_page_facebook_login_button);
        assertTrue(facebook.isShown());
        assertEquals("Log in with Facebook", ((TextView) facebook).getText().toString());
        facebook.performClick();
        // Sign-in ends on the home screen.
        waitForScreen(HeroImagesFragment.class);
    }

    private void launch() {
        controller = AppHarness.launch();
        activity = controller.get();
    }

    private static WhiteLabelApplication app() {
        return AppHarness.application();
    }

    private android.support.v4.app.Fragment screen() {
        return AppHarness.currentScreen(activity);
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        // Settling after the click lets posted work and screen changes finish before the next
        // assert.
        AppHarness.settle();
    }

    /**
     * Sets the text only; nothing runs until go() submits.
     */
    private void type(final int id, final String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the screen's action-bar "go" item. */
    private void go() {
        // Clearing toasts first keeps a toast from an earlier step from passing the next
        // assertToast.
        ShadowToast.reset();
        // Searches the whole decor view because the item lives in the action bar, not in the
        // fragment's view.
        ActionMenuItemView item = findAction(activity.getWindow().getDecorView(), R.id.menu_reg_page_action_go);
        assertNotNull("no go item in the action bar", item);
        item.performClick();
        AppHarness.settle();
    }

    /**
     * Depth-first search over the view tree; returns the first item with this id, or null.
     */
    private static ActionMenuItemView findAction(final View view, final int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return (ActionMenuItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = findAction(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void assertToast(final int message) {
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls because the toast appears only after the platform replies.
     */
    private void waitForToast(final int message) {
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getString(message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void waitForScreen(final Class<?> screenClass) {
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenClass.isInstance(screen());
            }
        });
        // Settling once the screen appears lets its own loading finish before the asserts.
        AppHarness.settle();
    }

    private String dialogMessage() {
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a dialog that is showing; getLatestAlertDialog is null until one has
                // been created.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void dialogButton(final int which) {
        // Waits for the dialog before pressing, so the button belongs to the current dialog.
        dialogMessage();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        AppHarness.settle();
    }

    private String device(final String userName) {
        // path() reads through a missing device node without a null check.
        return platform.state().consumer(userName).path("device").path("consumerDeviceKey").asText();
    }

    private int count(final String request) {
        int count = 0;
        for (String logged : platform.requests()) {
            // Prefix match, so the method and path in the log line are enough to count a request.
            if (logged.startsWith(request)) {
                count++;
            }
        }
        return count;
    }

    private int searchHistorySize() {
        // Queries the recent-search provider; each row is one saved query.
        Cursor cursor = app().getContentResolver().query(
                Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            // Closes the cursor even if getCount throws.
            cursor.close();
        }
    }
}
