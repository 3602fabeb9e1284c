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

import com.fasterxml.jackson.databind.JsonNode;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BrowseFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.HeroImagesFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.MyAccountFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteLocatorFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WelcomeFragment;
import com.vallera.podifi.android.lib.persistence.impl.CachingDatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.LoadOffersMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;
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
    public void goingToTheBackgroundSendsAUsedOfferAndLeavesItOutOfTheWallet() {
        AppHarness.login("ada@mail.example", "secret100");
        ActivityController<WhiteLabelMainActivity> controller = AppHarness.launch();
        // as a redemption at a pod leaves it: USED, with a local validation not yet sent
        final CachingDatabaseHandler db = new CachingDatabaseHandler(AppHarness.application());
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !db.isLoading();
            }
        });
        OfferDeliveryResource offer = (OfferDeliveryResource) db.getOfferProvider().getOffer("TX000100");
        OfferDeliveryValidationResource validation = new OfferDeliveryValidationResource();
        validation.setStatus(OfferStatus.USED);
        validation.setSynchronizationState(SynchronizationState.LOCAL);
        validation.setPodMacAddress("C4:7C:8D:00:00:01");
        validation.setValidatedOn(new Date());
        offer.addValidation(validation);
        offer.setStatus(OfferStatus.USED);
        offer.setSynchronizationState(SynchronizationState.LOCAL);
        db.update(offer);

        controller.pause().stop();
        waitForDelivery("TX000100", "USED");
        // the cleanup after that sync loads the wallet, where the used offer no longer shows
        LoadOffersMessage wallet = AppHarness.await(new AppHarness.SdkCall<LoadOffersMessage>() {
            @Override
            public void call(final PodifiSdk sdk, final MessageListener<LoadOffersMessage> listener) {
                sdk.loadOffers(listener);
            }
        });
        assertEquals(2, wallet.getOffers().size());
    }

    private void waitForDelivery(final String transactionId, final String status) {
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (JsonNode delivery : platform.state().deliveries("U000100")) {
                    if (transactionId.equals(delivery.path("transactionId").asText())) {
                        return status.equals(delivery.path("status").asText());
                    }
                }
                return false;
            }
        });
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
