/*
 * Acts as the app-wide hub: onCreate builds the SDK client, the image and displayable caches, the
 * geo locator, preferences, push setup and Flurry, in an order where later steps read
 * configuration from the displayable cache. On each foreground transition it starts location
 * updates, syncs with the server, reloads the wallet, runs searches whose results fill
 * DisplayableCache, and binds the beacon scanning service; the background transition undoes most
 * of this. Results come back through chained listeners: a successful sync notifies registered
 * event listeners and reloads offers, loading offers triggers loading loyalty schemes, and a
 * configuration search triggers the main searches. Shared state includes the displayable cache, a
 * weak-reference listener list, and the beacon service reference that the service connection sets
 * and clears.
 */
package com.vallera.podifi.android.client.whitelabel.lib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.vallera.podifi.android.client.whitelabel.lib.bt.BeaconScanningService;
import com.vallera.podifi.android.client.whitelabel.lib.location.GeoLocator;
import com.vallera.podifi.android.client.whitelabel.lib.model.AppConfiguration;
import com.vallera.podifi.android.client.whitelabel.lib.push.PodifiNotificationBuilder;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.utils.AppUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayables;
import com.vallera.podifi.android.client.whitelabel.lib.utils.Preferences;
import com.vallera.podifi.android.client.whitelabel.lib.utils.SyncExecutor;
import com.vallera.podifi.android.client.whitelabel.lib.utils.TextUtils;
import com.vallera.podifi.android.lib.PodifiSdkImpl;
import com.vallera.podifi.android.sdk.PodifiCredentials;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.DeleteOfferMessage;
import com.vallera.podifi.android.sdk.message.LoadConsumerMessage;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemesMessage;
import com.vallera.podifi.android.sdk.message.LoadOffersMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.message.SyncWithServerMessage;
import com.vallera.podifi.android.sdk.model.Configuration;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceType;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WhiteLabelApplication extends Application implements ApplicationStateListener {

    private static final String TAG = WhiteLabelApplication.class.getSimpleName();
    /**
     * Held by both onApplicationForeground and onApplicationBackground, so the two transitions run
     * one after the other and their start and stop steps never interleave.
     */
    private final Object FGBG_LOCK = new Object();
    private PodifiSdk podifiSdk;
    private DrawableCacheAsync drawableCache;
    private GeoLocator geoLocator;
    private PodifiNotificationBuilder pushNotificationBuilder;
    private DisplayableCache displayableCache;
    private Preferences preferences;
    /**
     * Holds listeners weakly so that registering here does not keep a screen alive; entries whose
     * listener was collected are skipped when read but stay in the list.
     */
    private List<WeakReference<WhiteLabelApplicationEventListener>> applicationEventListeners;
    /**
     * Created as a CopyOnWriteArrayList in onCreate and handed out as-is by getHeroImages, so
     * callers get the live list rather than a copy.
     */
    List<HeroImage> heroImages;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the
     * asynchronous bind completes.
     */
    private BeaconScanningService beaconScanningService;

    /**
     * Listener to various messages in application's lifecycle.
     */
    public interface WhiteLabelApplicationEventListener {
        /**
         * On complete synchronization with the server.
         */
        void syncCompleted();
    }

    /**
     * Callback for successfully create issue
     */
    public interface IssueSuccess {
        /**
         * Issue created callback
         *
         * @param message info about issue
         */
        void success(String message);
    }

    /**
     * Shared by every syncWithServer call in this class. Each message, success or failure, first
     * starts a fresh OfferCleanupTask thread; only SUCCESS notifies event listeners and reloads
     * the wallet.
     */
    private final MessageListener<SyncWithServerMessage> genericSyncListener = new MessageListener<SyncWithServerMessage>() {
        public void onMessage(SyncWithServerMessage msg) {

            new OfferCleanupTask(podifiSdk).start();

            switch (msg.getType()) {
                case SUCCESS:
                    Log.d(TAG, "Sync success!");
                    sendSyncComplete();
                    executeRefreshWallet();
                    break;
                case FAILED:
                    Log.d(TAG, "Sync failed");
                    break;
                case FAILED_NO_CONNECTION:
                    Log.d(TAG, "Sync failed no connection");
                    break;
            }
        }
    };

    /**
     * Registered with the geo locator while the app is in the foreground; both callbacks only log.
     */
    private final GeoLocator.LocationCallback locationCallback = new GeoLocator.LocationCallback() {
        @Override
        public void onLocationReceived(Location location) {
            Log.d(TAG, "Got location: (" + location.getLatitude() + "," + location.getLongitude() + ")");
        }

        @Override
        public void onCachedLocationValueExpired() {
            Log.d(TAG, "Cached location value has expired, setting location of stores to NULL");
        }
    };

    /**
     * Written by setActivity and read in onServiceConnected, which calls get() on it without a
     * null check, so setActivity must run before the beacon service connects.
     */
    private WeakReference<WhiteLabelMainActivity> activityRef;
    private boolean isBeaconScanningServiceBound;
    private boolean isSwitchingServiceBound;

    /**
     * Beacon service connection.
     */
    final ServiceConnection beaconServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "OnServiceDisconnected() - beacon");
            beaconScanningService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "OnServiceConnected() - beacon");
            // The cast only works when the binder comes from BeaconScanningService's LocalBinder,
            // that is, a local service in the same process. The service is marked as foreground at
            // once because binding happens from onApplicationForeground.
            beaconScanningService = ((BeaconScanningService.LocalBinder) service).getService();
            beaconScanningService.setAppInForeground(true);
            final WhiteLabelMainActivity activity = activityRef.get();
            if (activity != null) {
                beaconScanningService.setActivity(activity);
            }
        }
    };
    /**
     * Handles results of executeSearch, executeSearchForSitesAndHeros and executeHeroRefresh.
     * Sites, hero images, tags and configuration go straight into the displayable cache, while
     * offers and loyalty schemes are grouped by tag name before being stored; messages other than
     * SUCCESS are ignored.
     */
    private final MessageListener<SearchResultMessage> searchResultListener = new MessageListener<SearchResultMessage>() {
        @Override
        public void onMessage(SearchResultMessage message) {

            Log.d(TAG, "Got search result:" + message.getType());

            switch (message.getType()) {
                case SUCCESS:

                    // Maps tag name to displayables carrying that tag. An item with several tags
                    // lands in several lists: an offer A tagged "food" and "drink" gives {"food":
                    // [A], "drink": [A]}.
                    Map<String, List<PodifiResourceDisplayable>> dispMap = new HashMap<String, List<PodifiResourceDisplayable>>();
                    for (SearchResourceType searchType : message.getSearch().getTypes()) {
                        String searchTypeName = searchType.getName();
                        Log.d(TAG, "Search result, type:" + searchType.getName());

                        // Types are matched by comparing names, and the first branch whose name
                        // matches handles the type.
                        if (searchTypeName.equals(SearchResourceTypes.siteType().getName())) {
                            List<? extends Site> sitesList = message.getResult().getSites();
                            Log.d(TAG, "Search sites response size:" + sitesList.size());

                            getDisplayableCache().putSites(sitesList);

                        } else if (searchTypeName.equals(SearchResourceTypes.heroImageType().getName())) {
                            Log.d(TAG, "Got heros from search:" + message.getResult().getHeroImages().size());
                            getDisplayableCache().putHeroImages(message.getResult().getHeroImages());

                        } else if (searchTypeName.equals(SearchResourceTypes.tagType().getName())) {
                            List<? extends Tag> tags = message.getResult().getTags();
                            getDisplayableCache().putTags(tags);

                        } else if (searchTypeName.equals(SearchResourceTypes.offerType().getName())) {
                            for (Offer offer : message.getResult().getOffers()) {
                                List<? extends Tag> offerTags = offer.getTags();
                                addDisplayablePerTag(offerTags, PodifiResourceDisplayable.newInstance(offer), dispMap);
                            }

                        } else if (searchTypeName.equals(SearchResourceTypes.siteType().getName())) {
                            List<? extends Site> sitesList = message.getResult().getSites();
                            Log.d(TAG, "Search sites response size:" + sitesList.size());

                            getDisplayableCache().putSites(sitesList);

                        } else if (searchTypeName.equals(SearchResourceTypes.heroImageType().getName())) {
                            Log.d(TAG, "Got heros from search:" + message.getResult().getHeroImages().size());
                            getDisplayableCache().putHeroImages(message.getResult().getHeroImages());

                        } else if (searchTypeName.equals(SearchResourceTypes.loyaltySchemeType().getName())) {

                            for (LoyaltyScheme loyScheme : message.getResult().getLoyaltySchemes()) {
                                List<Tag> loyTags = loyScheme.getTags();
                                addDisplayablePerTag(loyTags, PodifiResourceDisplayable.newInstance(loyScheme), dispMap);
                            }
                        } else if (searchTypeName.equals(SearchResourceTypes.configurationType().getName())) {

                            Configuration configuration = message.getResult().getConfiguration();
                            Log.d(TAG, "Configuration:" + configuration);
                            getDisplayableCache().putConfiguration(configuration);
                        }


                        // This loop sits inside the per-type loop, so after each search type is
                        // handled, every tag list gathered so far is written to the cache again.
                        // With types [offer, loyaltyScheme], the offer lists are put once after
                        // the offer type and again, extended with loyalty schemes, after the
                        // loyalty type.
                        for (Map.Entry<String, List<PodifiResourceDisplayable>> searchDisplayablesEntry : dispMap.entrySet()) {
                            String tagName = searchDisplayablesEntry.getKey();
                            List<PodifiResourceDisplayable> dispList = searchDisplayablesEntry.getValue();
                            Log.d(TAG, "Adding number of search displayables for tag:" + tagName + " size:" + dispList.size());
                            getDisplayableCache().putSearchDisplayables(tagName, dispList);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Used only by executeSearchForAppConfiguration. A successful result is cached first; whatever
     * the outcome, it then starts the main search and the sites-and-heroes search, which read page
     * size and radius from whatever configuration the cache holds at that moment.
     */
    private final MessageListener<SearchResultMessage> searchAppConfigResultListener = new MessageListener<SearchResultMessage>() {
        @Override
        public void onMessage(SearchResultMessage srm) {

            switch (srm.getType()) {
                case SUCCESS:
                    Configuration configuration = srm.getResult().getConfiguration();
                    Log.d(TAG, "Configuration:" + configuration);
                    getDisplayableCache().putConfiguration(configuration);
                    break;
            }

            executeSearch();
            executeSearchForSitesAndHeros();
        }
    };

    /**
     * Listener for load offers message.
     */
    private final MessageListener<LoadOffersMessage> loadOffersListener = new MessageListener<LoadOffersMessage>() {

        @Override
        public void onMessage(LoadOffersMessage lom) {
            Log.d(TAG, "Load offers:" + lom.getType());
            switch (lom.getType()) {
                case FAILED:

                    // On failure the cached "my stuff" offers are replaced with an empty list, and
                    // loyalty schemes are still loaded.
                    List<PodifiResourceDisplayable> offersEmpty = Collections.emptyList();
                    getDisplayableCache().putMyStuffOffers(offersEmpty);
                    getSdk().loadLoyaltySchemes(loadLoyaltySchemesMessageListener);
                    break;

                case SUCCESS:
                    // Both outcomes chain into loadLoyaltySchemes, so loyalty schemes are loaded
                    // only after an offer load has answered.
                    getDisplayableCache().putMyStuffOffers(PodifiResourceDisplayables.newInstance(lom.getOffers()));
                    getSdk().loadLoyaltySchemes(loadLoyaltySchemesMessageListener);

                    break;

            }
        }

        // Kept as a field of the offers listener so that the same instance is reused for every
        // chained loyalty load. Failure stores an empty list, just as the offers path does.
        private final MessageListener<LoadLoyaltySchemesMessage> loadLoyaltySchemesMessageListener = new MessageListener<LoadLoyaltySchemesMessage>() {

            @Override
            public void onMessage(LoadLoyaltySchemesMessage message) {
                Log.d(TAG, "Load loyalty:" + message.getType());
                switch (message.getType()) {
                    case SUCCESS:
                        List<PodifiResourceDisplayable> displayables = PodifiResourceDisplayables.newInstance(message.getLoyaltySchemes());
                        getDisplayableCache().putMyStuffLoyalty(displayables);
                        break;

                    case FAILED:
                        List<PodifiResourceDisplayable> displayabls = Collections.emptyList();
                        getDisplayableCache().putMyStuffLoyalty(displayabls);
                        break;
                }
            }
        };
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Whitelabel Application onCreate()");
        // Copy-on-write lists let sendSyncComplete iterate while listeners are added or removed,
        // and let removeEventListener remove an entry inside its own for-each loop without a
        // ConcurrentModificationException.
        applicationEventListeners = new CopyOnWriteArrayList<>();
        heroImages = new CopyOnWriteArrayList<>();

        // The minimum interval, fastest interval and minimum distance in metres come from integer
        // resources, so each white-label build can tune location updates without code changes.
        final int locationScanInterval = getResources().getInteger(R.integer.location_min_time_interval);
        final int locationScanFastestInterval = getResources().getInteger(R.integer.location_fastest_time_interval);
        final int locationMetres = getResources().getInteger(R.integer.location_min_distance);
        geoLocator = new GeoLocator(getApplicationContext(), locationScanInterval, locationScanFastestInterval,
                locationMetres);
        preferences = new Preferences(getApplicationContext());

        String channelKey = getString(R.string.sdk_channel_key);
        Log.d(TAG, "using channel key to initialize sdk");

        String serverUrl = getString(R.string.sdk_server_url);
        Log.d(TAG, "using server url:" + serverUrl);

        final PodifiCredentials credentials = new PodifiCredentials.Builder()
                .setChannelKey(channelKey)
                .setServerUrl(serverUrl).build();

        podifiSdk = new PodifiSdkImpl(getApplicationContext(), credentials);

        drawableCache = new DrawableCacheAsync(getApplicationContext());
        // The displayable cache must exist before initPush and the Flurry key lookup below,
        // because both read their keys from its configuration.
        displayableCache = new DisplayableCache(this);

        initPush();

        // A non-empty key from the cached configuration wins; otherwise the key bundled in the
        // string resources is used. initPush applies the same fallback to each push setting.
        String flurryKey = displayableCache.getConfiguration().getFlurryKey();

        if (TextUtils.isEmptyOrNull(flurryKey)) {
            flurryKey = getString(R.string.flurry_key);
        }
        Log.d(TAG, "Flurry key set");
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, flurryKey);
    }

    /**
     * Compares listeners by identity, so the same object registered twice is stored only once,
     * while two equal but distinct objects are both stored.
     */
    public void addEventListener(WhiteLabelApplicationEventListener listenerIn) {
        boolean found = false;
        for (WeakReference<WhiteLabelApplicationEventListener> wrListener : applicationEventListeners) {
            WhiteLabelApplicationEventListener listener = wrListener.get();
            if (listener != null && listener == listenerIn) {
                found = true;
                break;
            }
        }
        if (!found) {
            applicationEventListeners.add(new WeakReference<WhiteLabelApplicationEventListener>(listenerIn));
        }
    }

    /**
     * Removes at most one entry, which is enough because addEventListener never stores the same
     * listener twice.
     */
    public void removeEventListener(WhiteLabelApplicationEventListener listenerIn) {
        for (WeakReference<WhiteLabelApplicationEventListener> listenerRef : applicationEventListeners) {
            WhiteLabelApplicationEventListener listener = listenerRef.get();
            if (listener != null && listener == listenerIn) {
                applicationEventListeners.remove(listenerRef);
                break;
            }
        }
    }

    public DrawableCacheAsync getDrawableCache() {
        return drawableCache;
    }

    public DisplayableCache getDisplayableCache() {
        return displayableCache;
    }

    /**
     * Prepare Air ship service for push notifications.
     */
    public void initPush() {

        // Any exception during setup is logged and swallowed, so the app keeps running without
        // push. If it is thrown before the builder is created, pushNotificationBuilder stays null,
        // which is why the foreground and background handlers check it for null.
        try {

            final AirshipConfigOptions options = new AirshipConfigOptions();

            options.analyticsEnabled = false;
            // With inProduction set, the Urban Airship library uses the production key and secret
            // assigned below.
            options.inProduction = true;
            String urbanAirshipGcmSender = getDisplayableCache().getConfiguration().getUrbanAirshipGcmSender();
            if (TextUtils.isEmptyOrNull(urbanAirshipGcmSender)) {
                urbanAirshipGcmSender = getString(R.string.ua_gcmsender);
            }

            options.gcmSender = urbanAirshipGcmSender;

            String urbanAirshipAppKey = getDisplayableCache().getConfiguration().getUrbanAirshipAppKey();
            if (TextUtils.isEmptyOrNull(urbanAirshipAppKey)) {
                urbanAirshipAppKey = getString(R.string.ua_appkey);
            }
            options.productionAppKey = urbanAirshipAppKey;

            String urbanAirshipAppSecret = getDisplayableCache().getConfiguration().getUrbanAirshipAppSecret();
            if (TextUtils.isEmptyOrNull(urbanAirshipAppSecret)) {
                urbanAirshipAppSecret = getString(R.string.ua_appsecret);
            }

            options.productionAppSecret = urbanAirshipAppSecret;

            Log.d(TAG, "Push credentials sender:" + options.gcmSender);

            // takeOff must run before UAirship.shared() is used on the following lines.
            UAirship.takeOff(this, options);

            UAirship.shared().getPushManager().setPushEnabled(true);
            UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

            Log.d(TAG, "Pushmanager channel Id on takeoff:" + UAirship.shared().getPushManager().getChannelId());


            // The notification factory is installed after takeoff, so this builder formats the
            // notifications that arrive once setup succeeds.
            pushNotificationBuilder = new PodifiNotificationBuilder(this, R.drawable.ic_stat_notify_podifi);


            UAirship.shared().getPushManager().setNotificationFactory(pushNotificationBuilder);
        } catch (Exception exp) {
            Log.e(TAG, "Failed to initialize push!", exp);
        }
    }

    public PodifiSdk getSdk() {
        return podifiSdk;
    }

    public PodifiNotificationBuilder getPushNotificationBuilder() {
        return pushNotificationBuilder;
    }

    /**
     * Gets the consumer.
     * <p/>
     * This is an synchronous call.
     *
     * @return the consumer
     */
    public Consumer getConsumer() {

        // Runs loadConsumer through a SyncExecutor and reads the consumer from the message that
        // execute() returns, giving callers a direct return value instead of a listener.
        return new SyncExecutor<LoadConsumerMessage>(podifiSdk) {
            @Override
            public void onExecute(PodifiSdk sdk, MessageListener<LoadConsumerMessage> listener) {
                sdk.loadConsumer(listener);
            }
        }.execute().getConsumer();
    }

    /**
     * Gets preferences for the application.
     *
     * @return application Preferences
     */
    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * The dialog is built on the Context passed in, which needs to be an Activity context, because
     * a dialog needs a window to attach to.
     */
    public void showInfoDialogue(String title, String message, Context c) {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(c);
        helpBuilder.setTitle(title);
        helpBuilder.setMessage(message);
        helpBuilder.show();
    }

    @Override
    public void onApplicationForeground() {

        synchronized (FGBG_LOCK) {
            Log.d(TAG, "--- FOREGROUND ---");
            Log.d(TAG, "Package name: " + getPackageName());
            Log.d(TAG, "SHA key: " + AppUtils.getKeyHashForFacebook(this));
            Log.d(TAG, "Map key configured");

            try {
                Log.d(TAG, "Push Channel id: " + UAirship.shared().getPushManager().getChannelId());
            } catch (Exception e) {
                Log.w(TAG, "No Push manager!");
            }

            // Browse-tag visit records are cleared on every return to the foreground.
            getPreferences().clearBrowseTagsVisited();

            if (getPushNotificationBuilder() != null) {
                getPushNotificationBuilder().setRunning();
            }

            Log.d(TAG, "onApplicationForeground()");

            // The callback is registered before updates are requested, so the first fix is
            // delivered to it.
            geoLocator.addListener(locationCallback);
            geoLocator.requestLocationUpdates();

            // A successful sync calls executeRefreshWallet again through genericSyncListener, so
            // the wallet loads once here and once more after the sync succeeds.
            podifiSdk.syncWithServer(genericSyncListener);

            executeRefreshWallet();

            // Without a cached configuration, only the configuration search runs here, and its
            // listener starts both main searches once it answers. This keeps page size and search
            // radius from being read before any configuration has been fetched.
            if (getDisplayableCache().hasConfiguration()) {
                executeSearch();
                executeSearchForSitesAndHeros();
            } else {
                executeSearchForAppConfiguration();
            }

            // Binding is asynchronous, so on the first bind the service is still null below and
            // the foreground flag is set in onServiceConnected instead. On later foreground
            // transitions the already-bound service is updated directly.
            doBindService();

            if (beaconScanningService != null && isBeaconScanningServiceBound) {
                beaconScanningService.setAppInForeground(true);
            }
        }
    }

    /**
     * Binds the beacon scanning service once. The bound flag comes from bindService's return value
     * and guards against binding a second time.
     */
    private void doBindService() {
        Log.d(TAG, "Starting to bind switching service");
        int sdkInt = Build.VERSION.SDK_INT;
        Log.d(TAG, "Build.VERSION.SDK_INT:" + sdkInt);

        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {  // BT LE needs API level 18 or newer


            if (!isBeaconScanningServiceBound) {  // only bind if not already bound, so that it does not bind up twice
                Log.d(TAG, "binding beacon service now");
                final Intent serviceStartIntent = BeaconScanningService.getStartIntent(getApplicationContext());
                // BIND_AUTO_CREATE creates the service if it is not already running. A false
                // return leaves the flag false, so the next foreground transition tries to bind
                // again.
                isBeaconScanningServiceBound = bindService(serviceStartIntent, beaconServiceConnection, Context.BIND_AUTO_CREATE);

                Log.d(TAG, "binding beacon service now result - " + isBeaconScanningServiceBound);
            } else {
                Log.d(TAG, "Starting beacon service - already bound");
            }
        } else {
            Log.d(TAG, "Not BT LE capable device (no such API level >= 18 present)");
        }
    }

    @Override
    public void onApplicationBackground() {

        // Reverses the foreground steps: push is marked as not running, location updates stop
        // before the callback is removed, one more sync is sent, cached drawables are released,
        // and the bound service is told the app is in the background.
        synchronized (FGBG_LOCK) {
            Log.d(TAG, "--- BACKGROUND ---");
            if (getPushNotificationBuilder() != null) {
                getPushNotificationBuilder().setNotRunning();
            }
            geoLocator.stopLocationUpdates();
            geoLocator.removeListener(locationCallback);
            podifiSdk.syncWithServer(genericSyncListener);
            Log.d(TAG, "Stopped service");
            drawableCache.cleanUp();

            if (beaconScanningService != null && isBeaconScanningServiceBound) {
                beaconScanningService.setAppInForeground(false);
            }
        }
    }

    /**
     * Gets the last known location from the geo locator.
     *
     * @return The location.
     */
    public Location getLastKnownLocation() {
        return geoLocator.getLastKnownLocation();
    }

    public void executeSync() {
        getSdk().syncWithServer(genericSyncListener);
    }

    /**
     * Searches only for hero images, using a fixed distance of 10000.00 and a size of 10000
     * instead of the configured radius and page size. Results reach searchResultListener, which
     * stores them in the displayable cache.
     */
    public void executeHeroRefresh() {
        Search.Builder sb = new Search.Builder();
        sb.addType(SearchResourceTypes.heroImageType());
        sb.setDistance(10000.00);
        sb.setSize(10000);

        sb.setLocation(getLastKnownLocation());
        podifiSdk.search(searchResultListener, sb.build());
    }

    /**
     * Starts the offers-then-loyalty chain in loadOffersListener, which refreshes both "my stuff"
     * lists in the displayable cache.
     */
    public void executeRefreshWallet() {
        getSdk().loadOffers(loadOffersListener);
    }

    /**
     * Skips listeners whose weak reference has been cleared; those entries are not removed from
     * the list.
     */
    public void sendSyncComplete() {
        for (WeakReference<WhiteLabelApplicationEventListener> listenerRef : applicationEventListeners) {
            WhiteLabelApplicationEventListener listener = listenerRef.get();

            if (listener != null) {
                listener.syncCompleted();
            }
        }
    }

    /**
     * Despite the log text, this search covers tags, loyalty schemes, offers and configuration
     * around the last known location, sized and bounded by the configured page size and search
     * radius.
     */
    public void executeSearch() {
        Log.d(TAG, "Executing search for all items except sites!");
        Search.Builder sb = new Search.Builder();
        sb.addType(SearchResourceTypes.tagType());
        sb.addType(SearchResourceTypes.loyaltySchemeType());
        sb.addType(SearchResourceTypes.offerType());
        sb.addType(SearchResourceTypes.configurationType());
        sb.setLocation(getLastKnownLocation());

        sb.setSize((getDisplayableCache().getConfiguration().getPageSize()));
        sb.setDistance(getDisplayableCache().getConfiguration().getSearchRadius());
        podifiSdk.search(searchResultListener, sb.build());
    }

    /**
     * Uses the same fixed distance and size as executeHeroRefresh, so sites and heroes are fetched
     * independently of the configured search radius.
     */
    public void executeSearchForSitesAndHeros() {
        Log.d(TAG, "Executing search for sites!");
        Search.Builder sb = new Search.Builder();
        sb.addType(SearchResourceTypes.siteType());
        sb.addType(SearchResourceTypes.heroImageType());
        sb.setDistance(10000.00);
        sb.setSize(10000);
        sb.setLocation(getLastKnownLocation());
        podifiSdk.search(searchResultListener, sb.build());
    }

    /**
     * Routes its result to searchAppConfigResultListener rather than searchResultListener, so that
     * the main searches follow once it answers.
     */
    public void executeSearchForAppConfiguration() {
        Log.d(TAG, "Executing search for app configuration!");
        Search.Builder sb = new Search.Builder();
        sb.addType(SearchResourceTypes.configurationType());
        sb.setLocation(getLastKnownLocation());
        podifiSdk.search(searchAppConfigResultListener, sb.build());
    }

    /**
     * Adds the displayable to the list of each of its tags, creating a list the first time a tag
     * name is seen. A null tag list adds nothing, and putting an existing list back under the same
     * key is harmless.
     */
    private void addDisplayablePerTag(List<? extends Tag> tags, PodifiResourceDisplayable displayable, Map<String, List<PodifiResourceDisplayable>> dispMap) {
        if (tags != null) {
            for (Tag tag : tags) {
                List<PodifiResourceDisplayable> dispList;
                if (dispMap.containsKey(tag.getName())) {
                    dispList = dispMap.get(tag.getName());
                } else {
                    dispList = new ArrayList<PodifiResourceDisplayable>();
                }
                dispList.add(displayable);
                dispMap.put(tag.getName(), dispList);
            }
        }
    }

    public List<HeroImage> getHeroImages() {
        return heroImages;
    }

    public BeaconScanningService getBeaconScanningService() {
        return beaconScanningService;
    }

    public void setActivity(WhiteLabelMainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns the configuration currently held by the displayable cache, so it reflects the latest
     * successful configuration search.
     */
    public AppConfiguration getAppConfig() {
        return getDisplayableCache().getConfiguration();
    }

    /**
     * {@link Thread} that tries to clean up all the used and rated offers of this user.
     */
    private static class OfferCleanupTask extends Thread {
        /** Offer load timeout in milliseconds. */
        private static final int TIMEOUT = 30000;
        /**
         * Each sync message creates a new task with its own latch and offer list, so runs never
         * share state with one another.
         */
        private PodifiSdk sdk;
        private final List<Offer> offers;
        private CountDownLatch loadOfferLatch;

        public OfferCleanupTask(PodifiSdk sdk) {
            this.sdk = sdk;
            this.offers = new ArrayList<Offer>();
            this.loadOfferLatch = new CountDownLatch(1);
        }

        @Override
        public void run() {

            Log.d(TAG, "Starting offer cleanup");

            Log.d(TAG, "Offer cleanup loading offers now");
            sdk.loadOffers(loadListener);
            try {
                Log.d(TAG, "Offer cleanup waiting for results");
                // await returns false on timeout, and that result is ignored: after 30000 ms (30
                // seconds) with no answer, the run goes on with an empty list and deletes nothing.
                // An interrupt is logged and handled the same way.
                loadOfferLatch.await(TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception exp) {
                Log.w(TAG, "Thread interrupted while watiting for offer load to finish", exp);
            }

            if (!offers.isEmpty()) {

                Log.d(TAG, "Iterating over offers");

                for (Offer offer : offers) {
                    // Only offers whose status is RATED or USED are deleted; every other status is
                    // kept. Deletions are sent one by one, without waiting for each result.
                    if (offer.getStatus() == OfferStatus.RATED || offer.getStatus() == OfferStatus.USED) {
                        Log.d(TAG, "Deleting offer:" + offer.getName());
                        sdk.deleteOffer(deleteListener, offer);
                    } else {
                        Log.d(TAG, "Not deleting:" + offer.getName() + " status:" + offer.getStatus());
                    }
                }
            } else {
                Log.d(TAG, "Got no offers to clean up (offers empty)");
            }
        }

        /**
         * Only logs each delete outcome, and neither outcome retries.
         */
        private final MessageListener<DeleteOfferMessage> deleteListener = new MessageListener<DeleteOfferMessage>() {

            @Override
            public void onMessage(DeleteOfferMessage msg) {
                switch (msg.getType()) {
                    case FAILED:
                        // we didn't manage to delete the offer
                        Log.d(TAG, "Failed to delete");
                        break;
                    case SUCCESS:
                        Log.d(TAG, "Successfully deleted");
                        break;
                }
            }
        };

        /**
         * Both FAILED and SUCCESS count the latch down, so the cleanup thread resumes as soon as
         * the load answers instead of waiting out the full timeout. Offers are copied into the
         * list before the count-down so that run() sees them once await returns.
         */
        private final MessageListener<LoadOffersMessage> loadListener = new MessageListener<LoadOffersMessage>() {

            @Override
            public void onMessage(LoadOffersMessage msg) {
                switch (msg.getType()) {
                    case FAILED:
                        Log.d(TAG, "Offer load failed");
                        loadOfferLatch.countDown();
                        break;
                    case SUCCESS:
                        Log.d(TAG, "Offer load success:" + msg.getOffers().size());
                        offers.addAll(msg.getOffers());
                        loadOfferLatch.countDown();
                        break;
                }
            }
        };
    }
}
