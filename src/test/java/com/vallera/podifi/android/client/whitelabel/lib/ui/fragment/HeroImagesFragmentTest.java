/*
 * Checks the home screen end to end: the platform's heroes laid out in the configured
 * homeScreenLayout, each hero's tap landing on its screen, the carousel's timed scrolling, dialogs
 * requested by a push, dialog removal when the activity is recreated, and recovery from a failed
 * load. Each test sets the shared activity field through AppHarness.launch. heroes and heroesShown
 * read that activity's window, so they work only after a launch. heroesShown waits until exactly
 * the expected number of clickable, shown hero tiles is present, then returns them keyed by hero
 * key in layout order.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.push.PushBundler;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.CenteringHorizontalScrollView;
import com.vallera.podifi.android.sdk.model.HeroImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * Home: the platform's hero images fill the home grid in the configured style, and tapping
 * a hero opens the screen its screen resource names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HeroImagesFragmentTest {

    private PlatformServer platform;
    /**
     * Set by each test's launch or recreate; every helper reads the window of this activity.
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
    public void heroesFillTheGridAndEachOpensItsScreen() {
        AppHarness.login("ada@mail.example", "secret100");
        activity = AppHarness.launch().get();
        // The map is a LinkedHashMap, so the printed key set follows layout order.
        Map<String, View> heroes = heroesShown(8);
        assertEquals("[hero-coffee, hero-trail, hero-food, hero-camden, hero-about, hero-map, hero-browse, hero-stuff]",
                heroes.keySet().toString());
        // 1plus2: a full-width row, then a row of two
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.fragment_heroimages_grid);
        // In the default layout, the first grid child holds a single image and the second holds a
        // second image slot, which makes a pair.
        assertTrue(grid.getChildAt(0).findViewById(R.id.fragment_heroimages_grid_item_iv) != null);
        assertTrue(grid.getChildAt(1).findViewById(R.id.fragment_heroimages_grid_item_iv2) != null);

        assertTap("hero-coffee", OfferDetailFragment.class, "Free coffee with any pastry");
        assertTap("hero-trail", LoyaltyDetailFragment.class, "South London food trail");
        assertTap("hero-food", BrowseFragment.class, "FOOD");
        assertTap("hero-camden", SiteDetailFragment.class, "Camden Juice Co");
        assertTap("hero-about", WebViewInfoFragment.class, "About us");
        assertTap("hero-map", SiteLocatorFragment.class, null);
        // Each assertTap returns home with Back, so the browse hero reopens the tab left by the
        // hero-food tap.
        assertTap("hero-browse", BrowseFragment.class, "FOOD"); // the tab last seen
        assertTap("hero-stuff", BrowseFragment.class, "MY STUFF");
    }

    @Test
    public void theListLayoutShowsOneHeroARow() {
        ViewGroup grid = launchWithLayout("list");
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNull(grid.getChildAt(i).findViewById(R.id.fragment_heroimages_grid_item_iv2));
        }
    }

    @Test
    public void theFullSizeLayoutShowsOneHeroThenPairs() {
        ViewGroup grid = launchWithLayout("1fullsize");
        assertNull(grid.getChildAt(0).findViewById(R.id.fragment_heroimages_grid_item_iv2));
        for (int i = 1; i < grid.getChildCount(); i++) {
            assertTrue(grid.getChildAt(i).findViewById(R.id.fragment_heroimages_grid_item_iv2) != null);
        }
    }

    @Test
    public void theHeroCarouselStopsWhenToldAndScrollsAgainAfterATouch() {
        Activity host = Robolectric.setupActivity(Activity.class);
        CenteringHorizontalScrollView carousel = (CenteringHorizontalScrollView) host.getLayoutInflater()
                .inflate(R.layout.fragment_heroimages_item_1fullsize_item1_scroller, null);
        LinearLayout items = (LinearLayout) carousel.findViewById(R.id.fragment_heroimages_item_1fullsize_item1_scroller_linearlayout);
        for (int i = 0; i < 3; i++) {
            // Three 300-wide children sit in a 300-wide carousel, so the only scroll positions are
            // 0, 300 and 600, each showing one whole item.
            items.addView(new View(host), new LinearLayout.LayoutParams(300, 100));
        }
        host.setContentView(carousel, new ViewGroup.LayoutParams(300, 100));
        carousel.startScrolling();
        // Idling 4600 ms is expected to advance the carousel by exactly one item width.
        idleMillis(4600);
        assertEquals(300, carousel.getScrollX());
        carousel.stopScrolling();
        idleMillis(9000);
        assertEquals(300, carousel.getScrollX());

        carousel.startScrolling();
        idleMillis(4600);
        assertEquals(600, carousel.getScrollX());
        // A down and an up at the same point make a tap; the following 9000 ms without movement
        // show that the touch stopped scrolling until startScrolling is called again.
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        idleMillis(9000);
        assertEquals(600, carousel.getScrollX());
        carousel.startScrolling();
        idleMillis(4600);
        // From the last item at 600, the next step wraps back to 0 rather than going past the end.
        assertEquals(0, carousel.getScrollX());
    }

    private static void idleMillis(final int millis) {
        // Moves the main looper's clock forward, running the tasks posted within that time, so
        // timed scrolling happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches with the home screen layout configured on the platform; the grid once all heroes show. */
    private ViewGroup launchWithLayout(final String layout) {
        // The layout is configured before launch, so the first load already uses it.
        platform.state().configure("whitelabel-channel", "homeScreenLayout", layout);
        activity = AppHarness.launch().get();
        heroesShown(8);
        return (ViewGroup) activity.findViewById(R.id.fragment_heroimages_grid);
    }

    @Test
    public void aScreenResourceAskingForADialogShowsItFirst() {
        activity = AppHarness.launch().get();
        // Dismiss keeps the home screen; Browse then opens the Browse screen on the Drink tab
        // named by the push.
        push("Dismiss");
        assertEquals(HeroImagesFragment.class, AppHarness.currentScreen(activity).getClass());
        push("Browse");
        assertEquals(BrowseFragment.class, AppHarness.currentScreen(activity).getClass());
        assertEquals("Drink", ((BrowseFragment) AppHarness.currentScreen(activity)).getSelectedTabName());
        // the dialog leaves nothing behind: Back goes home, and Back again leaves the app
        activity.onBackPressed();
        AppHarness.settle();
        assertEquals(HeroImagesFragment.class, AppHarness.currentScreen(activity).getClass());
        // A second Back from home finishes the activity, which shows that no dialog or pushed
        // screen was left on the back stack.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPrebuiltDialogIsClosedWhenTheScreenIsRecreated() {
        ActivityController<WhiteLabelMainActivity> controller = AppHarness.launch();
        activity = controller.get();
        // The navigator shows the dialog as a fragment tagged "dialog"; after recreate that
        // fragment must be gone and home must still be showing.
        activity.getNavigator().showDialog(new AlertDialog.Builder(activity).setMessage("Hello").create());
        AppHarness.settle();
        activity = controller.recreate().get();
        AppHarness.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(HeroImagesFragment.class, AppHarness.currentScreen(activity).getClass());
    }

    @Test
    public void aFailedLoadSaysSoAndPullToRefreshLoadsThem() throws Exception {
        // The platform is stopped before launch, so the first load fails with a toast and no
        // heroes; once the platform is restarted, pull-to-refresh must load all eight.
        AppHarness.stopPlatform();
        activity = AppHarness.launch().get();
        assertEquals("Could not refresh.", ShadowToast.getTextOfLatestToast());
        assertTrue(heroes().isEmpty());
        AppHarness.startPlatform();
        DiscoveryScreens.pullToRefresh(activity);
        heroesShown(8);
    }

    /** A push for the Drink tag that asks for a dialog; answers it with the named button. */
    private void push(final String button) {
        // Builds a push bundle for the tag-drink resource with requiresDialog set, then hands it
        // to the activity as if it had arrived.
        PushBundler.Builder builder = new PushBundler.Builder();
        builder.setScreen("TAG").setResource("tag-drink").setTitle("Happy hour").setMessage("Drinks for less")
                .setRequiresDialog(true);
        activity.checkHandlePush(PushBundler.fromBundle(builder.build()));
        AppHarness.settle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The dialog lives in the fragment tagged "dialog"; its window's decor view is searched
        // for the message and the buttons.
        View root = ((AlertDialogFragment) dialog).getDialog().getWindow().getDecorView();
        assertTrue(AppHarness.visibleTexts(root).contains("Drinks for less"));
        // Clicks every Button whose text equals the name given.
        for (View view : DiscoveryScreens.views(root)) {
            if (view instanceof Button && button.contentEquals(((Button) view).getText())) {
                view.performClick();
            }
        }
        AppHarness.settle();
    }

    private void assertTap(final String heroKey, final Class<? extends Fragment> screen, final String text) {
        heroesShown(8).get(heroKey).performClick();
        AppHarness.settle();
        // The hero key is the assertion message, so a failure names the hero that went wrong.
        assertEquals(heroKey, screen, AppHarness.currentScreen(activity).getClass());
        if (screen == BrowseFragment.class) {
            // the tab shown, as the tab strip writes it
            String tab = ((BrowseFragment) AppHarness.currentScreen(activity)).getSelectedTabName();
            // The selected tab name is upper-cased with Locale.US, as the tab strip shows it,
            // before it is compared.
            assertEquals(heroKey, text, tab.toUpperCase(java.util.Locale.US));
        } else if (text != null) {
            List<String> texts = AppHarness.visibleTexts(activity.getWindow().getDecorView());
            assertTrue(heroKey + " " + texts, texts.contains(text));
        }
        // Back returns to home, so the next assertTap finds the heroes again.
        activity.onBackPressed();
        AppHarness.settle();
    }

    private Map<String, View> heroesShown(final int count) {
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for an exact count, so both too few and too many tiles keep the wait
                // going.
                return heroes().size() == count;
            }
        });
        return heroes();
    }

    /** The tappable hero tiles on screen by hero key, in layout order. */
    private Map<String, View> heroes() {
        Map<String, View> heroes = new LinkedHashMap<String, View>();
        for (View view : DiscoveryScreens.views(activity.getWindow().getDecorView())) {
            // Only views that are tagged with a HeroImage, have a click listener and are shown
            // count; a repeated key replaces the earlier view but keeps the first position.
            if (view.getTag() instanceof HeroImage && view.hasOnClickListeners() && view.isShown()) {
                heroes.put(((HeroImage) view.getTag()).getHeroImageKey(), view);
            }
        }
        return heroes;
    }
}
