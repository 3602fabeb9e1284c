package com.vallera.podifi.android.client.whitelabel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BrowseFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.HeroImagesFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.MyAccountFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteLocatorFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WelcomeFragment;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.LoadOffersMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * The app's start (A1), its navigation drawer (A2) and leaving it for the background (A22), from
 * the launcher activity against the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteLabelStartTest {

    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        platform = AppHarness.startPlatform();
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void aNewUserStartsAtHomeFilledByTheConfigurationAndHeroSearches() {
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        final WhiteLabelApplication app = AppHarness.application();
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getDisplayableCache().getHeroImages().isEmpty();
            }
        });
        assertTrue(AppHarness.currentScreen(activity) instanceof HeroImagesFragment);
        assertTrue(app.getDisplayableCache().hasConfiguration());
                assertTrue(platform.requests().toString(), platform.requests().contains("POST /search -> 200"));
    }

    @Test
    public void aLoggedInUsersForegroundSyncFillsMyStuffAndTheDrawerSwitchesScreens() {
        AppHarness.login("ada@mail.example", "secret100");
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        final WhiteLabelApplication app = AppHarness.application();
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getDisplayableCache().getMyStuff().isEmpty();
            }
        });
        assertTrue(platform.requests().toString(), platform.requests().toString().contains("GET /incentifi/offerdelivery"));

        assertEquals(BrowseFragment.class, chooseInDrawer(activity, R.string.nav_drawer_sel_my_stuff));
        assertEquals(BrowseFragment.class, chooseInDrawer(activity, R.string.nav_drawer_sel_browse));
        assertEquals(SiteLocatorFragment.class, chooseInDrawer(activity, R.string.nav_drawer_sel_locations));
        assertEquals(MyAccountFragment.class, chooseInDrawer(activity, R.string.nav_drawer_sel_my_account));
        assertEquals(HeroImagesFragment.class, chooseInDrawer(activity, R.string.nav_drawer_sel_home));
    }

    @Test
    public void withNobodyLoggedInMyAccountAndMyStuffShowTheWelcomeScreen() {
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        assertEquals(WelcomeFragment.class, chooseInDrawer(activity, R.string.nav_drawer_sel_my_account));
        assertEquals(WelcomeFragment.class, chooseInDrawer(activity, R.string.nav_drawer_sel_my_stuff));
    }

    @Test
    public void goingToTheBackgroundSyncsAndAnOfferUsedMeanwhileLeavesTheWallet() throws Exception {
        AppHarness.login("ada@mail.example", "secret100");
        ActivityController<WhiteLabelMainActivity> controller = AppHarness.launch();
        // redeemed at the till while the app is open: the platform marks it used
        AppHarness.platformCall("ada@mail.example", "secret100", "PUT", "incentifi/offerdelivery/TX000100",
                "{\"status\":\"USED\",\"siteGroupKey\":\"sg-coffee\"}");

        controller.pause().stop();
        AppHarness.settle();
        // the sync on leaving brings the used offer down, and the wallet no longer shows it
        LoadOffersMessage wallet = AppHarness.await(new AppHarness.SdkCall<LoadOffersMessage>() {
            @Override
            public void call(final PodifiSdk sdk, final MessageListener<LoadOffersMessage> listener) {
                sdk.loadOffers(listener);
            }
        });
        assertEquals(2, wallet.getOffers().size());
    }

    /** Opens the drawer, taps the item with the label and returns the screen it shows. */
    private static Class<?> chooseInDrawer(final WhiteLabelMainActivity activity, final int label) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        ListView items = (ListView) activity.findViewById(R.id.left_drawer);
        String text = activity.getString(label);
        for (int i = 0; i < items.getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            if (text.equals(((TextView) row.findViewById(R.id.navmenuitem_label)).getText().toString())) {
                items.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                AppHarness.settle();
                return AppHarness.currentScreen(activity).getClass();
            }
        }
        throw new AssertionError("no drawer item " + text);
    }
}
