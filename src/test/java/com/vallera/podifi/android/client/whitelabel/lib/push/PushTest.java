/*
 * Tests push handling end to end under Robolectric. Each test starts the local platform server
 * through AppHarness and logs in the seeded consumer in setUp, then hands a Bundle built by push()
 * to the UAirship push manager through deliver(). With the activity stopped, a push with a screen
 * returns a notification id; the tests look that id up in the shadow NotificationManager and
 * reopen its saved content intent. With the activity running, or for pushes that carry an action,
 * deliver returns -1, and the tests look for a dialog or poll the wallet through walletHolds
 * instead.
 */
package com.vallera.podifi.android.client.whitelabel.lib.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.OfferDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WebViewInfoFragment;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * Pushes delivered through the push provider's stand-in, from the app's start: a notification
 * that opens its screen, a dialog while the app runs, and the silent kinds that update the wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Used to build web page URLs from the server's base address.
     */
    private PlatformServer platform;
    /**
     * Application instance that the tests use for string resources, the notification service and
     * the displayable cache.
     */
    private WhiteLabelApplication app;

    @Before
    public void setUp() throws Exception {
        platform = AppHarness.startPlatform();
        app = AppHarness.application();
        // Logging in before every test gives pushes a consumer whose my-stuff list walletHolds can
        // read.
        AppHarness.login("ada@mail.example", "secret100");
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a fresh one.
        AppHarness.stopPlatform();
    }

    @Test
    public void pushInBackgroundBecomesNotificationThatOpensItsOffer() {
        ActivityController<WhiteLabelMainActivity> controller = AppHarness.launch();
        // Pausing and stopping the activity puts the app in the background, where deliver posts a
        // notification and returns its id instead of -1.
        controller.pause().stop();

        int id = deliver(push("Free coffee today", "Show this at the till.", "OFFER", "offer-coffee", "Free coffee", null));

        Notification notification = shadowOf(notificationManager()).getNotification(id);
        assertEquals("Free coffee today", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Show this at the till.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big text repeats the alert, so the whole message shows when the notification is
        // expanded.
        assertEquals("Show this at the till.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_stat_notify_podifi, notification.getSmallIcon().getResId());
        // getSavedIntent unwraps the PendingIntent, so its extras can be read back through
        // PushBundler.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        PushBundler extras = PushBundler.fromBundle(opened.getExtras());
        // The push said "OFFER"; the notification's intent carries it as "offer".
        assertEquals("offer", extras.getScreen());
        assertEquals("offer-coffee", extras.getResource());

        // Building a new activity from the saved intent acts like tapping the notification; the
        // alert then shows as a dialog before anything opens.
        WhiteLabelMainActivity activity = Robolectric.buildActivity(WhiteLabelMainActivity.class, opened).setup().get();
        AppHarness.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show this at the till.", shadowOf(dialog).getMessage().toString());
        // For an offer screen, the positive button uses push_receiver_dialog_offer as its label.
        assertEquals(app.getString(R.string.push_receiver_dialog_offer), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();

        assertTrue(AppHarness.currentScreen(activity) instanceof OfferDetailFragment);
        // This text comes from the offer the platform holds, not from the push, whose screen title
        // was only "Free coffee".
        assertTrue(AppHarness.visibleTexts(activity.getWindow().getDecorView()).contains("Free coffee with any pastry"));
    }

    @Test
    public void olderNotificationStillOpensItsOwnPush() {
        AppHarness.launch().pause().stop();
        int first = deliver(push("Free coffee today", "Show this at the till.", "OFFER", "offer-coffee", "Free coffee", null));
        // The second notification is posted while the first is still there; the asserts check that
        // it did not replace the extras behind the first notification's intent.
        int second = deliver(push("Food trail", "Start the trail.", "LOYALTY", "loyalty-food-trail", "Food trail", null));

        assertEquals("offer-coffee", resourceOpenedBy(first));
        assertEquals("loyalty-food-trail", resourceOpenedBy(second));
    }

    /**
     * Reads the resource key back out of the content intent of the notification with this id.
     */
    private String resourceOpenedBy(final int notificationId) {
        Notification notification = shadowOf(notificationManager()).getNotification(notificationId);
        return PushBundler.fromBundle(shadowOf(notification.contentIntent).getSavedIntent().getExtras()).getResource();
    }

    @Test
    public void pushWhileRunningAsksFirstThenOpensTheWebPage() {
        // The activity is left running, so the push must not become a notification.
        final WhiteLabelMainActivity activity = AppHarness.launch().get();
        String url = platform.url() + "pages/about";

        // -1 while running; the check below confirms that no notification was posted.
        assertEquals(-1, deliver(push("News", "Read about us.", "WEB", url, "About us", null)));
        // Settling lets the posted dialog show before it is read.
        AppHarness.settle();

        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read about us.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();

        // The cast fails the test with a ClassCastException if any other screen is showing.
        WebViewInfoFragment web = (WebViewInfoFragment) AppHarness.currentScreen(activity);
        // The push's screenTitle becomes the action bar title.
        assertEquals("About us", activity.getSupportActionBar().getTitle().toString());
        // For a WEB screen, the resource is the URL that the web view loads.
        assertEquals(url, shadowOf((WebView) web.getView().findViewById(R.id.info_page_content_webview)).getLastLoadedUrl());
    }

    @Test
    public void silentPushesUpdateTheStoredWalletWithoutNotification() throws Exception {
        AppHarness.launch().pause().stop();
        // Waits until the wallet has loaded with offer TX000100 held and the coffee card at 3
        // points, the starting state the silent pushes change.
        AppHarness.waitUntil(walletHolds("TX000100", 3));

        // A silent push has no title, alert or screen; its action picks the update and its
        // resource names what changes.
        Bundle used = push(null, null, null, "TX000100", null, "OFFER_USED");
        Bundle stamp = push(null, null, null, "loyalty-coffee-card", null, "STAMP_COLLECTED");
        // These keys are set only on the stamp push, beyond what push() fills in.
        stamp.putString("pointsTotal", "4");
        stamp.putString("siteKey", "site-camden");
        assertEquals(-1, deliver(used));
        assertEquals(-1, deliver(stamp));

        // A null transaction id makes walletHolds check only the points, so this waits for the
        // card to reach 4.
        AppHarness.waitUntil(walletHolds(null, 4));
        // With the points now at 4, false here can only mean that the used offer left my stuff.
        assertFalse(walletHolds("TX000100", 4).call());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    /**
     * Returns a poll for AppHarness.waitUntil; it is true only when both the offer and the coffee
     * card match.
     */
    private Callable<Boolean> walletHolds(final String transactionId, final int coffeeCardPoints) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null id counts as held, so only the points decide the result.
                boolean offerHeld = transactionId == null;
                // Stays -1 when no coffee card is found, which never equals the expected totals
                // used here (3 and 4).
                int points = -1;
                // Iterates over a copy, so changes made to the cached list during the loop do not
                // touch it.
                for (PodifiResourceDisplayable disp : new ArrayList<PodifiResourceDisplayable>(app.getDisplayableCache().getMyStuff())) {
                    if (disp.isOffer() && ((Offer) disp.getObject()).getTransactionId().equals(transactionId)) {
                        offerHeld = true;
                    } else if (disp.isLoyaltyScheme() && "loyalty-coffee-card".equals(((LoyaltyScheme) disp.getObject()).getLoyaltySchemeKey())) {
                        points = ((LoyaltyScheme) disp.getObject()).getLoyaltyPoints().getPointsTotal();
                    }
                }
                // For example, walletHolds(null, 4) is true once the card shows 4 points, whatever
                // offers are held.
                return offerHeld && points == coffeeCardPoints;
            }
        };
    }

    /**
     * Each argument is stored under its key even when null, so silent pushes carry null title,
     * alert and screen.
     */
    private static Bundle push(final String title, final String alert, final String screen, final String resource,
            final String screenTitle, final String action) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The alert goes under PushMessage.EXTRA_ALERT, the key the UAirship library reads the
        // alert text from.
        bundle.putString(PushMessage.EXTRA_ALERT, alert);
        bundle.putString("screen", screen);
        bundle.putString("resource", resource);
        bundle.putString("screenTitle", screenTitle);
        bundle.putString("action", action);
        return bundle;
    }

    private static int deliver(final Bundle push) {
        // Returns whatever the push manager returns: a notification id, or -1 when no notification
        // was posted.
        return UAirship.shared().getPushManager().deliverPush(push);
    }

    private NotificationManager notificationManager() {
        // The application's own notification service, so the shadow sees every notification the
        // app posts.
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
