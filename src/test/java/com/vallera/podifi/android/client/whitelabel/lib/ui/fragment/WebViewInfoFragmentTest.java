/*
 * Checks that the terms and privacy entries on the welcome screen (signed out) and on the
 * my-account screen (signed in), and a web hero on the start screen, open the web view screen with
 * the right action bar title and page address from the stub platform. launch waits until the app
 * config holds a privacy value before a test taps anything. assertPage taps an entry, checks the
 * title and the web view's last loaded URL, goes back, and checks that the same screen class is
 * current again. The hero test gives the web view's shadow a followed link and a page history, so
 * the first back moves the web view back a page and only the second leaves the screen.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.sdk.model.HeroImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * Info pages from the app's start: terms and privacy from the welcome and my-account screens and a
 * hero's web link open in the web view with their titles; back walks the page history first.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewInfoFragmentTest {

    /**
     * Its url() is the prefix of every expected page address.
     */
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
    public void termsAndPrivacyFromTheWelcomeScreen() {
        // Launched signed out, so my account opens the welcome screen, as the instanceof check
        // confirms.
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        assertTrue(AppHarness.currentScreen(activity) instanceof WelcomeFragment);

        assertPage(activity.findViewById(R.id.welcome_page_terms_button), R.string.terms_and_conditions_title, "pages/terms");
        assertPage(activity.findViewById(R.id.welcome_page_privacy_button), R.string.privacy_title, "pages/privacy");
    }

    @Test
    public void termsAndPrivacyFromMyAccount() {
        // Logged in before launch, so the same drawer entry opens the my-account screen instead of
        // the welcome screen.
        AppHarness.login("ada@mail.example", "secret100");
        launch();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        assertTrue(AppHarness.currentScreen(activity) instanceof MyAccountFragment);

        assertPage(activity.findViewById(R.id.myaccount_tandcs), R.string.terms_and_conditions_title, "pages/terms");
        assertPage(activity.findViewById(R.id.myaccount_privacy), R.string.privacy_title, "pages/privacy");
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp") // tall enough that the web hero is laid out
    public void heroWebLinkOpensWithItsTitleAndBackWalksThePageHistoryFirst() {
        AppHarness.login("ada@mail.example", "secret100");
        launch();
        // The heroes load after launch, so the test waits until a shown, clickable view tagged
        // with the hero-about hero exists.
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hero(activity.getWindow().getDecorView(), "hero-about") != null;
            }
        });
        hero(activity.getWindow().getDecorView(), "hero-about").performClick();
        AppHarness.settle();
        // The hero's title becomes the action bar title, and its web link becomes the loaded page.
        assertEquals("About us", activity.getSupportActionBar().getTitle().toString());
        WebView webView = webView();
        assertEquals(platform.url() + "pages/about", shadowOf(webView).getLastLoadedUrl());

        // the user follows a link on the page; the shadow keeps no history of its own, so the
        // entries a web view holds then (the page shown, the link) are put in
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, platform.url() + "pages/terms");
        // About is pushed first and terms second, so terms is the current entry and about is one
        // step back.
        shadowOf(webView).pushEntryToHistory(platform.url() + "pages/about");
        shadowOf(webView).pushEntryToHistory(platform.url() + "pages/terms");
        AppHarness.settle();
        assertEquals(platform.url() + "pages/terms", shadowOf(webView).getLastLoadedUrl());

        // The first back stays on the web view screen and moves the web view back to the about
        // page.
        activity.onBackPressed();
        AppHarness.settle();
        assertTrue(AppHarness.currentScreen(activity) instanceof WebViewInfoFragment);
        assertEquals(platform.url() + "pages/about", webView.getUrl());

        // With no page before about in the history, the second back leaves for the hero screen.
        activity.onBackPressed();
        AppHarness.settle();
        assertTrue(AppHarness.currentScreen(activity) instanceof HeroImagesFragment);
    }

    /**
     * Waits until getPrivacy returns a value, which the tests take as the app config having loaded
     * before terms or privacy is tapped.
     */
    private void launch() {
        activity = AppHarness.launch().get();
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHarness.application().getAppConfig().getPrivacy() != null;
            }
        });
    }

    /** Taps the entry, reads the page's title and address, and goes back to the entry's screen. */
    private void assertPage(final View entry, final int title, final String page) {
        // Records the current screen's class before the tap, so the back step can be checked to
        // return to the same kind of screen.
        Class<?> from = AppHarness.currentScreen(activity).getClass();
        entry.performClick();
        AppHarness.settle();
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle().toString());
        assertEquals(platform.url() + page, shadowOf(webView()).getLastLoadedUrl());
        activity.onBackPressed();
        AppHarness.settle();
        assertEquals(from, AppHarness.currentScreen(activity).getClass());
    }

    /**
     * Reads the web view of whatever screen is current, so it has to be called while the web view
     * screen is showing.
     */
    private WebView webView() {
        return (WebView) AppHarness.currentScreen(activity).getView().findViewById(R.id.info_page_content_webview);
    }

    /**
     * Depth-first search for a shown, clickable view tagged with the hero whose key matches; it
     * returns null when there is none, and the wait in the hero test keeps checking until it does
     * not.
     */
    private static View hero(final View view, final String heroKey) {
        if (view.getTag() instanceof HeroImage && heroKey.equals(((HeroImage) view.getTag()).getHeroImageKey())
                && view.hasOnClickListeners() && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = hero(((ViewGroup) view).getChildAt(i), heroKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
