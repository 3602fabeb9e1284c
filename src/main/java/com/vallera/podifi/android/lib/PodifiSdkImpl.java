/*
 * Implements the SDK interface by turning each public call into a command from a factory and
 * handing it to an executor, with the caller's listener attached. The constructor builds a caching
 * database handler, a command factory bound to the context, that handler and the credentials, and
 * a command executor; all calls on one instance share these three. Each method wraps whatever
 * model value it needs (a consumer, access token, offer key, transaction id or loyalty scheme key)
 * into the form the factory expects, then goes through one of two private exec helpers. Results
 * reach the caller only through the listener, never as a return value. Only syncWithServer takes
 * the tagged serial path.
 */
package com.vallera.podifi.android.lib;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.command.PodifiCommand;
import com.vallera.podifi.android.lib.command.PodifiCommandExecutor;
import com.vallera.podifi.android.lib.command.PodifiCommandExecutorImpl;
import com.vallera.podifi.android.lib.command.PodifiCommandFactory;
import com.vallera.podifi.android.lib.common.util.ApplicationUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.persistence.impl.CachingDatabaseHandler;
import com.vallera.podifi.android.lib.resource.core.AccessTokenResource;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.sdk.PodifiCredentials;
import com.vallera.podifi.android.sdk.PodifiSdk;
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

public class PodifiSdkImpl implements PodifiSdk {
    
    private static final String TAG = PodifiSdkImpl.class.getSimpleName();

    private final DatabaseHandler dbHandler;
    
    private final PodifiCommandFactory commFac;
    
    private final PodifiCommandExecutor executor;
    
    /**
     * Order matters here: the database handler is created first because the factory's constructor
     * takes it along with the context and credentials, and the sdk version is logged only after
     * all three fields are set.
     */
    public PodifiSdkImpl(Context ctx, PodifiCredentials credentials) {
        Log.d(TAG, "Initializing podifiSDK with credentials");
        this.dbHandler = new CachingDatabaseHandler(ctx);
        this.commFac = new PodifiCommandFactory(ctx, dbHandler, credentials);
        this.executor = new PodifiCommandExecutorImpl();
        Log.i(TAG, "Starting podifi sdk version:" + ApplicationUtils.getSdkVersion(ctx));
    }
    
    /**
     * Used by every public method except syncWithServer: the listener is attached to the command
     * before the executor receives it, so it is already in place whenever the command runs and
     * sends its message. V ties the listener's message type to the command's output type, and the
     * compiler checks that they match.
     */
    private <T, V> void exec(MessageListener<V> callback, PodifiCommand<T, V> command) {
        command.addMessageListener(callback);
        executor.execute(command);
    }
    
    /**
     * Same as the helper above, but the command goes to executeSerial with a tag chosen by the
     * caller; syncWithServer is the only caller, and it passes "sync".
     */
    private <T, V> void exec(MessageListener<V> callback, PodifiCommand<T, V> command, String tag) {
        command.addMessageListener(callback);
        executor.executeSerial(command, tag);
    }
    
    @Override
    public void logoutConsumer(MessageListener<LogoutConsumerMessage> callback) {
        exec(callback, commFac.newLogoutCommand());
    }

    @Override
    public void loadConsumer(MessageListener<LoadConsumerMessage> callback) {
        exec(callback, commFac.newConsumerLoadCommand());
    }

    @Override
    public void loginConsumer(MessageListener<LoginConsumerMessage> callback, Consumer consumer) {
        Log.d(TAG,"Logging in consumer with username:" + consumer);
        // The consumer is wrapped in a ConsumerResource; the access-token overload below wraps its
        // token in an AccessTokenResource instead, and both go to the same newLoginCommand factory
        // method.
        ConsumerResource cr = new ConsumerResource(consumer);
        exec(callback, commFac.newLoginCommand(cr));
    }

    @Override
    public void loginConsumer(MessageListener<LoginConsumerMessage> callback, AccessToken accessToken) {
        Log.d(TAG,"Logging in consumer with access token");
        AccessTokenResource atr = new AccessTokenResource(accessToken);
        exec(callback, commFac.newLoginCommand(atr));
    }

    @Override
    public void registerConsumer(MessageListener<RegisterConsumerMessage> callback, Consumer consumer) {
        ConsumerResource consumerResource = new ConsumerResource(consumer);
        exec(callback, commFac.newRegisterCommand(consumerResource));
    }

    @Override
    public void updateConsumer(MessageListener<UpdateConsumerMessage> callback, Consumer consumer) {
        ConsumerResource consumerResource = new ConsumerResource(consumer);
        exec(callback, commFac.newUpdateConsumerCommand(consumerResource));
    }

    @Override
    public void confirmConsumerDevice(MessageListener<ConfirmConsumerDeviceMessage> callback) {
        exec(callback, commFac.newDeviceOwnershipConfirmCommand());
    }

    @Override
    public void issueOffer(MessageListener<IssueOfferMessage> callback, Offer offer) {
        // Only the offer key is passed on, so a null offer throws NullPointerException here, on
        // the caller's thread, before any command is built; rateOffer below does the same with the
        // transaction id.
        String offerKey = offer.getOfferKey();
        exec(callback, commFac.newIssueOfferCommand(offerKey));
    }

    @Override
    public void syncWithServer(MessageListener<SyncWithServerMessage> callback) {
        // The true flag goes to newSynchronizeCommand unchanged, and this is the only call routed
        // through the tagged executeSerial helper.
        exec(callback, commFac.newSynchronizeCommand(true), "sync");
    }
    
    @Override
    public void loadOffers(MessageListener<LoadOffersMessage> callback) {
        exec(callback, commFac.newLoadOffersCommand());
    }

    @Override
    public void loadOffer(MessageListener<LoadOfferMessage> callback, String transactionId) {
        exec(callback, commFac.newLoadOfferCommand(transactionId));
    }
    
    @Override
    public void deleteOffer(MessageListener<DeleteOfferMessage> callback, Offer offer) {
        // Unlike issueOffer and rateOffer, this passes the whole Offer object to the factory
        // rather than a single field of it.
        exec(callback, commFac.newDeleteOfferCommand(offer));
    }
    
    @Override
    public void rateOffer(MessageListener<RateOfferMessage> callback, Offer offer, Rating rating) {
        String transactionId = offer.getTransactionId();
        exec(callback, commFac.newRateOfferCommand(transactionId, rating));
    }

    @Override
    public void issueLoyaltyScheme(MessageListener<IssueLoyaltySchemeMessage> callback, LoyaltyScheme loyaltyScheme) {
        // A new resource is built that holds only the scheme key copied from the model, so no
        // other field of loyaltyScheme reaches the command.
        LoyaltySchemeResource loyaltySchemeResource = new LoyaltySchemeResource();
        loyaltySchemeResource.setLoyaltySchemeKey(loyaltyScheme.getLoyaltySchemeKey());
        exec(callback, commFac.newIssueLoyaltySchemeBalanceCommand(loyaltySchemeResource));
    }
    
    @Override
    public void loadLoyaltySchemes(MessageListener<LoadLoyaltySchemesMessage> callback) {
        exec(callback, commFac.newLoadLoyaltySchemesCommand());
    }

    @Override
    public void loadLoyaltyScheme(MessageListener<LoadLoyaltySchemeMessage> callback, String loyaltySchemeKey) {
        exec(callback, commFac.newLoadLoyaltySchemeCommand(loyaltySchemeKey));
    }

    @Override
    public void resetConsumerPassword(MessageListener<ResetConsumerPasswordMessage> callback, String userName) {
        // The user name string goes straight to the factory, with no null or empty check made
        // here.
        exec(callback, commFac.newResetConsumerPasswordCommand(userName));
    }
    
    @Override
    public void search(MessageListener<SearchResultMessage> callback, Search search) {
        exec(callback, commFac.newSearchCommand(search));
    }
    
    @Override
    public void checkBeacon(MessageListener<CheckBeaconMessage> callback, Beacon beacon) {
        exec(callback, commFac.newCheckBeaconCommand(beacon));
    }

    @Override
    public void handlePush(MessageListener<HandlePushMessage> callback, PushMessage pushMessage) {
        // The push message is handed to the factory as received; as with every call in this class,
        // the outcome arrives only through the callback.
        exec(callback, commFac.newHandlePushCommand(pushMessage));
    }

}
