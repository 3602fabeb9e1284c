/*
 * Routes every screen change of the main activity through one FragmentManager. Callbacks from the
 * welcome, login, register, account, browse, detail and site screens, and results of push and hero
 * forwarding, each become a fragment transaction, a dialog or an external intent, and most also
 * send a Flurry event. Every screen switch goes through switchToFragment, which puts the new
 * fragment in R.id.fragment_container and pushes a back stack entry named by the fragment's simple
 * class name; the pop helpers rely on that naming. Hero clicks go to an injected
 * ScreenResourceForwardingHandler, whose outcome returns through the onScreenResourceForwarding
 * callbacks.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.nav;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.push.PushBundler;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.AlertDialogFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.AlertDialogFragment.AlertDialogResultListener;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BaseFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BrowseFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BrowseTabFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.DatePickerFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.DatePickerFragment.DatePickerListener;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.ForgotPasswordFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.HeroImagesFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.LoginFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.LoyaltyDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.MyAccountFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.OfferDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.RegisterFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteDetailFragment.SiteDetailSection;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteLocatorFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WebViewInfoFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WelcomeFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.LoyaltyTrailMapView;
import com.vallera.podifi.android.client.whitelabel.lib.utils.AppUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FlurryHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ScreenHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ScreenResourceForwardingHandler;
import com.vallera.podifi.android.client.whitelabel.lib.utils.TextUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;

import java.util.List;

public class WhiteLabelFragmentNavigatorImpl implements WhiteLabelFragmentNavigator{

	private static final String TAG = WhiteLabelFragmentNavigatorImpl.class.getSimpleName();
	/**
	 * Shared tag for alert dialogs, so showDialogAlert can look up the dialog fragment already
	 * registered under it and queue it for removal.
	 */
	private static final String DIALOG_TAG = "dialog";

	/**
	 * Runs all transactions and pops; the back stack entries it holds are named by fragment simple
	 * class name, which popStackToFragment and the duplicate check in switchToFragment search for.
	 */
	private final FragmentManager manager;
	private final WhiteLabelApplication application;
	private final WhiteLabelMainActivity activity;
	/**
	 * Not final because it is injected after construction; onHandleHeroClicked dereferences it
	 * with no null check, so it must be set before the first hero click.
	 */
	private ScreenResourceForwardingHandler screenResourceForwardingHandler;

	public WhiteLabelFragmentNavigatorImpl(FragmentManager manager, WhiteLabelApplication application,
			final WhiteLabelMainActivity activity) {
		this.manager = manager;
		this.application = application;
		this.activity = activity;
	}

	/**
	 * Sets the screen resource forwarding handler, post construction.
	 *
	 * @param screenResourceForwardingHandler the handler used to forward screen resources, e.g. on hero clicks.
	 */
	public void setScreenResourceForwardingHandler(final ScreenResourceForwardingHandler screenResourceForwardingHandler) {
		this.screenResourceForwardingHandler = screenResourceForwardingHandler;
	}

	/**
	 * Navigates to the welcome screen.
	 */
	@Override
	public void showWelcome() {
		// Goes through the replace path with the duplicate check, so showing welcome while a
		// welcome entry is on top pops that entry first and leaves a single one.
		switchToFragmentReplace(new WelcomeFragment());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showHome(final boolean popPrevious) {
		// The optional pop and the replace both run inside this Runnable handed to
		// ViewUtils.runOnUiThread, in that order, so the new home fragment is pushed only after
		// the old home entry and everything above it are gone.
		ViewUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Showing home!");
				if(popPrevious) {
					// popStackToHome is inclusive: with a stack of HeroImagesFragment,
					// BrowseFragment, OfferDetailFragment all three entries are popped and a
					// single fresh home entry is then pushed. If no home entry exists, nothing is
					// popped.
					popStackToHome();
				}
				switchToFragmentReplace(new HeroImagesFragment());
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeSearch(final String query) {
		// The top back stack entry is popped first when it is already a BrowseTabFragment, so
		// repeated searches replace the results screen rather than stacking one entry per query.
		switchToFragment(
				BrowseTabFragment.newInstance(query),
				true, /* replacing current fragment */
				true); /* attempt the discard of previous browse fragment */
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWelcomeLoginClicked() {
		switchToFragmentReplace(new LoginFragment());
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.LOGIN_CLICKED, WelcomeFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWelcomeRegisterClicked() {
		// Without configured registration fields the user gets a toast and stays on the current
		// screen; the analytics event below is sent in both branches.
		if (TextUtils.isEmptyOrNull(application.getDisplayableCache().getConfiguration().getRegistrationFields())) {
			Toast.makeText(application, R.string.reg_page_no_fields, Toast.LENGTH_SHORT).show();
		} else {
			switchToFragmentReplace(new RegisterFragment());
		}
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.REGISTER_CLICKED, WelcomeFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWelcomeFacebookLoginComplete() {
		// With login enforced at startup the whole stack, including the welcome and login entries,
		// is cleared first so back from home cannot reach them; showHome(true) then pops any home
		// entry left before pushing a new one.
		if (application != null && application.getPreferences().isEnforcingLoginOnStartup()) {
			clearStack();
		}
		showHome(true);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.FB_LOGIN_CLICKED, WelcomeFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWelcomeConfirmConsumerDevice(AlertDialogResultListener listener) {
		showConfirmDevice(listener);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.CONFIRM_DEVICE, WelcomeFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWelcomeConfirmConsumerDeviceNotAllowed() {
		showAlert(
				R.string.loginregister_confirm_device_title_failed,
				R.string.loginregister_confirm_device_not_allowed_msg,
				R.string.loginregister_confirm_dismiss);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWelcomeTermsAndConditionsClicked() {
		Log.d(TAG, "onWelcomeTermsAndConditionsClicked");
		String title = application.getString(R.string.terms_and_conditions_title);
		String tandcs = application.getDisplayableCache().getConfiguration().getTermsAndConditions();
		// A null or empty configured URL falls back to the copy bundled in the app assets; the web
		// view opens with refreshable false.
		if (tandcs == null || tandcs.length() == 0) {
			tandcs = "file:///android_asset/terms_and_conditions.html";
		}
		showWebView(title, tandcs, false);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.TERMS_AND_CONDITIONS, WelcomeFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWelcomePrivacyPolicyClicked() {
		Log.d(TAG, "onWelcomePrivacyPolicyClicked");
		String title = application.getString(R.string.privacy_title);
		String privacy = application.getDisplayableCache().getConfiguration().getPrivacy();
		// Same fallback rule as terms and conditions: a null or empty configured privacy URL is
		// replaced by the bundled asset page.
		if (privacy == null || privacy.length() == 0) {
			privacy = "file:///android_asset/privacy.html";
		}
		showWebView(title, privacy, false);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.PRIVACY, WelcomeFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onForgotPasswordComplete() {
		// Finishing password recovery returns to welcome through the replace path rather than
		// popping back to an earlier entry.
		showWelcome();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoginForgotPasswordClicked() {
		// Replace path with duplicate check, so pressing forgot password twice in a row leaves one
		// ForgotPasswordFragment entry.
		switchToFragmentReplace(new ForgotPasswordFragment());
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.FORGOT_PASSWORD_CLICKED, LoginFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoginConfirmConsumerDevice(AlertDialogResultListener listener) {
		showConfirmDevice(listener);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.CONFIRM_DEVICE, LoginFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoginComplete() {
		// Same rule as the Facebook path: enforced login clears the stack, then home is shown with
		// the old home entry popped.
		if (application != null && application.getPreferences().isEnforcingLoginOnStartup()) {
			clearStack();
		}
		showHome(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoginConfirmConsumerDeviceNotAllowed() {
		showAlert(
				R.string.loginregister_confirm_device_title_failed,
				R.string.loginregister_confirm_device_not_allowed_msg,
				R.string.loginregister_confirm_dismiss);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRegisterCancelClicked() {
		// Adds on top instead of replacing and skips the duplicate check, so the register fragment
		// stays in the container and on the back stack beneath the new welcome screen.
		switchToFragment(new WelcomeFragment());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRegisterConfirmConsumerDevice(AlertDialogResultListener listener) {
		showConfirmDevice(listener);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.CONFIRM_DEVICE, RegisterFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRegisterUpdateComplete() {
		// Non-inclusive pop back to the MyAccountFragment entry, so the account screen is on top
		// again after a profile edit; when no such entry exists nothing is popped.
		popStackToFragment(MyAccountFragment.class.getSimpleName(), false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRegisterComplete() {
		if (application != null && application.getPreferences().isEnforcingLoginOnStartup()) {
			clearStack();
		}
		// A new registration ends like a login: stack cleared under enforced login, then home with
		// the previous home entry popped.
		showHome(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRegisterConfirmConsumerDeviceNotAllowed() {
		showAlert(
				R.string.loginregister_confirm_device_title_failed,
				R.string.loginregister_confirm_device_not_allowed_msg,
				R.string.loginregister_confirm_dismiss);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNavDrawerHomeSelected() {
		// False keeps the back stack, so back from home returns to the screen the drawer was
		// opened on.
		showHome(false);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.MENU_CLICKED, null).loc(HeroImagesFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNavDrawerMyStuffSelected() {
		switchToMyStuff();
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.MENU_CLICKED, null).loc(BrowseFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNavDrawerBrowseSelected() {
		switchToBrowse();
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.MENU_CLICKED, null).loc(BrowseFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNavDrawerLocationsSelected() {
		switchToSiteLocator(false);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.MENU_CLICKED, null).loc(SiteLocatorFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNavDrawerMyAccountSelected() {
		// The account screen requires a logged-in consumer; otherwise the welcome screen is shown
		// in its place.
		switchCheckLoginReplace(new MyAccountFragment());
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.MENU_CLICKED, null).loc(MyAccountFragment.class).send();
	}

	/**
	 * Helper method to navigate to the required fragment, whilst ensuring
	 * the user is logged in. If the user is not logged in the welcome fragment
	 * is displayed.
	 *
	 * @param fragment the fragment to navigate to.
	 */
	private void switchCheckLoginReplace(final Fragment fragment) {
		// A null consumer from the application counts as logged out.
		if(application.getConsumer() != null) {
			switchToFragmentReplace(fragment);
		}
		else {
			switchToFragmentReplace(new WelcomeFragment());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMyAccountPreLogout(AlertDialogResultListener listener) {
		// The listener receives the user's answer; logging out itself happens outside this class,
		// which is told the result through onMyAccountLogoutComplete.
		showLogoutAlert(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMyAccountLogoutComplete() {
		Log.d(TAG, "on my account logout complete!");
		// With login enforced, logout clears every entry and lands on welcome; otherwise the user
		// continues at home with the old home entry popped.
		if (application != null && application.getPreferences().isEnforcingLoginOnStartup()) {
			clearStack();
			showWelcome();
		} else {
			showHome(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMyAccountTermsAndConditionsClicked() {
		String title = application.getString(R.string.terms_and_conditions_title);
		String tandcs = application.getDisplayableCache().getConfiguration().getTermsAndConditions();
		if (tandcs == null || tandcs.length() == 0) {
			tandcs = "file:///android_asset/terms_and_conditions.html";
		}
		showWebView(title, tandcs, false);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.TERMS_AND_CONDITIONS, MyAccountFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMyAccountPrivacyPolicyClicked() {
		String title = application.getString(R.string.privacy_title);
		String privacy = application.getDisplayableCache().getConfiguration().getPrivacy();
		if (privacy == null || privacy.length() == 0) {
			privacy = "file:///android_asset/privacy.html";
		}
		showWebView(title, privacy, false);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.PRIVACY, MyAccountFragment.class).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMyAccountUpdateProfileClicked() {
		// Profile editing reuses RegisterFragment; onRegisterUpdateComplete later pops back to the
		// account entry beneath it.
		switchToFragmentReplace(new RegisterFragment());
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.UPDATE_PROFILE, MyAccountFragment.class).send();
	}

	@Override
	public void onMyAccountNotificationSettingsChanged(boolean enabled) {
		// Analytics only: the flag is recorded as the string "true" or "false" and no navigation
		// follows.
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SETTINGS_CHANGED, MyAccountFragment.class)
				.attr("notificationsEnabled", enabled ? "true" : "false").send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingStarted() {
		// Shows a spinner on the current top fragment; each forwarding outcome callback below
		// turns it off again.
		setProgressShown(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingShowDialog(
			final AlertDialogResultListener pushDialogAlertListener,
			final PushBundler pushBundler) {

		// The checks run in order and the first match picks the positive label, so a screen
		// passing more than one test gets the earliest; a screen matching none gets the generic
		// label. The negative label is always the dismiss string.
		ScreenHelper sh = new ScreenHelper(pushBundler.getScreen());
		String okButtonLabel;
		if(sh.isWallet()) {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_wallet);
		}
		else if(sh.isOffer()) {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_offer);
		}
		else if(sh.isWeb()) {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_web);
		}
		else if(sh.isBrowse()) {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_browse);
		}
		else if(sh.isBrowseTag()) {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_browse_tag);
		}
		else if(sh.isHome()) {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_home);
		}
		else if(sh.isLoyalty()) {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_loyalty);
		}
		else {
			okButtonLabel = application.getString(R.string.push_receiver_dialog_generic);
		}

		String negButtonLabel = application.getString(R.string.push_receiver_dialog_dismiss);

		// Routed through showDialogAlert, so with the card view notifications flag set this
		// becomes a notification rather than a modal dialog.
		showDialogAlert(
				pushDialogAlertListener,
				pushBundler.getTitle(),
				pushBundler.getMessage(),
				okButtonLabel,
				negButtonLabel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToWebView(final String title, final String url) {
		// Progress is hidden before the switch so it is not left running on the fragment being
		// replaced.
		setProgressShown(false);

		showWebView(title, url, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToFacebook(final String title, final String url) {


		//first try the facebook app, otherwise fall back to the web view
		Intent fbIntent = AppUtils.launchInFacebookApp(application, url);
		// When AppUtils returns no intent, the flag stays false and the link opens in the in-app
		// web view instead.
		boolean launchedInFacebook = false;
		if(fbIntent != null) {
			activity.startActivity(fbIntent);
			launchedInFacebook = true;
		}

		//if not launched within the facebook app, then show the web version of the facebook link
		if(!launchedInFacebook) {
			showWebView(title, url, true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToTwitter(final String title, final String url) {


		//first try the twitter app, otherwise fall back to the web view
		Intent twitterIntent = AppUtils.launchInTwitterApp(application, url);
		// Progress is hidden before either branch, since both the Twitter app and the web view
		// fallback end the forwarding.
		setProgressShown(false);

		if(twitterIntent != null) {
			Log.d(TAG, "Starting activity with twitter url:" + url);
			// startActivity throws ActivityNotFoundException when nothing can handle the intent;
			// the catch then falls back to the web view, as for a null intent.
			try {
				activity.startActivity(twitterIntent);
			}
			catch(final Exception exp) {
				Log.e(TAG, "Could not launch twitter url, no app installed?", exp);
				showWebView(title, url, true);
			}
		}
		else {
			//if not launched within the twitter app
			showWebView(title, url, true);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToWallet() {
		setProgressShown(false);
		// Wallet forwarding opens the my stuff screen, which shows welcome instead when no
		// consumer is logged in.
		switchToMyStuff();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToLoyalty(
			final PodifiResourceDisplayable displayable) {
		setProgressShown(false);
		// Loyalty and offer forwarding share the type dispatch in
		// switchToPodifiResourceDisplayableDetail with no showSite override.
		switchToPodifiResourceDisplayableDetail(displayable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToOfferView(
			final PodifiResourceDisplayable displayable) {
		setProgressShown(false);
		switchToPodifiResourceDisplayableDetail(displayable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToHome() {
		setProgressShown(false);
		// Forwarded home keeps the back stack, unlike the login and logout flows, which pop the
		// old home entry.
		showHome(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToBrowse() {
		setProgressShown(false);
		switchToBrowse();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToBrowseTag(final Tag tag) {
		setProgressShown(false);
		// Only the tag's name reaches the browse screen.
		switchToBrowse(tag);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToSite(
			final PodifiResourceDisplayable displayable) {
		setProgressShown(false);

		// Opens site detail with the defaults: no barcode, my stuff and also-available sections
		// both on.
		switchToSiteDetail(displayable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingToSiteLocator() {
		setProgressShown(false);
		switchToSiteLocator(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingFailed() {
		setProgressShown(false);
		// Only hides progress and logs; the user stays on the current screen and sees no message.
		Log.d(TAG, "onScreenResourceForwardingFailed");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenResourceForwardingDialogCancelled() {
		setProgressShown(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onHeroClicked(final HeroImage hero) {
		// Progress goes on first; when the handler reports success it stays on until an
		// onScreenResourceForwarding callback turns it off, and when it reports failure it is
		// turned off here.
		setProgressShown(true);
		final boolean handled = onHandleHeroClicked(hero);
		if (!handled) {
			Log.w(TAG, "does not seem to have been able to handle hero forwarding, progress disable");
			setProgressShown(false);
		}
		// The HERO_CLICKED event is sent whether or not forwarding was handled.
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.HERO_CLICKED, HeroImagesFragment.class).attr(hero).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMyStuffTabItemClicked(
			final PodifiResourceDisplayable displayable) {
		switchToPodifiResourceDisplayableDetail(displayable);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.RESOURCE_CLICKED, BrowseFragment.class).attr(displayable).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMyStuffTabItemDeleteClicked(
			final PodifiResourceDisplayable displayable) {
		// Only records analytics; no navigation or dialog follows.
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.DELETE_OFFER, BrowseFragment.class).attr(displayable).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBrowseTabItemClicked(
			final PodifiResourceDisplayable displayable) {
		switchToPodifiResourceDisplayableDetail(displayable);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.RESOURCE_CLICKED, BrowseTabFragment.class).attr(displayable).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBrowseTabSaveClicked(final PodifiResourceDisplayable displayable) {
		// The event follows the displayable: offers record SAVE_OFFER, anything else SAVE_LOYALTY.
		FlurryHelper.get(
				displayable.isOffer() ? FlurryHelper.PodifiFlurryEvent.SAVE_OFFER : FlurryHelper.PodifiFlurryEvent.SAVE_LOYALTY, BrowseTabFragment.class)
				.attr(displayable).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBrowseTabDeleteClicked(final PodifiResourceDisplayable displayble) {
		// Analytics only, the same DELETE_OFFER event as the my stuff tab but tagged with
		// BrowseTabFragment.
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.DELETE_OFFER, BrowseTabFragment.class).attr(displayble).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBrowseTabForwardToWelcomeScreen() {
		switchToFragmentReplace(new WelcomeFragment());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onOfferDetailSaveWhileNotLoggedInClicked(final Offer offer) {
		// Saving needs an account, so the welcome screen is shown; the SAVE_OFFER event is still
		// recorded.
		showWelcome();
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SAVE_OFFER, OfferDetailFragment.class).attr(offer).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onOfferDetailDeleteClicked(final Offer offer) {
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.DELETE_OFFER, OfferDetailFragment.class).attr(offer).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onOfferDetailSaveClicked(final Offer offer) {
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SAVE_OFFER, OfferDetailFragment.class).attr(offer).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onOfferDetailCallSiteClicked(Offer offer, final Site site, AlertDialogResultListener listener) {
		// Only shows the call prompt; the listener receives the user's answer and no call is
		// placed here.
		showCallAlert(listener);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.CALL_SITE, OfferDetailFragment.class).attr(offer).attr(site).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onOfferDetailNavigateToSiteClicked(Offer offer, final Site site) {
		showNavigateToSite(site);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.NAVIGATE_SITE, OfferDetailFragment.class).attr(offer).attr(site).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onOfferDetailPodifiResourceDisplayableClicked(final Offer offer, final PodifiResourceDisplayable displayable) {
		switchToPodifiResourceDisplayableDetail(displayable);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SHOW_SITE, OfferDetailFragment.class).attr(offer).attr(displayable).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoyaltyDetailSaveClicked(final LoyaltyScheme loyalty) {
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SAVE_LOYALTY, LoyaltyDetailFragment.class).attr(loyalty).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoyaltyDetailSaveWhileNotLoggedInClicked(
			final LoyaltyScheme loyalty) {
		// Same flow as the offer case: welcome is shown and the SAVE_LOYALTY event is recorded
		// anyway.
		showWelcome();
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SAVE_LOYALTY, LoyaltyDetailFragment.class).attr(loyalty).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSiteLocatorSiteDetailClicked(final Site site) {
		// Wraps the site as a displayable and opens site detail with the default arguments.
		switchToSiteDetail(PodifiResourceDisplayable.newInstance(site));
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SHOW_SITE, SiteLocatorFragment.class).attr(site).send();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSiteDetailPodifiResourceDisplayableClicked(final SiteDetailSection section, final PodifiResourceDisplayable displayable) {
		// Boolean.FALSE is passed as showSite for offers; other callers pass null and get
		// OfferDetailFragment's plain newInstance. Loyalty schemes and sites ignore the value.
		switchToPodifiResourceDisplayableDetail(displayable, Boolean.FALSE);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.RESOURCE_CLICKED, SiteDetailFragment.class).locCtx(section).attr(displayable).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSiteDetailCallSiteClicked(final Site site, AlertDialogResultListener listener) {
		showCallAlert(listener);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.CALL_SITE, SiteDetailFragment.class).attr(site).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSiteDetailNavigateToSiteClicked(final Site site) {
		// Hands off to the maps intent in showNavigateToSite, then records NAVIGATE_SITE with the
		// site.
		showNavigateToSite(site);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.NAVIGATE_SITE, SiteDetailFragment.class).attr(site).send();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoyaltyTrailMapViewSiteClicked(final Site site, final String barcodeStr) {
		// From the trail map the barcode string is passed on, and both the my stuff and
		// also-available flags are false.
		switchToSiteDetail(PodifiResourceDisplayable.newInstance(site), barcodeStr, false, false);
		FlurryHelper.get(FlurryHelper.PodifiFlurryEvent.SHOW_SITE, LoyaltyDetailFragment.class).locCtx(LoyaltyTrailMapView.class).attr(site).send();
	}

	/**
	 * Performs logic to handle hero clicked.
	 *
	 * @param image the hero that was clicked.
	 * @return true if hero has been handled, false if hero was not handled and this component should
	 *         handle it as if it had failed.
	 */
	private boolean onHandleHeroClicked(final HeroImage image) {
		Log.d(TAG, "Handling hero clicked: " + image);
		// A null screen enum becomes a null name instead of throwing; the other nulls and the
		// false flag go to the handler unchanged.
		final String screenName = image.getScreen() != null ? image.getScreen().name() : null;
		final String resource = image.getResource();
		final String screenTitle = image.getScreenTitle();

		// Returns the handler's verdict; false makes onHeroClicked hide progress at once.
		return this.screenResourceForwardingHandler.forwardResource(
				false,
				screenName,
				null,
				resource,
				null,
				screenTitle,
				null,
				null);
	}

	/**
	 * Resolves the three resource IDs to strings and delegates; with no listener and no negative
	 * label the alert has a single button.
	 */
	public void showAlert(final int title, final int message, final int posButton) {
		String titleStr = application.getString(title);
		String messageStr = application.getString(message);
		String posButtonStr = application.getString(posButton);

		showAlert(titleStr, messageStr, posButtonStr);
	}

	@Override
	public void showAlert(final String title, final String message, final String posButton) {
		showDialogAlert(null, title, message, posButton, null);
	}

	private void showDatePicker(DatePickerListener listener, int year, int month) {
		DialogFragment newFragment = DatePickerFragment.newInstance(listener, month, year);
		newFragment.show(manager, "datePicker");
	}

	/**
	 * Resolves all four resource IDs, so callers of this overload get a two-button prompt whose
	 * answer goes to listener.
	 */
	private void showDialogAlert(final AlertDialogResultListener listener, final int title, final int text, final int posButton, final int negButton) {
		Log.d(TAG, "Showing confirm fragment alert!");
		String titleStr = application.getString(title);
		String textStr = application.getString(text);
		String posButtonStr = application.getString(posButton);
		String negButtonStr = application.getString(negButton);

		showDialogAlert(listener, titleStr, textStr, posButtonStr, negButtonStr);
	}

	/**
	 * Helper method used to show the specified parameters in a dialog alert,
	 * or in a notification when the cardview notifications feature is enabled.
	 * @param listener
	 * @param title
	 * @param text
	 * @param posButton
	 * @param negButton
	 */
	private void showDialogAlert(final AlertDialogResultListener listener, final String title, final String text, final String posButton, final String negButton) {
		//cardview - show a notification instead of a dialog
		if(activity.getResources().getBoolean(R.bool.feature_cardview_notifications)) {
			// In notification mode the title is not passed on; only text, button labels and
			// listener reach the activity.
			activity.showNotification(text, posButton, negButton, listener);
		}
		else {
			// Any fragment already tagged DIALOG_TAG is queued for removal in ft, which is
			// committed after the new dialog's own show call under the same tag.
			FragmentTransaction ft = manager.beginTransaction();
			Fragment prev = manager.findFragmentByTag(DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			int styleNum = application.getResources().getInteger(R.integer.generic_dialog_style_num);
			DialogFragment newFragment = AlertDialogFragment.newInstance(listener, styleNum, title, text, posButton, negButton);
			// Non-cancelable, so back presses and outside touches do not dismiss it; the listener
			// is reached only through the buttons.
			newFragment.setCancelable(false);
			newFragment.show(manager, DIALOG_TAG);
			ft.commit();
		}
	}

	private void showConfirmDevice(final AlertDialogResultListener listener) {
		showDialogAlert(listener, R.string.loginregister_confirm_device_title, R.string.loginregister_confirm_device_msg,
				R.string.loginregister_confirm_yes, R.string.loginregister_confirm_no);
	}

	/**
	 * Web views use the replace path, so two consecutive web views leave one back stack entry.
	 */
	private void showWebView(final String title, final String url, boolean refreshable) {
		switchToFragmentReplace(WebViewInfoFragment.newInstance(title, url, refreshable));
	}

	private void setProgressShown(final boolean shown) {
		if(manager != null) {
			manager.getBackStackEntryCount();
			// The last fragment in the manager's list is taken as the current screen; null entries
			// and non-BaseFragment fragments are skipped, and a null manager or empty list makes
			// this a no-op.
			final List<Fragment> fragmentList = manager.getFragments();
			if(fragmentList != null) {
				final int size = fragmentList.size();
				if(size > 0) {
					final Fragment fragment = fragmentList.get(size - 1);
					if(fragment != null && BaseFragment.class.isInstance(fragment)) {
						final BaseFragment baseFragment = (BaseFragment) fragment;
						if(shown) {
							baseFragment.showProgress("Navigator progress");
						}
						else {
							baseFragment.hideProgress();
						}
					}
				}
			}
		}
	}

	private void switchToFragmentReplace(final Fragment fragment) {
		switchToFragment(fragment, true, true);
	}

	private void switchToFragment(final Fragment fragment) {
		switchToFragment(fragment, false);
	}

	private void switchToFragment(final Fragment fragment, final boolean replace) {
		switchToFragment(fragment, replace, false);
	}

	private void switchToFragment(final Fragment fragment, final boolean replace, final boolean resumeIfExists) {
		Log.d(TAG, "Switching to fragment:" + fragment.getClass().getSimpleName() + " replace:" + replace);
		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		String stackName = fragment.getClass().getSimpleName();
		//if the top back stack entry is the same fragment type, pop it so the same fragment
		//does not appear multiple times in a row in the stack
		if(resumeIfExists) {
			// Only the top entry is compared: with HeroImagesFragment then WebViewInfoFragment on
			// the stack, a new web view pops the old one first, but with WebViewInfoFragment below
			// BrowseFragment it just stacks. The pop is immediate so the new transaction starts
			// from the shortened stack.
			int count = manager.getBackStackEntryCount();
			if(count > 0) {
				FragmentManager.BackStackEntry bse = manager.getBackStackEntryAt(count - 1);
				Log.d(TAG, "Got back stack entry name:" + bse.getName());
				if (stackName.equals(bse.getName())) {
					manager.popBackStackImmediate();
					Log.d(TAG, "Popping back stack!");
				}
			}
		}

		FragmentTransaction transaction = manager.beginTransaction();
		// replace removes every fragment in the container before adding the new one; add leaves
		// them in place beneath it.
		if(replace) {
			transaction.replace(R.id.fragment_container, fragment);
		}
		else {
			transaction.add(R.id.fragment_container, fragment);
		}

		// Every switch is recorded, so back undoes it; the simple class name is the key searched
		// later by popStackToFragment.
		transaction.addToBackStack(stackName);

		// commit only schedules the transaction, so the fragment is not yet attached when this
		// method returns.
		transaction.commit();
	}

	private void switchToPodifiResourceDisplayableDetail(PodifiResourceDisplayable displayable, final Boolean showSite) {
		// Type checks run loyalty, offer, site in that order; a displayable matching none of them
		// causes no navigation.
		if(displayable.isLoyaltyScheme()) {
			switchToFragmentReplace(LoyaltyDetailFragment.newInstance(displayable));
		}
		else if(displayable.isOffer()) {
			if(showSite != null) {
				switchToFragmentReplace(OfferDetailFragment.newInstance(displayable, showSite.booleanValue()));
			}
			else {
				switchToFragmentReplace(OfferDetailFragment.newInstance(displayable));
			}
		}
		else if(displayable.isSite()) {
			switchToSiteDetail(displayable);
		}
	}

	/**
	 * Helper to switch to the podifi resource displayable detail, using the
	 * correct fragment for the displayable type.
	 *
	 * @param displayable the displayable being rendered, an offer, loyalty scheme or site
	 */
	private void switchToPodifiResourceDisplayableDetail(PodifiResourceDisplayable displayable) {
		// Null showSite selects OfferDetailFragment's default newInstance.
		this.switchToPodifiResourceDisplayableDetail(displayable, null);
	}

	private void switchToMyStuff() {
		String titleMyStuff = application.getString(R.string.fragment_title_my_stuff);
		// My stuff is a BrowseFragment built with the my stuff title and, like the account screen,
		// requires a logged-in consumer.
		switchCheckLoginReplace(BrowseFragment.newInstance(titleMyStuff));
	}

	private void switchToBrowse() {
		switchToFragmentReplace(BrowseFragment.newInstance());
	}

	private void switchToBrowse(Tag tag) {
		switchToFragmentReplace(BrowseFragment.newInstance(tag.getName()));
	}

	private void switchToSiteDetail(final PodifiResourceDisplayable disp) {
		// Defaults: no barcode, my stuff and also-available sections enabled.
		switchToSiteDetail(disp, null, true, true);
	}

	private void switchToSiteDetail(final PodifiResourceDisplayable disp, final String barcode, final boolean showMyStuff, final boolean showAlsoAvailable) {
		switchToFragmentReplace(SiteDetailFragment.newInstance(disp, barcode, showMyStuff, showAlsoAvailable));
	}

	private void switchToSiteLocator(boolean useLastSavedLocation) {
		// The starting value differs from ConnectionResult.SUCCESS, so if the check throws, the
		// error branch runs. Both callers in this class pass useLastSavedLocation false.
		int availableVal = 8; //assume failure if the availability check itself fails
		try {
			availableVal = GooglePlayServicesUtil.isGooglePlayServicesAvailable(application);
			Log.d(TAG, "Is Google play services installed and up-to-date:" + (availableVal == ConnectionResult.SUCCESS) );
		}
		catch(final Exception exp) {
			Log.e(TAG, "Could not check for google play services available", exp);
		}
		final boolean isGoogelPlayServiceToDate = (availableVal == ConnectionResult.SUCCESS);
		if(!isGoogelPlayServiceToDate) {
			// The activity receives the status code, and the locator is not opened.
			activity.handleGooglePlayErrorCommunication(availableVal);
		}
		else {
			switchToFragmentReplace(SiteLocatorFragment.newInstance(useLastSavedLocation));
		}
	}

	private void clearStack() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry immediately, leaving only
		// fragments added outside the back stack.
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void popStackToHome() {
		popStackToFragment(HeroImagesFragment.class.getSimpleName(), true);
	}

	private boolean popStackToFragment(final String name, final boolean inclusive) {
		Log.d(TAG, "Popping to fragment:" + name);
		int count = manager.getBackStackEntryCount();
		boolean found = false;
		// The scan only decides whether the name exists, so an absent name returns false without
		// touching the stack.
		for (int i = 0; i < count; i++) {
			FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
			Log.d(TAG, "Back stack entry:" + entry + " name:" + entry.getName());
			// Entries added with a null name are skipped here.
			if (entry.getName() != null && entry.getName().equals(name)) {
				found = true;
				break;
			}
		}

		if (found) {
			Log.d(TAG, "Popping immediately to the:" + name);
			try {
				// Inclusive also pops the named entry; 0 leaves it on top. Any throwable from the
				// pop, such as IllegalStateException after state has been saved, is logged and
				// swallowed, and found is still returned as true.
				boolean popped = manager.popBackStackImmediate(name, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
				Log.d(TAG, "Popped:" + popped);
			}
			catch (Throwable t) {
				Log.e(TAG, "Caught throwable", t);
			}
			Log.d(TAG, "Popped!");
		}
		return found;
	}

	@Override
	public void showDialog(Dialog dialog) {
		// Unlike showDialogAlert, this removes no earlier dialog under DIALOG_TAG and ignores the
		// card view flag.
		DialogFragment newFragment = AlertDialogFragment.newInstance(dialog);
		newFragment.show(manager, DIALOG_TAG);
	}

	private void showLogoutAlert(AlertDialogResultListener listener) {
		showDialogAlert(listener, R.string.fragment_my_account_logout_prompt_title, R.string.fragment_my_account_logout_prompt_message,
				R.string.fragment_my_account_logout_prompt_button_ok, R.string.fragment_my_account_logout_prompt_button_cancel);
	}

	private void showCallAlert(AlertDialogResultListener listener) {
		showDialogAlert(listener, R.string.fragment_sitedetail_call_prompt_title, R.string.fragment_sitedetail_call_prompt_message,
				R.string.fragment_sitedetail_call_prompt_button_ok, R.string.fragment_sitedetail_call_prompt_button_cancel);
	}

	private void showNavigateToSite(final Site site) {
		// The destination is the site's latitude and longitude joined by a comma, e.g. 51.5 and
		// -0.12 give 51.5,-0.12; the URL is handed to whichever app takes ACTION_VIEW. The site's
		// location must be non-null.
		Location loc = site.getLocation();
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?daddr=" + loc.getLatitude() + "," + loc.getLongitude()));
		activity.startActivity(intent);
	}
}
