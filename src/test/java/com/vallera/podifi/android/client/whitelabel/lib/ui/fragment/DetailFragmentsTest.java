package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.Offer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.platform.PlatformServer;

/**
 * Offer detail (A14) and loyalty scheme detail (A15), reached from the app's start as a user
 * does, against the platform stand-in. The window is tall so every section is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1800dp")
public class DetailFragmentsTest {

    private static final String ADA = "U000100";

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
    public void savedOfferShowsItsSectionsAndIsRemovedAndSavedAgain() {
        AppHarness.login("ada@mail.example", "secret100");
        standAt(51.5080, -0.1281);
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        tapHero(activity, "OFFER");
        assertTrue(AppHarness.currentScreen(activity) instanceof OfferDetailFragment);
        assertEquals(list("Free coffee with any pastry", "Soho Coffee Bar W1D 4TQ", "0.42 miles",
                "Description", "Buy any pastry and get a regular coffee free.",
                "Where", "Soho Coffee Bar", "12 Old Compton Street Soho London W1D 4TQ", "0.42 miles",
                "Terms and conditions", "One per customer per visit. Not to be used with any other offer.",
                "Offer", "Redeem"), texts(activity));

        tapOptIn(activity);
        assertEquals("The offer has been removed.", ShadowToast.getTextOfLatestToast());
        assertEquals("DELETED", delivery("TX000100").path("status").asText());
        assertEquals(null, myStuffKeyed("offer-coffee"));

        tapOptIn(activity);
        assertEquals("The offer has been saved.", ShadowToast.getTextOfLatestToast());
        ObjectNode saved = platform.state().deliveries(ADA).get(3);
        assertEquals("offer-coffee AVAILABLE", saved.path("offer").path("offerKey").asText() + " " + saved.path("status").asText());
        assertEquals(saved.path("transactionId").asText(), myStuffKeyed("offer-coffee").getObject(Offer.class).getTransactionId());
    }

    // ---------------------------------------------------------------- helpers

    private static List<String> list(final String... texts) {
        return java.util.Arrays.asList(texts);
    }

    private ObjectNode delivery(final String transactionId) {
        for (ObjectNode delivery : platform.state().deliveries(ADA)) {
            if (transactionId.equals(delivery.path("transactionId").asText())) {
                return delivery;
            }
        }
        return null;
    }

    private static PodifiResourceDisplayable myStuffKeyed(final String key) {
        for (PodifiResourceDisplayable item : AppHarness.application().getDisplayableCache().getMyStuff()) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /** Taps the save/remove button on the detail's header and waits for the platform's answer. */
    private static void tapOptIn(final WhiteLabelMainActivity activity) {
        final CharSequence before = ShadowToast.getTextOfLatestToast();
        find(activity.getWindow().getDecorView(), new Match() {
            @Override
            public boolean matches(final View view) {
                return view.getId() == R.id.list_item_podifiresourcedisplayable_directOptin;
            }
        }).performClick();
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != before;
            }
        });
        AppHarness.settle();
    }

    private static void standAt(final double latitude, final double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) AppHarness.application().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static List<String> texts(final WhiteLabelMainActivity activity) {
        return AppHarness.visibleTexts(activity.getWindow().getDecorView());
    }

    private static void tapHero(final WhiteLabelMainActivity activity, final String screen) {
        View hero = find(activity.getWindow().getDecorView(), new Match() {
            @Override
            public boolean matches(final View view) {
                return view.getTag() instanceof HeroImage && screen.equals(String.valueOf(((HeroImage) view.getTag()).getScreen()));
            }
        });
        hero.performClick();
        AppHarness.settle();
    }

    private interface Match {
        boolean matches(View view);
    }

    private static View find(final View view, final Match match) {
        if (view.isShown() && match.matches(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
