/*
 * Routes a "screen plus resource" request, from a push payload or from a plain pair of strings, to
 * one of the navigator callbacks. forwardResource matches the screen string case-insensitively
 * against HeroImageScreen constant names. For offer, loyalty, tag and location screens the handler
 * first looks in the DisplayableCache. On a miss it starts an asynchronous sdk.search, and one of
 * the listener fields calls the navigator when the result arrives. When a dialog is required,
 * pushDialogAlertListener replays the stored PushBundler with the dialog flag cleared after a
 * positive click. The navigator is held weakly, and each callback is skipped once it has been
 * collected.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.os.Bundle;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.push.PushBundler;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.AlertDialogFragment;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.message.SyncWithServerMessage;
import com.vallera.podifi.android.sdk.model.HeroImageScreen;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScreenResourceForwardingHandler {

    public static final String TAG = ScreenResourceForwardingHandler.class.getSimpleName();


    /**
     * Callbacks the host implements. There is one destination callback per screen kind, plus
     * callbacks for a started replay, a failure, showing the confirmation dialog and cancelling
     * it. Every call goes through navigatorRef, so an implementation that has been garbage
     * collected receives nothing.
     */
    public interface ScreenResourceForwardingHandlerNavigator {
        void onScreenResourceForwardingToWebView(String title, String url);
        void onScreenResourceForwardingToTwitter(String title, String url);
        void onScreenResourceForwardingToFacebook(String title, String url);
        void onScreenResourceForwardingToWallet();
        void onScreenResourceForwardingToLoyalty(PodifiResourceDisplayable loyalty);
        void onScreenResourceForwardingToHome();
        void onScreenResourceForwardingToBrowse();
        void onScreenResourceForwardingToBrowseTag(Tag tag);
        void onScreenResourceForwardingToSiteLocator();
        void onScreenResourceForwardingToSite(PodifiResourceDisplayable site);
        void onScreenResourceForwardingToOfferView(PodifiResourceDisplayable disp);

        void onScreenResourceForwardingStarted();
        void onScreenResourceForwardingFailed();
        void onScreenResourceForwardingShowDialog(AlertDialogFragment.AlertDialogResultListener pushDialogAlertListener, PushBundler pb);
        void onScreenResourceForwardingDialogCancelled();
    }

    /**
     * Weak so this handler does not keep the navigator reachable. Each use calls get() again and
     * tolerates null, including inside the asynchronous search listeners.
     */
    private final WeakReference<ScreenResourceForwardingHandlerNavigator> navigatorRef;
    private final DisplayableCache dispCache;
    private final PodifiSdk sdk;

    /**
     * The last PushBundler passed to forwardResource(PushBundler), read by pushDialogAlertListener
     * to rebuild the request after a positive click. The two-string and eight-argument overloads
     * do not assign it, so a dialog request made through them hands the navigator whatever was
     * stored before, possibly null.
     */
    private PushBundler pb;

    public ScreenResourceForwardingHandler(ScreenResourceForwardingHandlerNavigator navigator, PodifiSdk sdk, DisplayableCache dispCache) {
        this.navigatorRef = new WeakReference<ScreenResourceForwardingHandlerNavigator>(navigator);
        this.sdk = sdk;
        this.dispCache = dispCache;
    }

    public boolean forwardResource(PushBundler pb) {
        // Stored before delegating so that a dialog shown by the call below can later replay this
        // same bundler.
        this.pb = pb;
        return forwardResource(pb.getRequiresDialog(),
                                pb.getScreen(),
                                pb.getAction(),
                                pb.getResource(),
                                pb.getTitle(),
                                pb.getScreenTitle(),
                                pb.getMessage(),
                                pb.getData());
    }

    /**
     * Forwards with no dialog and no action. A null screen therefore takes the failure branch, and
     * null titles fall back to the screen string.
     */
    public boolean forwardResource(String screen, String resource) {
       return forwardResource(false, screen, null, resource, null, null, null, null);
    }

    /**
     * Returns false when the navigator is gone or a dialog is shown. It also returns false, after
     * calling onScreenResourceForwardingFailed, when OFFER, WEB, FACEBOOK or TWITTER has an empty
     * resource or the screen matches no constant. LOYALTY, TAG and LOCATION return true even with
     * an empty resource, and then no callback is made. true does not mean navigation happened:
     * cache misses finish later in a listener, which may still report failure.
     */
    public boolean forwardResource(boolean requireDialog, String screen, String action, String resource, String title, String screenTitle, String message, Bundle data) {
        ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();
        boolean handled = false;
        if (navigator != null) {
            if (requireDialog) {
                // Nothing is forwarded now and handled stays false. The real forwarding happens in
                // pushDialogAlertListener once the user confirms.
                navigator.onScreenResourceForwardingShowDialog(pushDialogAlertListener, pb);
            } else if (screen == null && action == null) {
                Log.w(TAG, "Cannot handle forwarding for null screen and no action");
                navigator.onScreenResourceForwardingFailed();
                handled = true;
            } else if (screen != null) {
                Log.d(TAG, "The screen is:"+screen+" and resource:"+resource);
                // Matching ignores case: a screen of "offer" or "Offer" both select this branch,
                // and so does OFFER.name().
                if (screen.equalsIgnoreCase(HeroImageScreen.OFFER.name())) {
                    if (!TextUtils.isEmptyOrNull(resource)) {
                        browseOffer(resource);
                        handled = true;
                    }
                } else if (screen.equalsIgnoreCase( HeroImageScreen.WEB.name())) {
                    if (!TextUtils.isEmptyOrNull(resource)) {
                        Log.d(TAG, "Forwarding to web url:"+resource);
                        // When no screen title is given, the raw screen string becomes the title,
                        // e.g. "web".
                        navigator.onScreenResourceForwardingToWebView(screenTitle == null? screen : screenTitle, resource);
                        handled = true;
                    }
                } else if (screen.equalsIgnoreCase(HeroImageScreen.FACEBOOK.name())) {
                    if (!TextUtils.isEmptyOrNull(resource)) {
                        Log.d(TAG, "Forwarding to facebook url:"+resource);
                        navigator.onScreenResourceForwardingToFacebook(screenTitle == null? screen : screenTitle, resource);
                        handled = true;
                    }
                } else if (screen.equalsIgnoreCase(HeroImageScreen.TWITTER.name())) {
                    if (!TextUtils.isEmptyOrNull(resource)) {
                        Log.d(TAG, "Forwarding to twitter url:"+resource);
                        navigator.onScreenResourceForwardingToTwitter(screenTitle == null? screen : screenTitle, resource);
                        handled = true;
                    }
                } else if (screen.equalsIgnoreCase(HeroImageScreen.WALLET.name())) {
                    navigator.onScreenResourceForwardingToWallet();
                    handled = true;
                } else if (screen.equalsIgnoreCase( HeroImageScreen.LOYALTY.name())) {
                    if (!TextUtils.isEmptyOrNull(resource)) {
                        // May resolve asynchronously through browseLoyaltyListener. handled is set
                        // to true regardless, so a failed server search is reported later by the
                        // listener, not by this method.
                        browseLoyalty(resource);
                    }
                    handled = true;
                } else if (screen.equalsIgnoreCase(HeroImageScreen.HOME.name())) {
                    navigator.onScreenResourceForwardingToHome();
                    handled = true;
                } else if (screen.equalsIgnoreCase(HeroImageScreen.BROWSE.name())) {
                    navigator.onScreenResourceForwardingToBrowse();
                    handled = true;
                } else  if (screen.equalsIgnoreCase( HeroImageScreen.TAG.name())) {
                    if (!TextUtils.isEmptyOrNull(resource)) {
                        browseTag(resource);
                    }
                    handled = true;
                } else if (screen.equalsIgnoreCase(HeroImageScreen.LOCATION.name())) {
                    if (!TextUtils.isEmptyOrNull(resource)) {
                        browseLocation(resource);
                    }
                    handled = true;
                } else if (screen.equalsIgnoreCase(HeroImageScreen.MAP.name())) {
                    navigator.onScreenResourceForwardingToSiteLocator();
                    handled = true;
                }

            } else {
                // Reached only when screen is null and action is not. The request is just logged
                // and counted as handled, so no failure callback fires.
                Log.d(TAG, "unknown/unhandled action (or missing data) action:"+action+ " resource:"+resource);
                handled = true;
            }
            // Catches the branches above that left handled false: an unknown screen name, or an
            // empty resource for a screen that needs one.
            if (!handled && !requireDialog) {
                navigator.onScreenResourceForwardingFailed();
            }
        }
        return handled;
    }

    /**
     * Looks for the offer in three places, in order: the "my stuff" cache, then each cached tag's
     * search displayables in tag order, then a server search by offer key. Only offer displayables
     * are compared, by exact, case-sensitive key. Each cache list is copied first, so the loops
     * iterate a snapshot rather than the cache's own list. A server hit is cached under the
     * offer's tags by browseOfferListener, so a repeat lookup stops at the second step.
     */
    public void browseOffer(final String offerKey) {
        if (offerKey != null) {
            Log.d(TAG, "Browsing to offer with offerKey:" + offerKey);
            Offer result = null;
            // try cache lookup
            List<PodifiResourceDisplayable> myStuffList = new ArrayList<>(dispCache.getMyStuff());
            for (PodifiResourceDisplayable disp : myStuffList) {
                Offer object = disp.isOffer() ? (Offer) disp.getObject() : null;

                if (object != null) {
                    if (object.getOfferKey().equals(offerKey)) {
                        result = object;
                        break;
                    }
                }
            }
            Log.d(TAG, "Found offer:"+result);
            if (result == null) {
                Log.d(TAG, "Could not find offer from mystuff app cache, looking into search cache now");
                List<Tag> tags = new ArrayList<>(dispCache.getTags());
                for (Tag tag : tags) {
                    List<PodifiResourceDisplayable> searchDispList = new ArrayList<>(dispCache.getSearchDisplayables(tag.getName()));

                    for (PodifiResourceDisplayable disp : searchDispList) {
                        Offer object = disp.isOffer() ? (Offer) disp.getObject() : null;

                        if (object != null) {
                            if (object.getOfferKey().equals(offerKey)) {
                                result = object;
                                break;
                            }
                        }
                    }
                    // The inner break only leaves the loop over one tag's list. This check stops
                    // the outer loop over tags once a match is found.
                    if (result != null) {
                        break;
                    }
                }

            }
            if (result == null) {
                Log.d(TAG, "Could not find offer in search cache, will browse against server");
                Log.d(TAG, "Browsing offer with key:"+offerKey);
                Search.Builder sb= new Search.Builder();
                sb.addType(SearchResourceTypes.offerType());
                sb.setSearchText(offerKey);

                // The result arrives later in browseOfferListener, which looks up the navigator
                // again, since it may have been collected in the meantime.
                sdk.search(browseOfferListener, sb.build());
            } else {
                Log.d(TAG, "now going to show offer that was found");
                ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();
                if (navigator != null) {
                    // A fresh displayable is built from the Offer, rather than reusing the cached
                    // displayable that held it.
                    navigator.onScreenResourceForwardingToOfferView(PodifiResourceDisplayable.newInstance(result));
                } else {
                    Log.d(TAG, "Cannot show offer as navigator reference null!");
                }
            }
        } else {
            Log.d(TAG, "Cannot browse offer with null key");
        }
    }

    /**
     * Same three-step lookup as browseOffer, but by loyalty scheme key and only over loyalty
     * scheme displayables. A cache hit passes the cached displayable itself to the navigator. The
     * key must be non-null, because key.equals is called on it.
     */
    private void browseLoyalty(String key) {
        PodifiResourceDisplayable result = null;
        List<PodifiResourceDisplayable> myStuffList = new ArrayList<>(dispCache.getMyStuff());
        for (PodifiResourceDisplayable disp : myStuffList) {
            String schemeKey = null;
            if (disp.isLoyaltyScheme()) {
                schemeKey = ((LoyaltyScheme)disp.getObject()).getLoyaltySchemeKey();
            }
            if (schemeKey != null) {
                if (key.equals(schemeKey)) {
                    result = disp;
                    break;
                }
            }
        }
        if (result == null) {
            List<Tag> tags = new ArrayList<>(dispCache.getTags());
            for (Tag tag : tags) {
                List<PodifiResourceDisplayable> searchDisplayables = new ArrayList<>(dispCache.getSearchDisplayables(tag.getName()));

                for (PodifiResourceDisplayable disp : searchDisplayables) {
                    String schemeKey = null;
                    if (disp.isLoyaltyScheme()) {
                        schemeKey = ((LoyaltyScheme) disp.getObject()).getLoyaltySchemeKey();
                    }
                    if (schemeKey != null) {
                        if (key.equals(schemeKey)) {
                            result = disp;
                            break;
                        }
                    }
                }
                if (result != null) {
                    break;
                }
            }
            // Only reached when both caches miss. Then result stays null, so the navigation block
            // below is skipped and browseLoyaltyListener finishes the job.
            if (result == null) {
                Search.Builder sb= new Search.Builder();
                sb.addType(SearchResourceTypes.loyaltySchemeType());
                sb.setSearchText(key);

                sdk.search(browseLoyaltyListener, sb.build());
            }
        }

        if (result != null) {
            ScreenResourceForwardingHandlerNavigator nav = navigatorRef.get();
            if (nav != null) {
                nav.onScreenResourceForwardingToLoyalty(result);
            }

        }
    }

    /**
     * Looks only in the cached tag list, comparing tag keys exactly. Tags with a null key are
     * skipped. On a miss it searches the server, and browseTagListener then adds the found tag to
     * the cache.
     */
    private void browseTag(String tagKey) {
        List<Tag> tags = new ArrayList<Tag>(dispCache.getTags());
        Tag result = null;
        for (Tag tag : tags) {
            Log.d(TAG, "disp tag key:"+tag.getTagKey());
            if (tag.getTagKey() != null) {
                if (tag.getTagKey().equals(tagKey)) {
                    result = tag;
                    break;
                }
            }
        }

        if (result != null) {
            ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();
            if (navigator != null) {
                navigator.onScreenResourceForwardingToBrowseTag(result);
            }
        } else {
            Search.Builder sb= new Search.Builder();
            sb.addType(SearchResourceTypes.tagType());
            sb.setSearchText(tagKey);

            sdk.search(browseTagListener, sb.build());
        }
    }

    /**
     * Looks only in the cached site list, comparing by site key. On a miss it searches the server,
     * and browseSiteListener adds the first site found to the cache.
     */
    private void browseLocation(String siteKey) {
        List<Site> sites = new ArrayList<Site>(dispCache.getSites());
        Site result = null;
        for (Site site : sites) {
            if (site.getSiteKey().equals(siteKey)) {
                result = site;
                break;
            }
        }

        if (result != null) {
            ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();
            if (navigator != null) {
                navigator.onScreenResourceForwardingToSite(PodifiResourceDisplayable.newInstance(result));
            }
        } else  {
            Search.Builder sb= new Search.Builder();
            sb.addType(SearchResourceTypes.siteType());
            sb.setSearchText(siteKey);

            sdk.search(browseSiteListener, sb.build());
        }
    }

    /**
     * Passed to the navigator when a dialog is required, so the user's choice returns here. A
     * positive click replays the stored request, and a negative click only reports the
     * cancellation.
     */
    private final AlertDialogFragment.AlertDialogResultListener pushDialogAlertListener = new AlertDialogFragment.AlertDialogResultListener() {

        @Override
        public void onPositiveClick() {
            Log.d(TAG, "pos click for resource forwarding show dialog");
            ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();
            if (navigator != null) {
                navigator.onScreenResourceForwardingStarted();
            }
            // make a copy and set require dialog to false now
            PushBundler.Builder pbb = new PushBundler.Builder(pb);
            pbb.setRequiresDialog(false);
            forwardResource(PushBundler.fromBundle(pbb.build()));

        }

        @Override
        public void onNegativeClick() {
            Log.d(TAG, "negative click for resource forwarding show dialog");
            ScreenResourceForwardingHandlerNavigator nav = navigatorRef.get();
            if (nav != null) {
                nav.onScreenResourceForwardingDialogCancelled();
            }
        }
    };

    /**
     * Takes only the first offer in the result. Before navigating, it adds a separate new
     * displayable for that offer to the search cache under each of its tag names. An empty or null
     * offer list is reported as a failure.
     */
    private final MessageListener<SearchResultMessage> browseOfferListener = new MessageListener<SearchResultMessage>() {

        @Override
        public void onMessage(final SearchResultMessage msg) {
            Log.d(TAG, "Browse offer result:"+msg.getType());
            ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();

            if (navigator != null) {
                switch (msg.getType()) {

                    case SUCCESS: {
                        List<? extends Offer> offers = msg.getResult().getOffers();
                        if (offers != null && !offers.isEmpty()) {
                            Offer offer = offers.get(0);
                            PodifiResourceDisplayable offerDisp = PodifiResourceDisplayable.newInstance(offer);
                            List<Tag> tags = ResourceUtils.emptyOrList(offer.getTags(), Tag.class);
                            for (Tag tag : tags) {
                                PodifiResourceDisplayable tagOfferDisp = PodifiResourceDisplayable.newInstance(offers.get(0));
                                dispCache.addSearchDisplayable(tag.getName(), tagOfferDisp);
                            }


                            navigator.onScreenResourceForwardingToOfferView(offerDisp);
                        } else {
                            navigator.onScreenResourceForwardingFailed();
                        }
                        break;
                    }
                    // FAILED has no break, so it falls through to FAILED_NO_CONNECTION and both
                    // report failure. Any other result type does nothing.
                    case FAILED: {}
                    case FAILED_NO_CONNECTION: {
                        navigator.onScreenResourceForwardingFailed();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Navigates to the first loyalty scheme in the result, without adding it to any cache. An
     * empty or null list, FAILED and FAILED_NO_CONNECTION all report failure.
     */
    private final MessageListener<SearchResultMessage> browseLoyaltyListener = new MessageListener<SearchResultMessage>() {
        @Override
        public void onMessage(SearchResultMessage msg) {
            Log.d(TAG, "Browse loyalty result:"+msg.getType());
            ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();

            if (navigator != null) {
                switch (msg.getType()) {
                    case SUCCESS: {
                        List<? extends LoyaltyScheme> loyaltySchemes = msg.getResult().getLoyaltySchemes();
                        if (loyaltySchemes != null && !loyaltySchemes.isEmpty()) {
                            navigator.onScreenResourceForwardingToLoyalty(PodifiResourceDisplayable.newInstance(loyaltySchemes.get(0)));
                        } else {
                            navigator.onScreenResourceForwardingFailed();
                        }
                        break;
                    }
                    case FAILED: {}
                    case FAILED_NO_CONNECTION: {
                        navigator.onScreenResourceForwardingFailed();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Adds the first tag in the result to the tag cache before navigating, so a later browseTag
     * for the same key finds it without a search. Unlike the other listeners, this one logs a
     * warning when the navigator has been collected.
     */
    private final MessageListener<SearchResultMessage> browseTagListener = new MessageListener<SearchResultMessage>() {

        @Override
        public void onMessage(final SearchResultMessage msg) {
            Log.d(TAG, "Browse tag result:"+msg.getType());
            ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();
            if (navigator != null) {
                switch (msg.getType()) {

                    case SUCCESS: {
                        List<? extends Tag> tags = msg.getResult().getTags();
                        Log.d(TAG, "Got number of tags:"+tags.size());
                        if (!tags.isEmpty()) {
                            Log.d(TAG, "Propagating to load tag view now");
                            Tag tag = tags.get(0);

                            dispCache.addTag(tag);

                            navigator.onScreenResourceForwardingToBrowseTag(tag);
                        } else {
                            navigator.onScreenResourceForwardingFailed();
                        }
                        break;
                    }
                    case FAILED: {}
                    case FAILED_NO_CONNECTION: {
                        navigator.onScreenResourceForwardingFailed();
                        break;
                    }
                }
            } else {
                Log.w(TAG, "not navigating further as navigator is null!");
            }
        }
    };

    /**
     * Adds the first site in the result to the site cache before navigating, so a later
     * browseLocation finds it locally. An empty or null list reports failure.
     */
    private final MessageListener<SearchResultMessage> browseSiteListener = new MessageListener<SearchResultMessage>() {

        @Override
        public void onMessage(final SearchResultMessage msg) {
            Log.d(TAG, "Browse site result:"+msg.getType());
            ScreenResourceForwardingHandlerNavigator navigator = navigatorRef.get();

            if (navigator != null) {
                switch (msg.getType()) {

                    case SUCCESS: {
                        List<? extends Site> sites = msg.getResult().getSites();
                        if (sites != null && !sites.isEmpty()) {
                            Site site = sites.get(0);

                            dispCache.addSite(site);

                            navigator.onScreenResourceForwardingToSite(PodifiResourceDisplayable.newInstance(sites.get(0)));
                        } else {
                            navigator.onScreenResourceForwardingFailed();
                        }
                        break;
                    }
                    case FAILED: {}
                    case FAILED_NO_CONNECTION: {
                        navigator.onScreenResourceForwardingFailed();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Only logs the sync result type. It does not touch the navigator or the cache.
     */
    private final MessageListener<SyncWithServerMessage> syncWithServerMessageListener = new MessageListener<SyncWithServerMessage>() {
        @Override
        public void onMessage(SyncWithServerMessage msg) {
            Log.d(TAG, "Sync with server done:"+msg.getType());
        }
    };


    /**
     * A LoyaltySchemeBalance that takes its transaction id from the wrapped balance, but returns
     * the point total and stamp collection list given to its constructor.
     */
    private final class LoyaltySchemeBalanceWrapper implements LoyaltySchemeBalance {

        private final LoyaltySchemeBalance balance;
        private final int totalPoints;
        private final List<LoyaltySchemeBalanceStampCollection> stampCollectionList;

        public LoyaltySchemeBalanceWrapper(LoyaltySchemeBalance balance, int totalPoints, List<LoyaltySchemeBalanceStampCollection> stampCollectionList) {
            this.balance = balance;
            this.totalPoints = totalPoints;
            this.stampCollectionList = stampCollectionList;
        }

        @Override
        public String getTransactionId() {
            return balance.getTransactionId();
        }

        @Override
        public int getPointsTotal() {
            return totalPoints;
        }

        @Override
        public List<LoyaltySchemeBalanceStampCollection> getStampCollection() {
            return stampCollectionList;
        }
    }

    /**
     * Takes site, stamp number and stamp image URL from the wrapped collection, but reports every
     * stamp as collected, whatever the wrapped value is.
     */
    private final class LoyaltySchemeBalanceStampCollectionCollectedWrapper implements LoyaltySchemeBalanceStampCollection {

        private final LoyaltySchemeBalanceStampCollection stampCollection;

        public LoyaltySchemeBalanceStampCollectionCollectedWrapper(LoyaltySchemeBalanceStampCollection stampCollection) {
            this.stampCollection = stampCollection;
        }

        @Override
        public Site getSite() {
            return stampCollection.getSite();
        }

        @Override
        public int getStamp() {
            return stampCollection.getStamp();
        }

        @Override
        public String getStampImageUrl() {
            return stampCollection.getStampImageUrl();
        }

        @Override
        public boolean isCollected() {
            return true;
        }
    }

}
