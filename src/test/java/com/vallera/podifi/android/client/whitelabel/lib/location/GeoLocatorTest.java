package com.vallera.podifi.android.client.whitelabel.lib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The location from the Play services stand-in (fed through the framework's LocationManager)
 * reaches the distances shown and the app's next searches.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocatorTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.startPlatform();
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void anUpdatedLocationReachesDistancesAndTheNextSearches() {
        // Location is allowed before the launch, so the app asks for updates from the start.
        AppHarness.allowLocation();
        ActivityController<WhiteLabelMainActivity> controller = AppHarness.launch();
        WhiteLabelMainActivity activity = controller.get();

        // no fix yet: the code's own fallback shows a distance of 0
        assertNull(AppHarness.application().getLastKnownLocation());
        assertTrue(siteDetail(activity, "Brighton Pier Cafe").contains("0 miles"));

        // the first fix on Brighton's seafront arrives through the requested updates
        AppHarness.userAt(50.8190, -0.1366);
        AppHarness.settle();
        // The app backs out of the detail before reopening it, so the detail is built again with
        // the new fix.
        activity.onBackPressed();
        AppHarness.idleFor(2);
        assertTrue(siteDetail(activity, "Brighton Pier Cafe").contains("0.16 miles"));

        // back in the foreground, the sites search is made from there: nearest first
        controller.pause().stop();
        // restart() keeps the same activity and app rather than launching afresh, so the fix
        // already received is the one the search uses.
        controller.restart().resume();
        AppHarness.settle();
        // The order follows distance from the fix, so these two positions hold only for a fix near
        // Brighton.
        assertEquals("Brighton Pier Cafe", AppHarness.application().getDisplayableCache().getSites().get(0).getName());
        assertEquals("Greenwich Bakery", AppHarness.application().getDisplayableCache().getSites().get(1).getName());
    }

    /** Drawer → Locations → the site's marker → its info window; the detail's texts. */
    private static List<String> siteDetail(final WhiteLabelMainActivity activity, final String name) {
        return AppHarness.openSiteFromMap(activity, AppHarness.openLocator(activity), name);
    }
}
