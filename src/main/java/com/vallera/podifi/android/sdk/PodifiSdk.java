/*
 * Declares the operations a client calls to sync, load and rate offers and loyalty schemes,
 * search, manage the consumer account, and handle beacons and push messages. Every method returns
 * void and takes a MessageListener typed to a message class named after that operation, so each
 * result reaches the caller through that listener rather than a return value. The other parameters
 * are model objects or plain strings that select or describe what the operation acts on.
 */
package com.vallera.podifi.android.sdk;

import com.vallera.podifi.android.sdk.message.CheckBeaconMessage;
import com.vallera.podifi.android.sdk.message.ConfirmConsumerDeviceMessage;
import com.vallera.podifi.android.sdk.message.DeleteOfferMessage;
import com.vallera.podifi.android.sdk.message.HandlePushMessage;
import com.vallera.podifi.android.sdk.message.IssueLoyaltySchemeMessage;
import com.vallera.podifi.android.sdk.message.IssueOfferMessage;
import com.vallera.podifi.android.sdk.message.LoadConsumerMessage;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemeMessage;
import com.vallera.podifi.android.sdk.message.LoadLoyaltySchemesMessage;
import com.vallera.podifi.android.sdk.message.LoadOfferMessage;
import com.vallera.podifi.android.sdk.message.LoadOffersMessage;
import com.vallera.podifi.android.sdk.message.LoginConsumerMessage;
import com.vallera.podifi.android.sdk.message.LogoutConsumerMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.RateOfferMessage;
import com.vallera.podifi.android.sdk.message.RegisterConsumerMessage;
import com.vallera.podifi.android.sdk.message.ResetConsumerPasswordMessage;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.message.SyncWithServerMessage;
import com.vallera.podifi.android.sdk.message.UpdateConsumerMessage;
import com.vallera.podifi.android.sdk.model.AccessToken;
import com.vallera.podifi.android.sdk.model.Beacon;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.PushMessage;
import com.vallera.podifi.android.sdk.model.Rating;
import com.vallera.podifi.android.sdk.model.Search;

public interface PodifiSdk {
    /**
     * Takes only a listener, so nothing about what is synced comes from the caller.
     */
    public void syncWithServer(
        final MessageListener<SyncWithServerMessage> messageListener
    );
    public void loadOffers(
        final MessageListener<LoadOffersMessage> messageListener
    );
    /**
     * transactionId selects a single offer, while loadOffers takes no selector.
     */
    public void loadOffer(
        final MessageListener<LoadOfferMessage> messageListener,
        final String transactionId
    );
    /**
     * Pairs the offer with the Rating to apply, and the outcome arrives as a RateOfferMessage.
     */
    public void rateOffer(
        final MessageListener<RateOfferMessage> messageListener,
        final Offer offer,
        final Rating rating
    );
    public void loadLoyaltySchemes(
        final MessageListener<LoadLoyaltySchemesMessage> messageListener
    );
    /**
     * loyaltySchemeKey selects one loyalty scheme, while loadLoyaltySchemes takes none.
     */
    public void loadLoyaltyScheme(
        final MessageListener<LoadLoyaltySchemeMessage> messageListener,
        final String loyaltySchemeKey
    );
    /**
     * The Search object carries all query parameters, and results arrive in a SearchResultMessage.
     */
    public void search(
        final MessageListener<SearchResultMessage> messageListener,
        final Search searchParameters
    );
    /**
     * Registration takes a whole Consumer object rather than separate fields.
     */
    public void registerConsumer(
        final MessageListener<RegisterConsumerMessage> messageListener,
        final Consumer consumer
    );
    /**
     * This overload signs in from a Consumer object; the next one takes an AccessToken, and both
     * report through a LoginConsumerMessage listener.
     */
    public void loginConsumer(
        final MessageListener<LoginConsumerMessage> messageListener, 
        final Consumer consumer
    );
    public void loginConsumer(
        final MessageListener<LoginConsumerMessage> messageListener,
        final AccessToken accessToken
    );
    /**
     * Takes no consumer argument, unlike updateConsumer, which needs the Consumer to apply.
     */
    public void loadConsumer(
        final MessageListener<LoadConsumerMessage> messageListener
    );
    public void updateConsumer(
        final MessageListener<UpdateConsumerMessage> messageListener,
        final Consumer consumer
    );
    /**
     * Identifies the account only by an email string, not by a Consumer object.
     */
    public void resetConsumerPassword(
        MessageListener<ResetConsumerPasswordMessage> messageListener,
        final String email
    );
    /**
     * Like logoutConsumer below, this takes only a listener, with no device or consumer argument.
     */
    public void confirmConsumerDevice(
        MessageListener<ConfirmConsumerDeviceMessage> messageListener
    );
    public void logoutConsumer(
        MessageListener<LogoutConsumerMessage> messageListener
    );
    /**
     * The Beacon passed in is the only input to the check, and its result arrives as a
     * CheckBeaconMessage.
     */
    public void checkBeacon(
        MessageListener<CheckBeaconMessage> messageListener,
        final Beacon beacon
    );
    /**
     * issueOffer and deleteOffer both take an Offer object, not a transaction id string as
     * loadOffer does.
     */
    public void issueOffer(
        MessageListener<IssueOfferMessage> messageListener,
        final Offer offer
    );
    /**
     * Takes a LoyaltyScheme object, whereas loadLoyaltyScheme selects a scheme by a key string.
     */
    public void issueLoyaltyScheme(
        MessageListener<IssueLoyaltySchemeMessage> messageListener,
        final LoyaltyScheme loyaltyScheme
    );
    public void deleteOffer(
        MessageListener<DeleteOfferMessage> messageListener,
        final Offer offer
    );
    /**
     * Takes an already built PushMessage model, and the outcome arrives through a
     * HandlePushMessage listener.
     */
    public void handlePush(
        MessageListener<HandlePushMessage> messageListener,
        final PushMessage pushMessage
    );
}
