/*
 * Checks the site detail screen reached through the store locator: open Locations from the drawer,
 * tap the site's marker, tap its info window, then read the detail's visible texts. Each test
 * launches its own activity against a stub platform that is started and stopped around it. The
 * tests check the order of the address, hours, description and offer sections, the intents started
 * by the navigate and call buttons, and the loyalty card's barcode footer when a site is opened
 * from a card's trail map. openSite reuses the locator's map when the locator is already showing,
 * so after going back a second site opens without going through the drawer again.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.IssueLoyaltySchemeMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * A site's detail, opened from its marker's info window in the store locator, on a screen
 * tall enough to show every section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SiteDetailFragmentTest {

    /**
     * Only the platform is started here; logging in is left to each test, because the call and
     * navigate test runs without logging in.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.startPlatform();
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void detailShowsAddressHoursAndWhatIsOfferedThere() throws Exception {
        AppHarness.login("ada@mail.example", "secret100");
        // a coffee card stamp at the Soho pod: the platform sends its site with the pod and no key
        AppHarness.platformCall("ada@mail.example", "secret100", "POST", "fortifi/loyaltyevent",
                "{\"loyaltySchemeKey\":\"loyalty-coffee-card\",\"clientStatus\":\"SUCCESS\",\"podMacAddress\":\"C4:7C:8D:00:00:01\"}");
        // Launched after the loyalty event is posted, so the consumer's coffee card already holds
        // the Soho stamp when the screens load.
        WhiteLabelMainActivity activity = AppHarness.launch().get();

        // assertInOrder then checks that these texts appear in this sequence, with other texts
        // allowed between them.
        List<String> southBank = openSite(activity, "South Bank Kitchen");
        assertInOrder(southBank, "South Bank Kitchen", "Unit 3, Belvedere Road South Bank London SE1 7GP",
                "Riverside kitchen by the London Eye", "Opening hours", "Monday", "11:30 - 15:00", "17:30 - 22:00",
                "Wednesday", "11:30 - 22:00", "Sunday", "11:00 - 20:00", "Bank holidays", "12:00 - 18:00",
                "Lunch and dinner, short hours on bank holidays", "Also available here");
        // The offers available at this site are checked only for presence, not for position; no
        // "My Stuff here" section is expected at South Bank.
        assertTrue(southBank.containsAll(Arrays.asList("20% off weekday lunch", "South London food trail")));
        assertFalse(southBank.contains("My Stuff here"));

        // the wallet's offer and card at Soho are its "my stuff"; closed on bank holidays: no row
        activity.onBackPressed();
        // Back returns to the locator; the idle lets it show again, so openSite sees the locator
        // as the current screen and reuses its map view.
        AppHarness.idleFor(2);
        List<String> soho = openSite(activity, "Soho Coffee Bar");
        // For Soho, Sunday's hours are followed by the description and then the "My Stuff here"
        // section.
        assertInOrder(soho, "Sunday", "10:00 - 17:00", "Open every day, closed on bank holidays", "My Stuff here");
        assertTrue(soho.containsAll(Arrays.asList("Free coffee with any pastry", "Coffee card")));
        // Neither a bank-holiday hours section nor an "Also available here" section may appear for
        // Soho.
        assertFalse(soho.contains("Bank holidays") || soho.contains("Also available here"));
    }

    @Test
    public void callAndNavigateStartTheirIntents() {
        // There is no login in this test; the navigate and call buttons are checked in a
        // signed-out session.
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        openSite(activity, "Soho Coffee Bar");

        // Navigate starts a view intent whose destination is the site's latitude and longitude;
        // Robolectric records the intent, which getNextStartedActivity returns.
        activity.findViewById(R.id.list_item_podifiresourcedisplayable_iv_navigate).performClick();
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("http://maps.google.com/maps?daddr=51.5136,-0.1318", navigate.getDataString());

        activity.findViewById(R.id.list_item_podifiresourcedisplayable_iv_call).performClick();
        AppHarness.settle();
        // The call button shows a dialog fragment before dialling; the loop keeps the AlertDialog
        // of the dialog fragments it finds, the last one if there are several.
        AlertDialog alert = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() instanceof AlertDialog) {
                alert = (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        // Only confirming with the positive button starts the dial intent, which carries the
        // site's phone number as a tel: URI.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:020 7946 0001", call.getDataString());
    }

    @Test
    public void openedFromATrailMapTheSiteShowsTheCardsBarcode() {
        AppHarness.login("ada@mail.example", "secret100");
        final LoyaltySchemeResource trail = new LoyaltySchemeResource();
        trail.setLoyaltySchemeKey("loyalty-food-trail");
        // Issues the food trail card through the SDK before launch; the returned message holds the
        // card's loyalty points, whose transaction id is the barcode expected later.
        IssueLoyaltySchemeMessage issued = AppHarness.await(new AppHarness.SdkCall<IssueLoyaltySchemeMessage>() {
            @Override
            public void call(final PodifiSdk sdk, final MessageListener<IssueLoyaltySchemeMessage> listener) {
                sdk.issueLoyaltyScheme(listener, trail);
            }
        });
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        // The card's name appears on South Bank's detail, which shows that the trail includes this
        // site.
        assertTrue(openSite(activity, "South Bank Kitchen").contains("South London food trail"));

        // the card's row under "My Stuff here", then the card's trail map: South Bank is its next stamp
        View row = textView(activity.getWindow().getDecorView(), "South London food trail");
        // Climbs up from the matching text view until its parent is the detail's resource
        // container, so the view clicked is the whole row, a direct child of that container.
        while (((View) row.getParent()).getId() != R.id.fragment_sitedetail_child_podifiresourcedisplayables_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Clicking the row opens the card's detail; the idle lets it show before its trail map is
        // looked up.
        AppHarness.idleFor(2);
        MapView trailMap = (MapView) activity.findViewById(R.id.fragment_loyalty_detail_map);
        // Opens South Bank from the trail map this time, not from the locator.
        List<String> detail = AppHarness.openSiteFromMap(activity, trailMap, "South Bank Kitchen");

        String barcode = issued.getLoyaltyScheme().getLoyaltyPoints().getTransactionId();
        TextView footer = (TextView) activity.findViewById(R.id.fragment_offer_detail_list_group_barcode_tv);
        // The footer may show the id with spaces in it, so the spaces are removed before
        // comparing.
        assertEquals(barcode, footer.getText().toString().replace(" ", ""));
        assertTrue(footer.isShown() && activity.findViewById(R.id.fragment_offer_detail_list_group_barcode_iv).isShown());
        // Opened from the trail map, the detail shows neither offer section.
        assertFalse(detail.contains("My Stuff here") || detail.contains("Also available here"));
    }

    /**
     * Depth-first search that returns the first view whose text equals the given text exactly, and
     * null when no view matches.
     */
    private static View textView(final View view, final String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drawer → Locations → the site's marker → its info window; the detail's texts. */
    private static List<String> openSite(final WhiteLabelMainActivity activity, final String name) {
        // Uses the map already on screen when the locator is current, and otherwise opens the
        // locator through the harness.
        MapView map = AppHarness.currentScreen(activity) instanceof SiteLocatorFragment
                ? (MapView) activity.findViewById(R.id.fragment_sitelocator_mapview) : AppHarness.openLocator(activity);
        return AppHarness.openSiteFromMap(activity, map, name);
    }

    /**
     * Checks that the expected texts occur in this order, not necessarily next to each other; at
     * is the index of the last match, and each search starts after it. For texts [A, X, B] and
     * expected A, B: A is found at 0, so at becomes 0; B is found at 1 in the sublist [X, B], so
     * at becomes 0 + 1 + 1 = 2.
     */
    private static void assertInOrder(final List<String> texts, final String... expected) {
        int at = -1;
        for (String text : expected) {
            // indexOf in the sublist counts from at + 1, which is why next + 1 is added to turn it
            // back into a full-list index; a text given twice in expected has to occur twice in
            // texts.
            int next = texts.subList(at + 1, texts.size()).indexOf(text);
            assertTrue(text + " in order in " + texts, next >= 0);
            at += next + 1;
        }
    }
}
