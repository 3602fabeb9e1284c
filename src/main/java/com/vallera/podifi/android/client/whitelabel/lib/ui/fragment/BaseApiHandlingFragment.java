/*
 * Runs "issue" (save) and delete requests for offers and loyalty schemes through the SDK. It shows
 * a swipe-refresh spinner while a request runs and a result message for each outcome, keeps the
 * app's mystuff displayable cache in step, and tells subclasses through hook methods. All SDK
 * listeners are built in onCreate, so executeIssue and executeDelete must run after it. An offer
 * that is not AVAILABLE takes a chain before it is issued: sync with the server, reload offers,
 * match the offer in the fresh list, and issue it only if it is not already saved and available.
 * currentDisplayable carries the offer through that chain, and wasDisabledSwipe records the swipe
 * state seen at the last delete.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.FragmentMessageListener;
import com.vallera.podifi.android.client.whitelabel.lib.utils.OfferUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.sdk.message.DeleteOfferMessage;
import com.vallera.podifi.android.sdk.message.IssueLoyaltySchemeMessage;
import com.vallera.podifi.android.sdk.message.IssueOfferMessage;
import com.vallera.podifi.android.sdk.message.LoadOffersMessage;
import com.vallera.podifi.android.sdk.message.SyncWithServerMessage;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferStatus;

public abstract class BaseApiHandlingFragment extends BaseFragment {

    private static final String TAG = BaseApiHandlingFragment.class.getSimpleName();

    // Declare listeners
    private FragmentMessageListener<IssueLoyaltySchemeMessage> saveLSListener;

    /**
     * Receives offer issue results from both the direct issue path and the sync chain; on success
     * it updates the cache and calls onIssueSuccess.
     */
    private FragmentMessageListener<IssueOfferMessage> saveOfferListener;

    private FragmentMessageListener<DeleteOfferMessage> deleteOfferListener;

    protected View.OnClickListener deleteClickListener;

    private FragmentMessageListener<SyncWithServerMessage> syncWithServerListener;

    /**
     * First step of the chain for offers whose status is not AVAILABLE.
     */
    private FragmentMessageListener<SyncWithServerMessage> syncBeforeSaveListener;

    /**
     * Second step: gets the reloaded offer list and finishes the issue from currentDisplayable.
     */
    private FragmentMessageListener<LoadOffersMessage> loadAfterSyncListener;

    // Attributes
    private PodifiResourceDisplayable currentDisplayable = null;

    /**
     * Set only by executeDelete. handleStopSwipeRefreshing reads it on the success paths of both
     * issue and delete.
     */
    private boolean wasDisabledSwipe = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        saveLSListener = new FragmentMessageListener<IssueLoyaltySchemeMessage>(this) {

            @Override
            public void handleOnMessage(IssueLoyaltySchemeMessage msg) {

                Log.d(TAG, "Opt in result:" + msg.getType());

                // Runs for every outcome. On SUCCESS, handleStopSwipeRefreshing also runs, after
                // the cache update and onIssueSuccess.
                stopSwipeRefreshing();
                switch (msg.getType()) {
                    case FAILED:
                        showResult(R.string.fragment_loyalty_detail_result_action_issue_failed);
                        break;

                    case FAILED_ALREADY_EXISTS:
                        showResult(R.string.fragment_loyalty_detail_result_action_issue_failed_already_exists);
                        break;

                    case FAILED_NO_CONNECTION:
                        showResult(R.string.fragment_loyalty_detail_result_action_issue_failed_no_connection);
                        break;

                    case SUCCESS:
                        showResult(R.string.fragment_loyalty_detail_result_action_issue_success);
                        // The cached item and the one given to onIssueSuccess are two separate
                        // displayables, each built from the scheme in the message.
                        getApp().getDisplayableCache().putMystuffItem(
                                PodifiResourceDisplayable.newInstance(msg.getLoyaltyScheme()));
                        getAct().supportInvalidateOptionsMenu();
                        onIssueSuccess(PodifiResourceDisplayable.newInstance(msg.getLoyaltyScheme()));
                        handleStopSwipeRefreshing();
                        break;
                }
            }
        };

        saveOfferListener = new FragmentMessageListener<IssueOfferMessage>(this) {
            @Override
            public void handleOnMessage(IssueOfferMessage msg) {
                Log.d(TAG, "Issue result:" + msg.getType());

                // Same pattern as the loyalty listener: stop the spinner, then one message per
                // result type, with cache, menu and hook updates only on SUCCESS.
                stopSwipeRefreshing();
                switch (msg.getType()) {
                    case FAILED:
                        showResult(R.string.result_offer_detail_action_issue_failed);
                        break;

                    case FAILED_ALREADY_ISSUED:
                        showResult(R.string.result_offer_detail_action_issue_failed_already_issued);
                        break;

                    case FAILED_NO_CONNECTION:
                        showResult(R.string.result_offer_detail_action_issue_failed_no_connection);
                        break;

                    case FAILED_NOT_FOUND:
                        showResult(R.string.result_offer_detail_action_issue_failed_not_found);
                        break;

                    case FAILED_UNAUTHORIZED:
                        showResult(R.string.result_offer_detail_action_issue_failed_not_authorized);
                        break;

                    case SUCCESS:
                        showResult(R.string.result_offer_detail_action_issue_success);
                        getApp().getDisplayableCache().putMystuffItem(
                                PodifiResourceDisplayable.newInstance(msg.getOffer()));
                        getAct().supportInvalidateOptionsMenu();
                        onIssueSuccess(PodifiResourceDisplayable.newInstance(msg.getOffer()));
                        handleStopSwipeRefreshing();
                        break;
                }
            }
        };

        deleteOfferListener = new FragmentMessageListener<DeleteOfferMessage>(this) {

            @Override
            public void handleOnMessage(DeleteOfferMessage msg) {
                stopSwipeRefreshing();
                Log.d(TAG, "Delete result:" + msg.getType());
                // Only SUCCESS changes state. Any other type just stops the spinner and is logged,
                // with no message shown.
                if (msg.getType() == DeleteOfferMessage.Type.SUCCESS) {
                    PodifiResourceDisplayable dispToRemove = PodifiResourceDisplayable
                            .newInstance(msg.getOffer());
                    showResult(R.string.result_offer_detail_action_delete_success);
                    getAct().supportInvalidateOptionsMenu();
                    // Removal is passed a new displayable built from the deleted offer, not the
                    // one given to executeDelete.
                    getApp().getDisplayableCache().removeMystuffItem(dispToRemove);
                    onDeleteSuccess(PodifiResourceDisplayable.newInstance(msg.getOffer()));
                    handleStopSwipeRefreshing();
                    // Starts a follow-up sync whose result is ignored by syncWithServerListener.
                    getSdk().syncWithServer(syncWithServerListener);
                }
            }
        };

        // Deliberately empty, so the sync after a delete neither updates the UI nor stops the
        // spinner.
        syncWithServerListener = new FragmentMessageListener<SyncWithServerMessage>(this) {

            @Override
            public void handleOnMessage(SyncWithServerMessage msg) {
                // Do nothing
            }
        };

        syncBeforeSaveListener = new FragmentMessageListener<SyncWithServerMessage>(this) {

            @Override
            public void handleOnMessage(SyncWithServerMessage msg) {
                Log.d(TAG, "Sync before issue msg:" + msg.getType());
                // Sync failures are shown with the offer issue messages. Only SUCCESS continues
                // the chain by loading offers.
                switch (msg.getType()) {

                    case FAILED:
                        stopSwipeRefreshing();
                        showResult(R.string.result_offer_detail_action_issue_failed);
                        break;

                    case FAILED_NO_CONNECTION:
                        stopSwipeRefreshing();
                        showResult(R.string.result_offer_detail_action_issue_failed_no_connection);
                        break;

                    case SUCCESS:
                        getSdk().loadOffers(loadAfterSyncListener);
                        break;
                }
            }
        };

        loadAfterSyncListener = new FragmentMessageListener<LoadOffersMessage>(this) {

            @Override
            public void handleOnMessage(LoadOffersMessage msg) {
                switch (msg.getType()) {

                    // If reloading fails, the held item is issued as it stands, without refreshed
                    // data.
                    case FAILED:
                        if (currentDisplayable.isOffer()) {
                            getSdk().issueOffer(saveOfferListener, (Offer) currentDisplayable.getObject());
                        } else if (currentDisplayable.isLoyaltyScheme()) {
                            getSdk().issueLoyaltyScheme(saveLSListener,
                                    (LoyaltyScheme) currentDisplayable.getObject());
                        }

                        break;

                    case SUCCESS:
                        // Example: the held offer has a stale status, and findMatch returns its
                        // copy from the fresh list. If that copy is already saved and available,
                        // success is reported without another request; otherwise the fresh copy is
                        // issued. With no match, the held offer is used.
                        Offer dispOffer = (Offer) currentDisplayable.getObject();
                        Offer matchedOffer = OfferUtils.findMatch(dispOffer, msg.getOffers());
                        if (matchedOffer != null) {
                            dispOffer = matchedOffer;
                        }
                        if (OfferUtils.isSavedAndAvailable(dispOffer)) {
                            onIssueSuccess(PodifiResourceDisplayable.newInstance(dispOffer));
                            handleStopSwipeRefreshing();
                        } else {
                            getSdk().issueOffer(saveOfferListener, dispOffer);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Picks the stop variant that matches the swipe state recorded at the last delete.
     */
    private void handleStopSwipeRefreshing() {
        if (wasDisabledSwipe) {
            stopSwipeRefreshingDisable();
        } else {
            stopSwipeRefreshing();
        }
    }

    public void executeDelete(PodifiResourceDisplayable disp) {
        // Only non-reward offers can be deleted; everything else returns before the spinner
        // starts.
        if (!disp.isOffer() || ((Offer) disp.getObject()).isRewardOffer()) {
            // Not possible
            return;
        }

        // Read before startSwipeRefreshing, so it holds the state from before this request.
        wasDisabledSwipe = !isSwipeRefreshEnabled();

        startSwipeRefreshing();
        onBeforeDelete(disp);

        Offer offer = (Offer) disp.getObject();
        getSdk().deleteOffer(deleteOfferListener, offer);
    }

    public void executeIssue(PodifiResourceDisplayable item) {
        // Starts before any check, so it also runs when item is null or when no branch below
        // applies.
        startSwipeRefreshing();
        if (item != null) {
            if (item.isOffer()) {
                Offer theOffer = (Offer) item.getObject();
                onBeforeIssue(PodifiResourceDisplayable.newInstance(theOffer));
                // With no consumer signed in, no SDK call is made. Only the not-logged-in hook
                // runs, and the spinner already started here keeps running.
                if (getApp().getConsumer() == null) {
                    onBeforeIssueNotLoggedIn(PodifiResourceDisplayable.newInstance(theOffer));
                } else {
                    // AVAILABLE offers are issued at once. Any other status goes through sync,
                    // reload and match, with currentDisplayable holding the offer until
                    // loadAfterSyncListener runs.
                    if (theOffer.getStatus() == OfferStatus.AVAILABLE) {
                        getSdk().issueOffer(saveOfferListener, theOffer);
                    } else {
                        // Sync first
                        currentDisplayable = PodifiResourceDisplayable.newInstance(theOffer);
                        getSdk().syncWithServer(syncBeforeSaveListener);
                    }
                }
            } else if (item.isLoyaltyScheme() && !item.isSaved()) {
                LoyaltyScheme scheme = item.getObject(LoyaltyScheme.class);
                onBeforeIssue(PodifiResourceDisplayable.newInstance(scheme));
                if (getApp().getConsumer() == null) {
                    onBeforeIssueNotLoggedIn(PodifiResourceDisplayable.newInstance(scheme));
                } else {
                    startSwipeRefreshing();
                    if (!item.isSaved()) {
                        getSdk().issueLoyaltyScheme(saveLSListener, scheme);
                    }
                }
            }
        }
    }

    /**
     * Package-private hook, called after the spinner starts and before the delete request is sent.
     */
    void onBeforeDelete(PodifiResourceDisplayable disp) {
        // Override if want to be notified of this event
    }
    
    /**
     * Called instead of any SDK request when no consumer is signed in, after onBeforeIssue.
     */
    protected void onBeforeIssueNotLoggedIn(PodifiResourceDisplayable disp) {
        // Override if want to be notified of this event
    }


    /**
     * Receives a new displayable built from the issued object, after the cache is updated and
     * before the swipe state is restored.
     */
    protected abstract void onIssueSuccess(PodifiResourceDisplayable displayable);

    /**
     * Called after the cache removal and before the swipe state is restored and the follow-up sync
     * starts.
     */
    protected abstract void onDeleteSuccess(PodifiResourceDisplayable displayable);

    protected void onBeforeDeleteNotPossible(PodifiResourceDisplayable disp) {
        // Override if want to be notified of this event
    }
    
    /**
     * Called for both offers and unsaved loyalty schemes, before the login check.
     */
    protected void onBeforeIssue(PodifiResourceDisplayable disp) {
        // Override if want to be notified of this event
    }
}
