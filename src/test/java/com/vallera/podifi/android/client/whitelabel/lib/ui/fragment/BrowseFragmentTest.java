/*
 * Opens the browse screen from the drawer and checks its tabs and rows through the
 * DiscoveryScreens helpers, against the local platform server that AppHarness starts before each
 * test and stops after. Tests run on a tall screen qualifier. Save and remove are checked on the
 * platform side through the seeded consumer's deliveries and balances, read by delivery() and by a
 * direct loop over balances.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.platform.PlatformServer;

/**
 * Browse: drawer → browse shows one tab per tag of the platform, each listing that tag's
 * offers and loyalty schemes, with save and remove on each row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BrowseFragmentTest {

    private PlatformServer platform;
    private WhiteLabelMainActivity activity;

    @Before
    public void setUp() throws Exception {
        platform = AppHarness.startPlatform();
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void oneTabPerTagListsItsOffersAndSchemes() {
        activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        assertEquals(BrowseFragment.class, AppHarness.currentScreen(activity).getClass());
        // Logged out, there is no My Stuff tab; only the platform's tags appear, in this order.
        assertEquals(Arrays.asList("Food", "Drink", "Treats"), DiscoveryScreens.tabs(activity));
        // Both sides are sorted so row order does not matter; "City explorer" is listed under both
        // Food and Drink.
        assertEquals(sorted("20% off weekday lunch", "Seaside fish and chips", "South London food trail", "City explorer"),
                sorted(DiscoveryScreens.rows(activity)));
        DiscoveryScreens.tab(activity, "Drink");
        assertEquals(sorted("Free coffee with any pastry", "Smoothie for a pound", "Coffee card", "City explorer"),
                sorted(DiscoveryScreens.rows(activity)));
    }

    @Test
    public void aConsumerSavesAndRemovesFromTheList() {
        AppHarness.login("ada@mail.example", "secret100");
        activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        // Logging in adds My Stuff in front of the tag tabs.
        assertEquals(Arrays.asList("My Stuff", "Food", "Drink", "Treats"), DiscoveryScreens.tabs(activity));
        DiscoveryScreens.tab(activity, "Food");

        // The first tap saves the offer (delivery AVAILABLE), and a second tap on the same row
        // removes it (delivery DELETED).
        DiscoveryScreens.tapOptin(activity, "20% off weekday lunch");
        assertEquals("The offer has been saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("AVAILABLE", delivery("offer-lunch"));
        DiscoveryScreens.tapOptin(activity, "20% off weekday lunch");
        assertEquals("The offer has been removed.", ShadowToast.getTextOfLatestToast());
        assertEquals("DELETED", delivery("offer-lunch"));

        // Saving a loyalty scheme shows up as a balance for the seeded user key U000100, not as a
        // delivery.
        DiscoveryScreens.tapOptin(activity, "South London food trail");
        boolean saved = false;
        for (ObjectNode balance : platform.state().balances("U000100")) {
            saved |= "loyalty-food-trail".equals(balance.path("loyaltyScheme").path("loyaltySchemeKey").asText());
        }
        assertTrue(saved);
    }

    @Test
    public void aSaveWhileLoggedOutGoesToTheWelcomeScreen() {
        activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        // Logged out, tapping save goes to the welcome screen and creates no delivery on the
        // platform.
        DiscoveryScreens.tapOptin(activity, "20% off weekday lunch");
        assertEquals(WelcomeFragment.class, AppHarness.currentScreen(activity).getClass());
        assertEquals(null, delivery("offer-lunch"));
    }

    @Test
    public void tagsThatFailedToLoadAreAskedForAgainOnTheNextVisit() throws Exception {
        // Stopping the server before launch makes the tag load fail, so browse shows no tabs until
        // a later visit.
        AppHarness.stopPlatform();
        activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        assertEquals(Collections.emptyList(), DiscoveryScreens.tabs(activity));
        platform = AppHarness.startPlatform();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_home);
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        assertEquals(Arrays.asList("Food", "Drink", "Treats"), DiscoveryScreens.tabs(activity));
    }

    @Test
    public void aTabLoadsTheNextPageWhenOneTypeFilledAPage() {
        // A page size of 3 lets four drink offers overflow onto a second page.
        platform.state().configure("whitelabel-channel", "pageSize", "3");
        activity = AppHarness.launch().get();
        // two more drink offers: four in all, one more than a page
        platform.state().tagOffer("whitelabel-channel", "offer-lunch", "tag-drink");
        platform.state().tagOffer("whitelabel-channel", "offer-seaside", "tag-drink");
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        DiscoveryScreens.tab(activity, "Drink");
        // The seaside offer can only appear if the next page was loaded; the rows are printed as
        // the message if it is missing.
        assertTrue(DiscoveryScreens.rows(activity).toString(), DiscoveryScreens.rows(activity).contains("Seaside fish and chips"));
    }

    /** The status of the seeded consumer's latest delivery of the offer on the platform, or null. */
    private String delivery(final String offerKey) {
        // A later matching delivery overwrites the status, so the last one in the list wins.
        String status = null;
        for (ObjectNode delivery : platform.state().deliveries("U000100")) {
            if (offerKey.equals(delivery.path("offer").path("offerKey").asText())) {
                status = delivery.path("status").asText();
            }
        }
        return status;
    }

    private static List<String> sorted(final String... names) {
        return sorted(Arrays.asList(names));
    }

    private static List<String> sorted(final List<String> names) {
        // Sorts a copy, so the caller's list is left unchanged.
        List<String> sorted = new ArrayList<String>(names);
        Collections.sort(sorted);
        return sorted;
    }
}
