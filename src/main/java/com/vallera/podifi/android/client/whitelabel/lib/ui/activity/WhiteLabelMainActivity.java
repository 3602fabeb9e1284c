package com.vallera.podifi.android.client.whitelabel.lib.ui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.bt.BeaconScanningService;
import com.vallera.podifi.android.client.whitelabel.lib.push.PodifiNotificationBuilder;
import com.vallera.podifi.android.client.whitelabel.lib.push.PushBundler;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav.NavigationDrawerConfigHolder;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav.NavigationDrawerHelper;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.AlertDialogFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BaseFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.nav.WhiteLabelFragmentNavigator;
import com.vallera.podifi.android.client.whitelabel.lib.ui.nav.WhiteLabelFragmentNavigatorImpl;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ScreenResourceForwardingHandler;

/**
 * The app's single activity. It hosts every screen as a fragment in its container, owns the
 * navigator, the navigation drawer and the action bar, tells the application when the app comes
 * to the foreground and goes to the background, and takes search queries and pushes.
 */
public class WhiteLabelMainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG = WhiteLabelMainActivity.class.getSimpleName();

    /** Marks an intent whose extras are a push bundle. */
    private static final String EXTRA_PUSH = "com.vallera.podifi.android.client.whitelabel.lib.extra.PUSH";

    private WhiteLabelApplication application;
    /**
     * The single navigator; held here strongly because every other holder keeps it weakly.
     */
    private WhiteLabelFragmentNavigatorImpl navigator;
    private ScreenResourceForwardingHandler screenResourceForwardingHandler;
    private NavigationDrawerHelper navigationDrawerHelper;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ActionBarHelper actionBarHelper;
    /**
     * A push that arrived after the state was saved; forwarded once the activity resumes.
     */
    private PushBundler pendingPush;

    /**
     * Intent that opens the activity and forwards the given push bundle.
     */
    public static Intent getIntent(final Context ctx, final Bundle extras) {
        final Intent intent = new Intent(ctx, WhiteLabelMainActivity.class);
        // The extras are copied first; handleIntent later passes all of them, minus the marker, to
        // PushBundler.
        intent.putExtras(extras);
        intent.putExtra(EXTRA_PUSH, true);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        application = (WhiteLabelApplication) getApplication();
        // Before the first foreground call, which binds the beacon service that reads it.
        application.setActivity(this);
        final BeaconScanningService beaconScanningService = application.getBeaconScanningService();
        if (beaconScanningService != null) {
            beaconScanningService.setActivity(this);
        }
        // The builder stays null when push could not be set up.
        final PodifiNotificationBuilder pushNotificationBuilder = application.getPushNotificationBuilder();
        if (pushNotificationBuilder != null) {
            pushNotificationBuilder.setActivity(this);
        }

        // Created before the drawer helper and the forwarding handler, which both take it.
        navigator = new WhiteLabelFragmentNavigatorImpl(getSupportFragmentManager(), application, this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawerHelper = new NavigationDrawerHelper(application, navigator, drawerLayout);
        final NavigationDrawerConfigHolder navConf = navigationDrawerHelper.getNavConf();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, navConf.getDrawerOpenDesc(), navConf.getDrawerCloseDesc());
        drawerLayout.addDrawerListener(drawerToggle);
        navigationDrawerHelper.setDrawerToggle(drawerToggle);

        actionBarHelper = new ActionBarHelper(getSupportActionBar(), navigationDrawerHelper);
        actionBarHelper.setShowDrawerToggle(true);

        screenResourceForwardingHandler = new ScreenResourceForwardingHandler(navigator, application.getSdk(),
                application.getDisplayableCache());
        navigator.setScreenResourceForwardingHandler(screenResourceForwardingHandler);

        // Keeps the up arrow in step with the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // After recreation the fragment manager restores the screens and the intent was handled.
        if (savedInstanceState == null) {
            showFirstScreen();
            handleIntent(getIntent());
        }
    }

    /**
     * With login enforced on startup, someone not logged in starts at the welcome screen; everyone
     * else starts at home.
     */
    private void showFirstScreen() {
        if (application.getPreferences().isEnforcingLoginOnStartup() && application.getConsumer() == null) {
            navigator.showWelcome();
        } else {
            navigator.showHome(false);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent() returns the latest intent and not the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Forwards a push carried by the intent, or runs its search.
     */
    private void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra(EXTRA_PUSH, false)) {
            // Handled once: a later recreation must not forward it again.
            intent.removeExtra(EXTRA_PUSH);
            checkHandlePush(PushBundler.fromBundle(intent.getExtras()));
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(TAG, "Search: " + query);
            // Saved under the provider's authority and mode so that it appears as a suggestion
            // later.
            new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE)
                    .saveRecentQuery(query, null);
            navigator.executeSearch(query);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        application.onApplicationForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        application.onApplicationBackground();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the saved state is restored, so the indicator matches the restored drawer
        // state.
        drawerToggle.syncState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingPush != null) {
            // Cleared before forwarding, so the push is forwarded only once.
            final PushBundler pb = pendingPush;
            pendingPush = null;
            screenResourceForwardingHandler.forwardResource(pb);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        navigationDrawerHelper.handleOnPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * While the drawer indicator shows, the home button opens the drawer; otherwise the screens
     * get the item first and an unhandled home button goes back.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like back, drawer and screen handling included.
        onBackPressed();
        return true;
    }

    /**
     * Back closes an open drawer, then lets the screen handle it, then leaves the app from the
     * last screen, since each screen, the first included, is an entry on the back stack.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            navigationDrawerHelper.closeDrawer();
            return;
        }
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) {
            return;
        }
        // Popping the only entry would leave an empty container, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    public WhiteLabelFragmentNavigator getNavigator() {
        return navigator;
    }

    /**
     * While the drawer indicator is hidden, the up arrow shows when there is a screen to go back
     * to.
     */
    public void shouldDisplayHomeUp() {
        if (drawerToggle.isDrawerIndicatorEnabled()) {
            return;
        }
        // Uses the same rule as onBackPressed: a single entry has nothing to go back to.
        final boolean canGoBack = getSupportFragmentManager().getBackStackEntryCount() > 1;
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(canGoBack);
        actionBar.setHomeButtonEnabled(canGoBack);
    }

    /**
     * Shows a message with its buttons in the notification panel instead of a dialog. A null
     * negative label hides that button; the listener may be null.
     */
    public void showNotification(final String text, final String posButton, final String negButton,
            final AlertDialogFragment.AlertDialogResultListener listener) {
        final View container = findViewById(R.id.main_notification_container);
        ((TextView) findViewById(R.id.main_notification_text)).setText(text);
        final Button positive = (Button) findViewById(R.id.main_notification_positive);
        positive.setText(posButton);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideNotificationContainer();
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });
        final Button negative = (Button) findViewById(R.id.main_notification_negative);
        // A null label hides the button. The listener is still set on it.
        negative.setVisibility(negButton != null ? View.VISIBLE : View.GONE);
        negative.setText(negButton);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideNotificationContainer();
                if (listener != null) {
                    listener.onNegativeClick();
                }
            }
        });
        container.setVisibility(View.VISIBLE);
    }

    public void hideNotificationContainer() {
        final View container = findViewById(R.id.main_notification_container);
        // This lookup may be null, unlike the views in showNotification, which are used without a
        // check.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the user that Google Play services, which the screen needs, are not available.
     */
    public void handleGooglePlayErrorCommunication(final int resultCode) {
        Log.w(TAG, "Google Play services not available: " + resultCode);
        Toast.makeText(this, R.string.google_play_services_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * Forwards a push or beacon to its screen. May be called from any thread; the forwarding runs
     * on the UI thread, and waits for the activity to resume when its state is saved.
     */
    public void checkHandlePush(final PushBundler pb) {
        Log.d(TAG, "checkHandlePush: " + pb);
        // If already on the UI thread, runOnUiThread runs the Runnable at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fragment transactions after the state is saved would throw. Only the latest such
                // push is kept, and a second one replaces the first.
                if (getSupportFragmentManager().isStateSaved()) {
                    pendingPush = pb;
                } else {
                    screenResourceForwardingHandler.forwardResource(pb);
                }
            }
        });
    }

    public void clearSearchHistory() {
        new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE)
                .clearHistory();
    }
}
