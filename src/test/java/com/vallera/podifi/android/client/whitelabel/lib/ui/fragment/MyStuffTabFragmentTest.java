/*
 * Drives the my-stuff tab as a logged-in consumer against a stub platform that is started before
 * each test and stopped after it, reading the shown list through DiscoveryScreens. One test
 * removes a saved offer through its row button, then checks the toast, the shorter list and the
 * offer's delivery status on the platform. The other saves an offer through the SDK without using
 * this screen, then checks that pull to refresh brings it into the list. Row names are compared
 * after sorting, so only which rows are shown matters, not their order on screen.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.IssueOfferMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;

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
 * My stuff: drawer → my stuff shows the consumer's saved offers and loyalty cards; an offer
 * removed there is deleted on the platform, and pull to refresh syncs and reloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MyStuffTabFragmentTest {

    /**
     * The stub platform returned by startPlatform; the removal test reads its state to see what
     * the tap changed on the server side.
     */
    private PlatformServer platform;
    /**
     * Set by each test right after launch; rows() reads the list through it, so it has to be set
     * before rows() is called.
     */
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
    public void myStuffShowsTheSavedOffersAndCardsAndRemovesAnOffer() {
        // Logs in before the activity exists, so the screen launched next loads this consumer's
        // saved items.
        AppHarness.login("ada@mail.example", "secret100");
        activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_stuff);
        // My stuff opens as a tab of the browse screen, so the selected tab's name, not the screen
        // class, shows which screen is up.
        assertEquals("My Stuff", ((BrowseFragment) AppHarness.currentScreen(activity)).getSelectedTabName());
        // the ended offer stays until it is removed
        assertEquals(sorted("Free coffee with any pastry", "Summer ice cream", "Winter warmer soup", "Coffee card"), rows());

        // On an offer that is already saved, the row's opt-in button removes it; tapOptin settles
        // the app before the toast and the rows are read.
        DiscoveryScreens.tapOptin(activity, "Free coffee with any pastry");
        assertEquals("The offer has been removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(sorted("Summer ice cream", "Winter warmer soup", "Coffee card"), rows());
        // The removal has to reach the platform: every delivery of the coffee offer to this
        // consumer is expected to have status DELETED.
        for (ObjectNode delivery : platform.state().deliveries("U000100")) {
            if ("offer-coffee".equals(delivery.path("offer").path("offerKey").asText())) {
                assertEquals("DELETED", delivery.path("status").asText());
            }
        }
    }

    @Test
    public void pullToRefreshSyncsAndReloads() throws Exception {
        AppHarness.login("ada@mail.example", "secret100");
        activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_stuff);
        // The smoothie offer is checked absent first, so its later presence can only come from the
        // refresh.
        assertFalse(rows().contains("Smoothie for a pound"));
        // saved elsewhere: on the platform, not through this screen
        final Offer smoothie = AppHarness.await(new AppHarness.SdkCall<SearchResultMessage>() {
            @Override
            public void call(final PodifiSdk sdk, final MessageListener<SearchResultMessage> listener) {
                // Finds the offer by using its key as search text and takes the first offer in the
                // result, because issueOffer needs an Offer object and not just the key.
                sdk.search(listener, new Search.Builder().addType(SearchResourceTypes.offerType())
                        .setSearchText("offer-smoothie").build());
            }
        }).getResult().getOffers().get(0);
        AppHarness.await(new AppHarness.SdkCall<IssueOfferMessage>() {
            @Override
            public void call(final PodifiSdk sdk, final MessageListener<IssueOfferMessage> listener) {
                // Issues the found offer to the logged-in consumer through the SDK, so the
                // platform holds a saved offer that the screen has not yet loaded.
                sdk.issueOffer(listener, smoothie);
            }
        });
        // Pull to refresh is the only step between the save and the check, so the new row shows
        // that the screen fetched the list again.
        DiscoveryScreens.pullToRefresh(activity);
        assertEquals(sorted("Free coffee with any pastry", "Summer ice cream", "Winter warmer soup", "Coffee card",
                "Smoothie for a pound"), rows());
    }

    /**
     * Returns a sorted copy of the shown names, so the comparison does not depend on the order of
     * rows on screen.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>(DiscoveryScreens.rows(activity));
        Collections.sort(rows);
        return rows;
    }

    /**
     * Makes a sorted, changeable list of the expected names in the same order rows() uses; for
     * example, "Winter warmer soup", "Coffee card", "Summer ice cream" becomes "Coffee card",
     * "Summer ice cream", "Winter warmer soup".
     */
    private static List<String> sorted(final String... names) {
        List<String> sorted = new ArrayList<String>(Arrays.asList(names));
        Collections.sort(sorted);
        return sorted;
    }
}
