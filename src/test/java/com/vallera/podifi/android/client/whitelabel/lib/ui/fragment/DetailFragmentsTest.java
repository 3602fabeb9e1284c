/*
 * Drives the offer, site and loyalty detail screens of a launched WhiteLabelMainActivity, reaching
 * each one from a home hero, a browse tab, the my-stuff list or a linked site. Each test then
 * checks the shown texts, the intents started, the toasts, and the records the PlatformServer
 * keeps for the user. setUp starts a fresh platform and tearDown stops it, so every test begins
 * from the platform's seeded deliveries and balances. The helpers walk the window's view tree
 * depth first and match only shown views. tapText, tapHero and tapOptIn then click and call
 * AppHarness.settle, so the next read sees the screen the tap led to.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.LoyaltyTrailMapView;
import com.vallera.podifi.android.client.whitelabel.lib.utils.OfferUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.Offer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * Offer detail and loyalty scheme detail, reached from the app's start as a user
 * does (a hero, browse, my stuff, a linked site), against the platform stand-in. The window is
 * tall so that every section of a detail is laid out and can be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1800dp")
public class DetailFragmentsTest {

    /**
     * The user key under which the platform files this user's deliveries and balances;
     * state().deliveries and state().balances are read with it.
     */
    private static final String ADA = "U000100";

    /**
     * Replaced in each setUp; read after taps to see which deliveries, balances and requests the
     * app's actions produced.
     */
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
        // Login and position are set before launch, so the activity starts with a logged-in user
        // and a known location.
        AppHarness.login("ada@mail.example", "secret100");
        AppHarness.userAt(51.5080, -0.1281);
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        tapHero(activity, "OFFER");
        assertTrue(AppHarness.currentScreen(activity) instanceof OfferDetailFragment);
        // texts returns every visible text in tree order, so this list fixes both the order of the
        // sections and that nothing else is shown.
        assertEquals(Arrays.asList("Free coffee with any pastry", "Soho Coffee Bar W1D 4TQ", "0.42 miles",
                "Description", "Buy any pastry and get a regular coffee free.",
                "Where", "Soho Coffee Bar", "12 Old Compton Street Soho London W1D 4TQ", "0.42 miles",
                "Terms and conditions", "One per customer per visit. Not to be used with any other offer.",
                "Offer", "Redeem", "Share"), texts(activity));

        // share, with two apps on the phone that take text
        for (String app : new String[] {"com.example.gmail", "com.example.twitter"}) {
            // Each ResolveInfo is registered for an ACTION_SEND text/plain intent, so the package
            // manager reports two apps that can take the shared text.
            ResolveInfo sharer = new ResolveInfo();
            sharer.activityInfo = new ActivityInfo();
            sharer.activityInfo.packageName = app;
            sharer.activityInfo.name = app + ".Share";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        }
        tapText(activity, "Share");
        // Share starts a chooser whose EXTRA_INTENT is the share intent; package and text are
        // joined into one string so a failure shows both.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.gmail I just saved an offer at Soho Coffee Bar.", first.getPackage() + " " + first.getStringExtra(Intent.EXTRA_TEXT));

        // On an offer that is already saved, the opt-in button removes it: the user's first
        // delivery turns DELETED and the my-stuff cache drops offer-coffee.
        tapOptIn(activity);
        assertEquals("The offer has been removed.", ShadowToast.getTextOfLatestToast());
        assertEquals("DELETED", platform.state().deliveries(ADA).get(0).path("status").asText());
        assertEquals(null, myStuffItem("offer-coffee"));

        tapOptIn(activity);
        assertEquals("The offer has been saved.", ShadowToast.getTextOfLatestToast());
        // The new delivery is expected at index 3, and its transactionId must equal the one in the
        // my-stuff cache, which shows the cache took the platform's answer.
        ObjectNode saved = platform.state().deliveries(ADA).get(3);
        assertEquals("offer-coffee AVAILABLE", saved.path("offer").path("offerKey").asText() + " " + saved.path("status").asText());
        assertEquals(saved.path("transactionId").asText(), myStuffItem("offer-coffee").getObject(Offer.class).getTransactionId());
    }

    @Test
    public void offersSiteIsCalledNavigatedToAndOpensItsLinkedItemsAndJoiningWhileLoggedOutOpensWelcome() {
        // No login here, so the later join attempt must be turned away before it reaches the
        // platform.
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        tapHero(activity, "OFFER");
        // The first shown view with the call icon's id, which is on the site row of the offer
        // detail.
        View call = viewWithId(activity, R.id.list_item_podifiresourcedisplayable_iv_call);
        call.performClick();
        AppHarness.settle();
        // The call icon first asks for confirmation; only the dialog's positive button leads to
        // the ACTION_DIAL intent checked below.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.visibleTexts(prompt.getWindow().getDecorView()).contains("Do you want to call this location?"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:020 7946 0001", dial.getAction() + " " + dial.getData());

        viewWithId(activity, R.id.list_item_podifiresourcedisplayable_iv_navigate).performClick();
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?daddr=51.5136,-0.1318", navigate.getAction() + " " + navigate.getData());

        // Climbs from the call icon to the view whose parent is the ExpandableListView, the row
        // itself, so the click opens the site rather than the icon's action.
        View row = call;
        while (!(row.getParent() instanceof ExpandableListView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppHarness.settle();
        assertTrue(AppHarness.currentScreen(activity) instanceof SiteDetailFragment);
        assertTrue(texts(activity).containsAll(Arrays.asList("Soho Coffee Bar", "Also available here", "Coffee card")));
        tapText(activity, "Coffee card");
        assertTrue(AppHarness.currentScreen(activity) instanceof LoyaltyDetailFragment);

        // While logged out, joining opens WelcomeFragment and no POST to consumerpoints is among
        // the recorded requests.
        viewWithId(activity, R.id.list_item_podifiresourcedisplayable_directOptin).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.currentScreen(activity) instanceof WelcomeFragment);
        assertFalse(platform.requests().toString().contains("POST /fortifi/consumerpoints"));
    }

    @Test
    public void offerWithHoursShowsWhenItIsAvailableAndSavingWhileLoggedOutOpensWelcome() {
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        tapText(activity, "Food");
        tapText(activity, "20% off weekday lunch");
        assertTrue(AppHarness.currentScreen(activity) instanceof OfferDetailFragment);
        // The slice runs from "When" to "Terms and conditions", both included, so only the hours
        // section is compared; the two weekend days have no hours and read "Not available".
        List<String> texts = texts(activity);
        assertEquals(Arrays.asList("When", "Available at these times:", "Monday", "11:00 - 15:00", "Tuesday", "11:00 - 15:00",
                "Wednesday", "11:00 - 15:00", "Thursday", "11:00 - 15:00", "Friday", "11:00 - 15:00",
                "Saturday", "Not available", "Sunday", "Not available", "Terms and conditions"),
                texts.subList(texts.indexOf("When"), texts.indexOf("Terms and conditions") + 1));

        viewWithId(activity, R.id.list_item_podifiresourcedisplayable_directOptin).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.currentScreen(activity) instanceof WelcomeFragment);
        // Saving while logged out must not send any offer delivery request.
        assertFalse(platform.requests().toString().contains("/offerdelivery"));
    }

    @Test
    public void savingAnOfferUsedBeforeAnswersAlreadyIssued() throws Exception {
        AppHarness.login("ada@mail.example", "secret100");
        // Issues the offer through the platform API and marks it USED before the app launches, so
        // the app's later save meets an existing used delivery.
        String issued = AppHarness.platformCall("ada@mail.example", "secret100", "POST", "incentifi/offer/offer-seaside/offerdelivery", "{}");
        // Keeps only the captured transactionId value; if the pattern does not match, replaceAll
        // leaves the whole response unchanged.
        String transactionId = issued.replaceAll(".*\"transactionId\":\"([^\"]+)\".*", "$1");
        AppHarness.platformCall("ada@mail.example", "secret100", "PUT", "incentifi/offerdelivery/" + transactionId, "{\"status\":\"USED\",\"siteGroupKey\":\"sg-seaside\"}");
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        tapText(activity, "Food");
        tapText(activity, "Seaside fish and chips");
        tapOptIn(activity);
        assertEquals("You have already saved this offer.", ShadowToast.getTextOfLatestToast());
        // The save is answered as already issued: delivery 3 stays USED and no fifth delivery is
        // created.
        assertEquals("USED", platform.state().deliveries(ADA).get(3).path("status").asText());
        assertEquals(4, platform.state().deliveries(ADA).size());
    }

    @Test
    public void withPodsOffSavedItemsShowTheirBarcodesAndTheCardItsStamps() throws Exception {
        // With pods off, saved items show their code and barcode in place of Redeem.
        platform.state().configure("whitelabel-channel", "podsEnabled", "false");
        AppHarness.login("ada@mail.example", "secret100");
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        tapHero(activity, "OFFER");
        assertTrue(texts(activity).contains("COFFEE1"));
        assertFalse(texts(activity).contains("Redeem"));
        BitmapDrawable barcode = (BitmapDrawable) ((ImageView) viewWithId(activity, R.id.fragment_offer_detail_list_group_barcode_iv)).getDrawable();
        // The barcode bitmap must be wider than it is tall.
        assertTrue(barcode.getBitmap().getWidth() > barcode.getBitmap().getHeight());

        // outside its hours (weekdays 11:00 to 15:00) a saved offer shows why there is no code
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_browse);
        tapText(activity, "Food");
        tapText(activity, "20% off weekday lunch");
        tapOptIn(activity);
        // Works out whether London time now falls on a weekday from 11:00 up to, but not
        // including, 15:00. For example, 14:59 is minute 899, which is open, while 15:00 is minute
        // 900, which is closed. The expected text then depends on the moment the test runs.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean open = now.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && now.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
                && minute >= 11 * 60 && minute < 15 * 60;
        assertTrue(texts(activity).contains(open ? "LUNCH20" : "Only available at the times shown"));

        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_stuff);
        tapText(activity, "Coffee card");
        assertTrue(AppHarness.currentScreen(activity) instanceof LoyaltyDetailFragment);
        // The card shows 3 / 8, matching the three stamps checked below.
        assertEquals(Arrays.asList("3", "/", "8", "Coffee card", "Soho Coffee Bar W1D 4TQ", "0 miles", " LB00 0100",
                "Description", "Collect eight stamps, get a coffee free.",
                "Terms and conditions", "One stamp per visit. Stamps have no cash value.", "Loyalty card"), texts(activity));
        // Each grid child's stamp image maps to "x" when it has no colour filter and "o" when it
        // has one; the first three must have none and the other five must have one.
        GridView stamps = (GridView) viewWithId(activity, R.id.loyalty_stamp_template_simple_grid);
        StringBuilder card = new StringBuilder();
        for (int i = 0; i < stamps.getChildCount(); i++) {
            ImageView stamp = (ImageView) stamps.getChildAt(i).findViewById(R.id.loyalty_stamp_template_simple_item_iv);
            card.append(stamp.getDrawable().getColorFilter() == null ? "x" : "o");
        }
        assertEquals("xxxooooo", card.toString());
    }

    @Test
    public void anOffersHoursAreReadInItsOwnTimeZone() throws Exception {
        // six hours from UTC, so the offer's hours, around its own local time now, exclude UTC's
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Sets the offer six hours away from UTC, on the side that keeps the hours in range. For
        // utcHour 9, offset 6 gives 14:00–17:00 in Etc/GMT-6, which is UTC+6, so the local hour 15
        // is inside while UTC's 9 is not. For utcHour 20, offset -6 gives 13:00–16:00 in
        // Etc/GMT+6, local hour 14. The hours always stay between 05 and 19.
        int offset = utcHour < 12 ? 6 : -6;
        String hours = String.format(Locale.US, "[{\"startTime\": \"%02d:00\", \"endTime\": \"%02d:00\"}]",
                utcHour + offset - 1, utcHour + offset + 2);
        StringBuilder week = new StringBuilder();
        for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            // Joins each day's JSON entry with a comma only after the first, giving a valid object
            // body.
            week.append(week.length() == 0 ? "" : ", ").append('"').append(day).append("\": ").append(hours);
        }
        // The zone sign is inverted because Etc/GMT-6 means six hours ahead of UTC; the JSON is
        // read with the time-zone mapper before conversion to an Offer.
        OfferResource offer = ResourceUtils.getTimezoneMapper().readValue("{\"timeZone\": \"Etc/GMT" + (offset > 0 ? "-6" : "+6")
                + "\", \"availability\": {" + week + "}}", OfferResource.class);
        assertTrue(OfferUtils.isAvailableAtCurrentHour(ResourceUtils.asOffer(offer)));
    }

    @Test
    public void joiningATrailShowsItsMapAndATappedSiteOpensWithTheBarcode() {
        AppHarness.login("ada@mail.example", "secret100");
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        tapHero(activity, "LOYALTY");
        assertTrue(AppHarness.currentScreen(activity) instanceof LoyaltyDetailFragment);
        assertTrue(texts(activity).containsAll(Arrays.asList("South London food trail", "Visit the three kitchens in order.",
                "One stamp per visit. Stamps have no cash value.")));
        // find returns null when no shown view has the id, so the map is absent or hidden until
        // the trail is joined.
        assertEquals(null, viewWithId(activity, R.id.fragment_loyalty_detail_map));

        tapOptIn(activity);
        assertEquals("The loyalty card has been saved.", ShadowToast.getTextOfLatestToast());
        // The joined trail's balance is expected second in the user's balances, after the one
        // already there.
        String transactionId = platform.state().balances(ADA).get(1).path("transactionId").asText();
        assertEquals("loyalty-food-trail", platform.state().balances(ADA).get(1).path("loyaltyScheme").path("loyaltySchemeKey").asText());
        LoyaltyTrailMapView map = (LoyaltyTrailMapView) viewWithId(activity, R.id.fragment_loyalty_detail_map);
        StringBuilder markers = new StringBuilder();
        for (int i = 0; i < map.getChildCount(); i++) {
            int colour = ((ColorDrawable) map.getChildAt(i).getBackground()).getColor();
            // Each marker's content description is its site name; the test takes the one exact
            // background colour as the next stop, and any other colour as later.
            markers.append(map.getChildAt(i).getContentDescription()).append(colour == 0xFF00FF00 ? " next; " : " later; ");
        }
        assertEquals("South Bank Kitchen next; Camden Juice Co later; Greenwich Bakery later; ", markers.toString());

        // After the first marker is clicked, the shown site name is tapped to open that site's
        // detail.
        map.getChildAt(0).performClick();
        tapText(activity, "South Bank Kitchen");
        assertTrue(AppHarness.currentScreen(activity) instanceof SiteDetailFragment);
        // The site detail shows the balance's transactionId as its code, split after four
        // characters with a leading space; for example, "ABCD1234" is shown as " ABCD 1234".
        assertTrue(texts(activity).contains(" " + transactionId.substring(0, 4) + " " + transactionId.substring(4)));
    }

    @Test
    public void joiningACardJoinedElsewhereAnswersAlreadyJoined() throws Exception {
        AppHarness.login("ada@mail.example", "secret100");
        WhiteLabelMainActivity activity = AppHarness.launch().get();
        tapHero(activity, "LOYALTY");
        // Joins through the platform API after the detail is already open, so the app's own join
        // meets an existing balance; the count stays at 2.
        AppHarness.platformCall("ada@mail.example", "secret100", "POST", "fortifi/consumerpoints", "{\"loyaltyScheme\":{\"loyaltySchemeKey\":\"loyalty-food-trail\"}}");
        tapOptIn(activity);
        assertEquals("You already have this loyalty card.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, platform.state().balances(ADA).size());
    }

    // ---------------------------------------------------------------- helpers

    private static PodifiResourceDisplayable myStuffItem(final String key) {
        // A linear search of the cached my-stuff items by key; it returns null when the key is
        // absent, which the removal test relies on.
        for (PodifiResourceDisplayable item : AppHarness.application().getDisplayableCache().getMyStuff()) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    private static List<String> texts(final WhiteLabelMainActivity activity) {
        return AppHarness.visibleTexts(activity.getWindow().getDecorView());
    }

    private static void tapHero(final WhiteLabelMainActivity activity, final String screen) {
        // Matches views tagged with a HeroImage whose screen, turned to a string, equals the one
        // asked for; String.valueOf turns a null screen into "null" and avoids a
        // NullPointerException.
        final Match hero = new Match() {
            @Override
            public boolean matches(final View view) {
                return view.getTag() instanceof HeroImage && screen.equals(String.valueOf(((HeroImage) view.getTag()).getScreen()));
            }
        };
        // Heroes show only after they load, so this waits until a matching view is shown before
        // clicking the first one found in depth-first order.
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), hero) != null;
            }
        });
        find(activity.getWindow().getDecorView(), hero).performClick();
        AppHarness.settle();
    }

    /** Taps the shown text: the tab, row, item or window that holds it and takes clicks. */
    private static void tapText(final WhiteLabelMainActivity activity, final String text) {
        View view = find(activity.getWindow().getDecorView(), new Match() {
            @Override
            public boolean matches(final View view) {
                return view instanceof TextView && text.contentEquals(((TextView) view).getText());
            }
        });
        // Climbs from the text to the nearest view that has its own click listener, or to a direct
        // child of an AdapterView, whichever comes first.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // List rows are clicked through performItemClick, so the AdapterView's item listener runs
        // with the row's position and id, as a real tap would.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        AppHarness.settle();
    }

    /** Taps the save/remove button on the detail's header and waits for the platform's answer. */
    private static void tapOptIn(final WhiteLabelMainActivity activity) {
        // Remembers the latest toast text before the click, so the wait below ends only when the
        // platform's answer produces a new toast.
        final CharSequence before = ShadowToast.getTextOfLatestToast();
        viewWithId(activity, R.id.list_item_podifiresourcedisplayable_directOptin).performClick();
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares by reference rather than by content, so the wait ends once the latest
                // toast's text object changes.
                return ShadowToast.getTextOfLatestToast() != before;
            }
        });
        AppHarness.settle();
    }

    /**
     * The first shown view with the id, in depth-first order, or null when none is shown.
     */
    private static View viewWithId(final WhiteLabelMainActivity activity, final int id) {
        return find(activity.getWindow().getDecorView(), new Match() {
            @Override
            public boolean matches(final View view) {
                return view.getId() == id;
            }
        });
    }

    private interface Match {
        boolean matches(View view);
    }

    /**
     * Searches depth first in pre-order. A view matches only if isShown, which also needs every
     * ancestor to be visible, so views under a hidden parent never match even though the search
     * still descends into them.
     */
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
