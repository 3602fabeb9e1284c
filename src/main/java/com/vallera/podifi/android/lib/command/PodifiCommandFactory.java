/*
 * Hands out a new command object for each SDK call. Each command is wired with what it needs from
 * a fixed set of parts made or received at construction: the context, the database handler, a
 * PlatformClientUtils built from the credentials, and a LocationFinderImpl. Commands that only
 * touch stored data get just the database handler. Those that talk to the platform also get the
 * client utilities, and a few also get the location finder. Nothing here runs a command; each is
 * returned unstarted.
 */
package com.vallera.podifi.android.lib.command;

import android.content.Context;

import com.vallera.podifi.android.lib.command.impl.CheckBeaconCommand;
import com.vallera.podifi.android.lib.command.impl.ConfirmConsumerDeviceCommand;
import com.vallera.podifi.android.lib.command.impl.DeleteOfferCommand;
import com.vallera.podifi.android.lib.command.impl.HandlePushCommand;
import com.vallera.podifi.android.lib.command.impl.IssueLoyaltySchemeCommand;
import com.vallera.podifi.android.lib.command.impl.IssueOfferCommand;
import com.vallera.podifi.android.lib.command.impl.LoadConsumerCommand;
import com.vallera.podifi.android.lib.command.impl.LoadLoyaltySchemeCommand;
import com.vallera.podifi.android.lib.command.impl.LoadLoyaltySchemesCommand;
import com.vallera.podifi.android.lib.command.impl.LoadOfferCommand;
import com.vallera.podifi.android.lib.command.impl.LoadOffersCommand;
import com.vallera.podifi.android.lib.command.impl.LoginCommand;
import com.vallera.podifi.android.lib.command.impl.LogoutCommand;
import com.vallera.podifi.android.lib.command.impl.RateOfferCommand;
import com.vallera.podifi.android.lib.command.impl.RegisterCommand;
import com.vallera.podifi.android.lib.command.impl.ResetConsumerPasswordCommand;
import com.vallera.podifi.android.lib.command.impl.SearchCommand;
import com.vallera.podifi.android.lib.command.impl.SyncWithServerCommand;
import com.vallera.podifi.android.lib.command.impl.UpdateConsumerCommand;
import com.vallera.podifi.android.lib.location.LocationFinder;
import com.vallera.podifi.android.lib.location.LocationFinderImpl;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClient;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.resource.core.AccessTokenResource;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.sdk.PodifiCredentials;
import com.vallera.podifi.android.sdk.model.Beacon;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.PushMessage;
import com.vallera.podifi.android.sdk.model.Rating;
import com.vallera.podifi.android.sdk.model.Search;

/**
 * Builds a new command for each SDK call. The platform client, its utilities and the location
 * finder are created once and shared by every command.
 */
public class PodifiCommandFactory {

    private final Context ctx;

    private final DatabaseHandler dbHandler;

    private final PlatformClientUtils platformClientUtils;

    private final LocationFinder locationFinder;

    public PodifiCommandFactory(final Context ctx, final DatabaseHandler dbHandler,
                                final PodifiCredentials credentials) {
        this.ctx = ctx;
        this.dbHandler = dbHandler;
        // One PlatformClient is created per factory, so every command from this factory shares the
        // same client and credentials.
        this.platformClientUtils = new PlatformClientUtils(new PlatformClient(), credentials);
        // Built from the context and shared by the issue, sync and loyalty-scheme commands.
        this.locationFinder = new LocationFinderImpl(ctx);
    }

    /**
     * Logout syncs first, with its own sync command.
     */
    public LogoutCommand newLogoutCommand() {
        // The logout command gets a new sync command with fetchOffers set to true, not a shared
        // one.
        return new LogoutCommand(newSynchronizeCommand(true), this.dbHandler);
    }

    public LoadConsumerCommand newConsumerLoadCommand() {
        return new LoadConsumerCommand(this.dbHandler);
    }

    public LoginCommand newLoginCommand(final ConsumerResource consumer) {
        // There are two ways to log in, with a consumer resource or with an existing access token.
        // Both build the same LoginCommand class.
        return new LoginCommand(this.ctx, consumer, this.platformClientUtils, this.dbHandler);
    }

    public LoginCommand newLoginCommand(final AccessTokenResource accessToken) {
        return new LoginCommand(this.ctx, accessToken, this.platformClientUtils, this.dbHandler);
    }

    public RegisterCommand newRegisterCommand(final ConsumerResource consumer) {
        return new RegisterCommand(this.ctx, consumer, this.platformClientUtils, this.dbHandler);
    }

    public UpdateConsumerCommand newUpdateConsumerCommand(final ConsumerResource consumer) {
        return new UpdateConsumerCommand(this.ctx, consumer, this.platformClientUtils, this.dbHandler);
    }

    public ConfirmConsumerDeviceCommand newDeviceOwnershipConfirmCommand() {
        // Its only inputs are the database handler and the client utilities.
        return new ConfirmConsumerDeviceCommand(this.dbHandler, this.platformClientUtils);
    }

    public IssueOfferCommand newIssueOfferCommand(final String offerKey) {
        // Besides the offer key, issuing needs the platform, the database and the location finder.
        return new IssueOfferCommand(this.locationFinder, offerKey, this.platformClientUtils, this.dbHandler);
    }

    public SyncWithServerCommand newSynchronizeCommand(final boolean fetchOffers) {
        // fetchOffers is passed through unchanged. Logout uses true.
        return new SyncWithServerCommand(this.ctx, this.platformClientUtils, this.dbHandler,
                this.locationFinder, fetchOffers);
    }

    public LoadOffersCommand newLoadOffersCommand() {
        // Commands on stored offers get only the database handler, plus the transaction id or
        // offer they act on.
        return new LoadOffersCommand(this.dbHandler);
    }

    public LoadOfferCommand newLoadOfferCommand(final String transactionId) {
        return new LoadOfferCommand(this.dbHandler, transactionId);
    }

    public DeleteOfferCommand newDeleteOfferCommand(final Offer offer) {
        return new DeleteOfferCommand(this.dbHandler, offer);
    }

    public RateOfferCommand newRateOfferCommand(final String transactionId, final Rating rating) {
        return new RateOfferCommand(this.dbHandler, transactionId, rating);
    }

    public IssueLoyaltySchemeCommand newIssueLoyaltySchemeBalanceCommand(final LoyaltySchemeResource loyaltyScheme) {
        // Needs the platform, the database and the location finder, together with the scheme
        // resource.
        return new IssueLoyaltySchemeCommand(this.platformClientUtils, this.dbHandler, loyaltyScheme,
                this.locationFinder);
    }

    public LoadLoyaltySchemesCommand newLoadLoyaltySchemesCommand() {
        return new LoadLoyaltySchemesCommand(this.dbHandler);
    }

    public LoadLoyaltySchemeCommand newLoadLoyaltySchemeCommand(final String loyaltySchemeKey) {
        return new LoadLoyaltySchemeCommand(this.dbHandler, loyaltySchemeKey);
    }

    public ResetConsumerPasswordCommand newResetConsumerPasswordCommand(final String userName) {
        // Gets no database handler, only the platform utilities and the user name.
        return new ResetConsumerPasswordCommand(this.platformClientUtils, userName);
    }

    public SearchCommand newSearchCommand(final Search search) {
        // Search uses both the database handler and the platform.
        return new SearchCommand(this.dbHandler, this.platformClientUtils, search);
    }

    public CheckBeaconCommand newCheckBeaconCommand(final Beacon beacon) {
        // Of the platform commands, this one also receives the context.
        return new CheckBeaconCommand(this.ctx, this.dbHandler, this.platformClientUtils, beacon);
    }

    public HandlePushCommand newHandlePushCommand(final PushMessage pushMessage) {
        // Gets only the database handler and the message, with no platform access.
        return new HandlePushCommand(this.dbHandler, pushMessage);
    }
}
