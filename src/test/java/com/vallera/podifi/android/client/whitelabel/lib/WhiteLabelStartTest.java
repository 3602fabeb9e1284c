/*
 * Drives the app through Robolectric against the platform server that setUp starts and tearDown
 * stops around each test. Each test launches the main activity through AppHarness, sometimes after
 * a login or a change to the platform's configuration. It then waits on the application's
 * displayable cache or reads the server's request log, and checks which fragment is on screen or
 * what the SDK reports. AppHarness.chooseInDrawer returns the fragment it leaves on screen, so
 * drawer assertions compare that fragment's class.
 */
package com.vallera.podifi.android.client.whitelabel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * The app's start, its navigation drawer and leaving it for the background, from
 * the launcher activity against the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteLabelStartTest {

    /**
     * Tests read the server's request log and change its state through this handle.
     */
    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        // Started before every test, and tearDown stops it again.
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
        // The hero images reach the cache some time after launch, so the test polls for them
        // before asserting the screen.
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getDisplayableCache().getHeroImages().isEmpty();
            }
        });
        assertTrue(AppHarness.currentScreen(activity) instanceof HeroImagesFragment);
        assertTrue(app.getDisplayableCache().hasConfiguration());
                // The request log is the failure message, so a missing search shows what was
                // requested instead.
                assertTrue(platform.requests().toString(), platform.requests().contains("POST /search -> 200"));
    }

    @Test
    public void thePlatformsLoginAtStartupSendsSomeoneNotLoggedInToTheWelcomeScreenOnTheNextStart() {
        platform.state().configure("whitelabel-channel", "loginAtStartup", "true");
        // One full create-to-destroy cycle runs with the flag set, and only the second launch is
        // checked, since the welcome screen is expected on the next start.
        AppHarness.launch().pause().stop().destroy();
        assertTrue(AppHarness.currentScreen(AppHarness.launch().get()) instanceof WelcomeFragment);
    }

    @Test
    public void aLoggedInUsersForegroundSyncFillsMyStuffAndTheDrawerSwitchesScreens() {
        // Logging in before the launch makes the app start as a logged-in user, which runs the
        // foreground sync.
        AppHarness.login("ada@mail.example", "secret100");
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        final WhiteLabelApplication app = AppHarness.application();
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getDisplayableCache().getMyStuff().isEmpty();
            }
        });
        // The sync is recognised by its GET on the offer-delivery path in the server's log.
        assertTrue(platform.requests().toString(), platform.requests().toString().contains("GET /incentifi/offerdelivery"));

        // Both My Stuff and Browse land on BrowseFragment, and the last choice returns to the home
        // screen.
        assertEquals(BrowseFragment.class, AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_stuff).getClass());
        assertEquals(BrowseFragment.class, AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse).getClass());
        assertEquals(SiteLocatorFragment.class, AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_locations).getClass());
        assertEquals(MyAccountFragment.class, AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account).getClass());
        assertEquals(HeroImagesFragment.class, AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_home).getClass());
    }

    @Test
    public void withNobodyLoggedInMyAccountAndMyStuffShowTheWelcomeScreen() {
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        // With no login, both account-bound entries show WelcomeFragment instead of their own
        // screens.
        assertEquals(WelcomeFragment.class, AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account).getClass());
        assertEquals(WelcomeFragment.class, AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_stuff).getClass());
    }

    @Test
    public void goingToTheBackgroundSyncsAndAnOfferUsedMeanwhileLeavesTheWallet() throws Exception {
        AppHarness.login("ada@mail.example", "secret100");
        ActivityController<WhiteLabelMainActivity> controller = AppHarness.launch();
        // redeemed at the till while the app is open: the platform marks it used
        AppHarness.platformCall("ada@mail.example", "secret100", "PUT", "incentifi/offerdelivery/TX000100",
                "{\"status\":\"USED\",\"siteGroupKey\":\"sg-coffee\"}");

        // Pausing and stopping sends the app to the background, which is what triggers the sync,
        // and settle lets the queued work run before the wallet is read.
        controller.pause().stop();
        AppHarness.settle();
        // the sync on leaving brings the used offer down, and the wallet no longer shows it
        LoadOffersMessage wallet = AppHarness.await(new AppHarness.SdkCall<LoadOffersMessage>() {
            @Override
            public void call(final PodifiSdk sdk, final MessageListener<LoadOffersMessage> listener) {
                sdk.loadOffers(listener);
            }
        });
        // This is the count expected once the sync has removed the offer marked USED on the
        // server.
        assertEquals(2, wallet.getOffers().size());
    }
}
