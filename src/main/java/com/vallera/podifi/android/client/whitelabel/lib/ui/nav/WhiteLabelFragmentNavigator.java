package com.vallera.podifi.android.client.whitelabel.lib.ui.nav;

import android.app.Dialog;

import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav.NavigationDrawerInteractionHandler;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BrowseTabFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.ForgotPasswordFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.HeroImagesFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.LoginFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.LoyaltyDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.MyAccountFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.MyStuffTabFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.OfferDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.RegisterFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteLocatorFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WelcomeFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.LoyaltyTrailMapView;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ScreenResourceForwardingHandler;

/**
 * Combines the navigators of all fragments and views with the navigation
 * methods they share.
 */
public interface WhiteLabelFragmentNavigator extends NavigationDrawerInteractionHandler,
        BrowseTabFragment.BrowseTabFragmentNavigator, ForgotPasswordFragment.ForgotPasswordFragmentNavigator,
        HeroImagesFragment.HeroImagesFragmentNavigator, LoginFragment.LoginFragmentNavigator,
        LoyaltyDetailFragment.LoyaltyDetailFragmentNavigator, MyAccountFragment.MyAccountFragmentNavigator,
        MyStuffTabFragment.MyStuffTabFragmentNavigator, OfferDetailFragment.OfferDetailFragmentNavigator,
        RegisterFragment.RegisterFragmentNavigator, SiteDetailFragment.SiteDetailFragmentNavigator,
        SiteLocatorFragment.SiteLocatorFragmentNavigator, WelcomeFragment.WelcomeFragmentNavigator,
        LoyaltyTrailMapView.LoyaltyTrailMapViewNavigator, ScreenResourceForwardingHandler.ScreenResourceForwardingHandlerNavigator
{
    /**
     * Declared here so every screen can reach search, alerts, dialogs, home and welcome through
     * one navigator type.
     */
    void executeSearch(String searchQuery);

    /**
     * The alert carries one button whose label is supplied by the caller, so it has no default
     * text.
     */
    void showAlert(String title, String message, String buttonText);

    /**
     * Takes a dialog built by the caller, so the implementation only decides when and where it is
     * shown.
     */
    void showDialog(Dialog dialog);

    /**
     * Shows the home screen, which is always added to the back stack. When popPrevious is true,
     * the back stack is first popped back to, and including, an existing home entry if there is
     * one, so home is not stacked on top of itself; when false, nothing is popped.
     */
    void showHome(boolean popPrevious);

    void showWelcome();

}
