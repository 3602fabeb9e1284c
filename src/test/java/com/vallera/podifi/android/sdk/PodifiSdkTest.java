/*
 * Drives the SDK end to end through PodifiSdkFactory against a PlatformServer on 127.0.0.1. Before
 * each test, setUp calls SdkHarness.restartProcess, starts the server and builds an SDK from the
 * server's URL. Each test then calls SDK methods through helper methods. Every helper hands the
 * call a fresh SdkHarness.Listener and returns its last message. Tests check those messages, and
 * they also check the server's recorded state and its request log, whose entries read like "GET
 * /path -> status". Several tests write straight into CachingDatabaseHandler to mimic a pod
 * validation, then sync to see the change reach the server, so most tests must log in first with
 * loginAda.
 */
package com.vallera.podifi.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.NotificationFactory;
import com.vallera.podifi.android.lib.command.impl.GetLoyaltySchemesCommand;
import com.vallera.podifi.android.lib.common.util.DeviceUtils;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.impl.CachingDatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClient;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.sdk.SdkHarness.Listener;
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
import com.vallera.podifi.android.sdk.message.RateOfferMessage;
import com.vallera.podifi.android.sdk.message.RegisterConsumerMessage;
import com.vallera.podifi.android.sdk.message.ResetConsumerPasswordMessage;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.message.SyncWithServerMessage;
import com.vallera.podifi.android.sdk.message.UpdateConsumerMessage;
import com.vallera.podifi.android.sdk.model.AccessToken;
import com.vallera.podifi.android.sdk.model.AccessTokenType;
import com.vallera.podifi.android.sdk.model.Beacon;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.PushMessage;
import com.vallera.podifi.android.sdk.model.Rating;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResourceTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubs.platform.PlatformServer;

/**
 * Every PodifiSdk call through PodifiSdkFactory against the platform stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PodifiSdkTest {

    /**
     * User name of the consumer the server knows; every test that logs in uses it with the
     * password "secret100".
     */
    private static final String ADA = "ada@mail.example";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server and
     * state.
     */
    private final PlatformServer platform = new PlatformServer();
    /**
     * Set in setUp, and replaced by tests that need an SDK pointed at another URL or built again
     * after a restart.
     */
    private PodifiSdk sdk;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts and before the SDK is built, so the new SDK starts from
        // this reset.
        SdkHarness.restartProcess();
        // Port 0 is passed before url() is read, because the SDK must be built with the address
        // the server actually listens on.
        platform.start(0);
        sdk = sdk(platform.url());
    }

    @After
    public void tearDown() {
        // Also runs after theCacheSurvivesANewSdkWithoutAServer, which has already stopped the
        // server itself.
        platform.stop();
    }

    @Test
    public void loginFromANewDeviceNeedsConfirmationThenCompletes() throws Exception {
        // A wrong password fails before any device check, while the right password from an
        // unconfirmed device fails with FAILED_DEVICE_CONFIRM_NEEDED and leaves a pending device
        // on the server.
        assertEquals(LoginConsumerMessage.Type.FAILED_INVALID_CREDENTIALS, login(ADA, "wrong").getType());
        assertEquals(LoginConsumerMessage.Type.FAILED_DEVICE_CONFIRM_NEEDED, login(ADA, "secret100").getType());
        // The pending key is saved so that, after confirmation, the consumer's stored device key
        // can be shown to be this same key.
        String pending = platform.state().pendingDevices().get(0).path("device").path("consumerDeviceKey").asText();

        Listener<ConfirmConsumerDeviceMessage> confirm = new Listener<ConfirmConsumerDeviceMessage>();
        sdk.confirmConsumerDevice(confirm);
        assertEquals(ConfirmConsumerDeviceMessage.Type.SUCCESS, confirm.last().getType());
        // The same credentials now succeed because confirmConsumerDevice has run in between;
        // without it the result would again be FAILED_DEVICE_CONFIRM_NEEDED.
        LoginConsumerMessage login = login(ADA, "secret100");
        assertEquals(LoginConsumerMessage.Type.SUCCESS, login.getType());
        assertEquals("Ada", login.getConsumer().getFirstName());
        assertEquals(pending, platform.state().consumer(ADA).path("device").path("consumerDeviceKey").asText());
        assertEquals(ADA, loadConsumer().getUserName());
    }

    @Test
    public void accessTokenLoginCreatesTheConsumerWhoCanThenSync() throws Exception {
        Listener<LoginConsumerMessage> login = new Listener<LoginConsumerMessage>();
        // No user name is given, so the server makes the consumer; the generated user name is read
        // back through loadConsumer and used to find the stored token.
        sdk.loginConsumer(login, new AccessToken.Builder().setAccessToken("fb-token-1").setType(AccessTokenType.FACEBOOK).build());
        assertEquals(LoginConsumerMessage.Type.SUCCESS, login.last().getType());
        String userName = loadConsumer().getUserName();
        assertEquals("fb-token-1", platform.state().consumer(userName).path("accessToken").asText());
        assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
    }

    @Test
    public void registerUpdateResetPasswordAndLogout() throws Exception {
        assertEquals(RegisterConsumerMessage.Type.SUCCESS, register("grace@mail.example").getType());
        // Registering the same address twice gives FAILED_USER_EXISTS, and the first registration
        // has already stored a device key on the server.
        assertEquals(RegisterConsumerMessage.Type.FAILED_USER_EXISTS, register("grace@mail.example").getType());
        assertNotNull(platform.state().consumer("grace@mail.example").path("device").path("consumerDeviceKey").textValue());

        Listener<UpdateConsumerMessage> update = new Listener<UpdateConsumerMessage>();
        // Only first name and postcode are set; the update must show up in the returned message,
        // in the server's record and in the locally loaded consumer.
        sdk.updateConsumer(update, new Consumer.Builder().setFirstName("Grace").setPostcode("SE1 7GP").build());
        assertEquals("Grace", update.last().getConsumer().getFirstName());
        assertEquals("SE1 7GP", platform.state().consumer("grace@mail.example").path("postcode").asText());
        assertEquals("Grace", loadConsumer().getFirstName());

        assertEquals(ResetConsumerPasswordMessage.Type.SUCCESS, resetPassword("grace@mail.example").getType());
        // An unknown address fails, and only the successful reset is counted, giving one reset in
        // total.
        assertEquals(ResetConsumerPasswordMessage.Type.FAILED, resetPassword("nobody@mail.example").getType());
        assertEquals(1, platform.state().passwordResets().size());

        Listener<LogoutConsumerMessage> logout = new Listener<LogoutConsumerMessage>();
        sdk.logoutConsumer(logout);
        assertEquals(LogoutConsumerMessage.Type.SUCCESS, logout.last().getType());
        // The log must hold an offer-delivery fetch answered 200 by this point; loadConsumer then
        // returns a null consumer, because no one is logged in after logout.
        assertTrue(platform.requests().contains("GET /incentifi/offerdelivery -> 200"));
        assertNull(loadConsumer());
    }

    @Test
    public void syncPullsDeliveriesAndBalancesAndSendsTheOffersETagNextTime() throws Exception {
        loginAda();
        // The first sync stores three deliveries and one loyalty balance, with 3 points on the
        // coffee card; a transaction id not among them gives FAILED.
        assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
        assertEquals(3, loadOffers().getOffers().size());
        assertEquals("Free coffee with any pastry", loadOffer("TX000100").getOffer().getName());
        assertEquals(LoadOfferMessage.Type.FAILED, loadOffer("TX-UNKNOWN").getType());
        assertEquals(1, loadSchemes().getLoyaltySchemes().size());
        assertEquals(3, loadScheme("loyalty-coffee-card").getLoyaltyScheme().getLoyaltyPoints().getPointsTotal());

        // The second sync must get a 304 from the server for offer deliveries, and the three
        // offers stay stored, so a not-modified answer leaves the cache as it was.
        assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
        assertTrue(platform.requests().contains("GET /incentifi/offerdelivery -> 304"));
        assertEquals(3, loadOffers().getOffers().size());
    }

    @Test
    public void offerDatesKeepTheServersUtcTimesOnADeviceInAnotherZone() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // Tokyo is UTC+9, so a date read as local time would come out 9 hours early: 1420070400000
        // − 32400000 = 1420038000000, and the assertion would fail.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The process state is reset after the zone changes, so the SDK used here starts under
        // Tokyo time.
        SdkHarness.restartProcess();
        try {
            loginAda();
            assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
            // the seed's coffee offer starts at 2015-01-01T00:00:00Z
            assertEquals(1420070400000L, loadOffer("TX000100").getOffer().getStart().getTime());
        } finally {
            // The zone is restored and the state reset again in finally, so later tests never run
            // under Tokyo time, even when an assertion here fails.
            TimeZone.setDefault(deviceZone);
            SdkHarness.restartProcess();
        }
    }

    @Test
    public void anIssuedOfferIsStoredAndItsDeletionGoesUpWithTheNextSync() throws Exception {
        loginAda();
        IssueOfferMessage issued = issueOffer("offer-smoothie");
        assertEquals(IssueOfferMessage.Type.SUCCESS, issued.getType());
        // Issuing the same key again gives FAILED_ALREADY_ISSUED, and a key the server does not
        // know gives FAILED_NOT_FOUND.
        assertEquals(IssueOfferMessage.Type.FAILED_ALREADY_ISSUED, issueOffer("offer-smoothie").getType());
        assertEquals(IssueOfferMessage.Type.FAILED_NOT_FOUND, issueOffer("offer-unknown").getType());
        String transactionId = issued.getOffer().getTransactionId();
        // No sync has run yet, so the first stored offer must be the one just issued.
        assertEquals(transactionId, loadOffers().getOffers().get(0).getTransactionId());

        Listener<DeleteOfferMessage> delete = new Listener<DeleteOfferMessage>();
        sdk.deleteOffer(delete, issued.getOffer());
        // Deletion only changes the offer locally, to DELETED; the server sees it after the sync
        // below.
        assertEquals(OfferStatus.DELETED, delete.last().getOffer().getStatus());
        assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
        assertEquals("DELETED", delivery(transactionId).path("status").asText());
        // The smoothie offer was newly issued, so the server now has it besides the three seen in
        // a plain sync; three loaded offers means the deleted one is not listed.
        assertEquals(3, loadOffers().getOffers().size());
    }

    @Test
    public void onlyAUsedOfferCanBeRatedAndTheRatingGoesUpWithTheNextSync() throws Exception {
        loginAda();
        sync();
        Offer coffee = loadOffer("TX000100").getOffer();
        // The coffee delivery is still unused after sync, so rating is refused with
        // FAILED_NOT_USED.
        assertEquals(RateOfferMessage.Type.FAILED_NOT_USED, rate(coffee).getType());

        // as a pod validation leaves it: USED, with a LOCAL validation
        CachingDatabaseHandler db = database();
        // Loads the stored delivery itself, not the SDK model, so a validation can be attached to
        // it.
        OfferDeliveryResource used = (OfferDeliveryResource) db.getOfferProvider().getOffer("TX000100");
        OfferDeliveryValidationResource validation = new OfferDeliveryValidationResource();
        validation.setStatus(OfferStatus.USED);
        // Both the validation and the delivery are marked LOCAL, the state in which the test
        // expects the next sync to send them to the server.
        validation.setSynchronizationState(SynchronizationState.LOCAL);
        validation.setPodMacAddress("C4:7C:8D:00:00:01");
        validation.setValidatedOn(new Date());
        used.addValidation(validation);
        used.setStatus(OfferStatus.USED);
        used.setSynchronizationState(SynchronizationState.LOCAL);
        db.update(used);

        // The offer object was loaded before the database write, yet rating now succeeds; a second
        // rating gives FAILED_ALREADY_RATED.
        assertEquals(RateOfferMessage.Type.SUCCESS, rate(coffee).getType());
        assertEquals(RateOfferMessage.Type.FAILED_ALREADY_RATED, rate(coffee).getType());
        assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
        assertEquals("USED", delivery("TX000100").path("status").asText());
        // 4 matches Rating.RATING_4, the value the rate helper sends.
        assertEquals(4, delivery("TX000100").path("offerRating").asInt());
    }

    @Test
    public void joiningASchemeAndStoredLoyaltyEventsGoUpWithTheNextSync() throws Exception {
        loginAda();
        IssueLoyaltySchemeMessage joined = issueScheme("loyalty-explorer");
        assertEquals(IssueLoyaltySchemeMessage.Type.SUCCESS, joined.getType());
        assertEquals("City explorer", joined.getLoyaltyScheme().getName());
        // Joining the same scheme twice gives FAILED_ALREADY_EXISTS; the server then holds two
        // balances for U000100, the coffee card and the new scheme.
        assertEquals(IssueLoyaltySchemeMessage.Type.FAILED_ALREADY_EXISTS, issueScheme("loyalty-explorer").getType());
        assertEquals(2, platform.state().balances("U000100").size());

        // as a pod validation leaves it: a stamp collected at Soho, not yet sent
        CachingDatabaseHandler db = database();
        LoyaltyEventResource event = new LoyaltyEventResource();
        event.setLoyaltySchemeKey("loyalty-coffee-card");
        event.setPodMacAddress("C4:7C:8D:00:00:01");
        event.setValidatedOn(new Date());
        // Marked SUCCESS on the client, as a stamp the pod accepted but has not yet sent to the
        // server.
        event.setClientStatus(LoyaltyEventResource.ClientStatus.SUCCESS);
        db.update(event);

        assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
        // After two syncs the server holds exactly one event, so the event is not sent a second
        // time.
        assertEquals(SyncWithServerMessage.Type.SUCCESS, sync().getType());
        assertEquals(1, platform.state().loyaltyEvents().size());
        assertTrue(platform.state().loyaltyEvents().get(0).path("awarded").asBoolean());
        assertEquals(2, loadSchemes().getLoyaltySchemes().size());
        // The awarded stamp raises the coffee card from the 3 points seen after a first sync to 4.
        assertEquals(4, loadScheme("loyalty-coffee-card").getLoyaltyScheme().getLoyaltyPoints().getPointsTotal());
    }

    @Test
    public void aNotModifiedSchemeListKeepsTheStoredSchemes() throws Exception {
        loginAda();
        CachingDatabaseHandler db = database();
        // Calls the command directly with its own client, skipping the SDK, so the scheme-list
        // request and the cache can be watched alone.
        PlatformClientUtils platformClient = new PlatformClientUtils(new PlatformClient(), SdkHarness.credentials(platform.url()));
        // The browse list has five schemes, unlike the single scheme Ada holds; the second call
        // must still return five after the server answers 304.
        assertEquals(5, new GetLoyaltySchemesCommand(platformClient, db).call().size());
        assertEquals(5, new GetLoyaltySchemesCommand(platformClient, db).call().size());
        // The request log is the assertion message, so a failure shows every request that was
        // made.
        assertTrue(platform.requests().toString(), platform.requests().contains("GET /fortifi/browse/loyaltyscheme -> 304"));
        assertEquals(5, db.getLoyaltySchemes().size());
    }

    @Test
    public void pushesRemoveAUsedOfferAndUpdateABalance() throws Exception {
        loginAda();
        sync();
        // An OFFER_USED push for a transaction id removes that offer from the store, so loading it
        // afterwards gives FAILED.
        assertEquals(HandlePushMessage.Type.SUCCESS, push("OFFER_USED", "TX000100").getType());
        assertEquals(LoadOfferMessage.Type.FAILED, loadOffer("TX000100").getType());
        // The extras carry the new total, and the stored coffee-card balance becomes 4.
        assertEquals(HandlePushMessage.Type.SUCCESS, push("STAMP_COLLECTED", "loyalty-coffee-card", "pointsTotal", "4", "siteKey", "site-soho").getType());
        assertEquals(4, loadScheme("loyalty-coffee-card").getLoyaltyScheme().getLoyaltyPoints().getPointsTotal());
    }

    @Test
    public void searchAndBeaconCheck() throws Exception {
        Location soho = new Location("test");
        soho.setLatitude(51.5136);
        soho.setLongitude(-0.1318);
        Listener<SearchResultMessage> search = new Listener<SearchResultMessage>();
        // No one logs in in this test; the search asks for offers only, within distance 5 of the
        // given point and at most 10 results, and the keys must come back in this order.
        sdk.search(search, new Search.Builder().addType(SearchResourceTypes.offerType()).setLocation(soho).setDistance(5).setSize(10).build());
        List<String> names = new ArrayList<String>();
        for (Offer offer : search.last().getResult().getOffers()) {
            names.add(offer.getOfferKey());
        }
        assertEquals(Arrays.asList("offer-coffee", "offer-lunch", "offer-smoothie"), names);

        Listener<CheckBeaconMessage> beacon = new Listener<CheckBeaconMessage>();
        // The same UUID and major with minor "1" find a titled beacon, while minor "9" gives
        // FAILED; both checks are still recorded on the server, two in all.
        sdk.checkBeacon(beacon, Beacon.get("f7826da6-4fa2-4e98-8024-bc5b71e0893e", "100", "1"));
        assertEquals("Welcome to Soho Coffee Bar", beacon.last().getBeacon().getTitle());
        Listener<CheckBeaconMessage> unknown = new Listener<CheckBeaconMessage>();
        sdk.checkBeacon(unknown, Beacon.get("f7826da6-4fa2-4e98-8024-bc5b71e0893e", "100", "9"));
        assertEquals(CheckBeaconMessage.Type.FAILED, unknown.last().getType());
        assertEquals(2, platform.state().beaconChecks().size());
        // logged out, the device id stands for the consumer
        assertEquals(DeviceUtils.getDeviceId(context), platform.state().beaconChecks().get(0).path("consumerKey").asText());
    }

    @Test
    public void theCacheSurvivesANewSdkWithoutAServer() throws Exception {
        loginAda();
        sync();
        // The URL is read while the server runs and reused for every SDK built after the server
        // stops.
        String url = platform.url();
        SdkHarness.restartProcess();
        platform.stop();
        // With the server stopped, the new SDK must serve consumer, offers and schemes from its
        // cache, while sync reports FAILED_NO_CONNECTION.
        sdk = sdk(url);
        assertEquals(ADA, loadConsumer().getUserName());
        assertEquals(3, loadOffers().getOffers().size());
        assertEquals(1, loadSchemes().getLoyaltySchemes().size());
        assertEquals(SyncWithServerMessage.Type.FAILED_NO_CONNECTION, sync().getType());
        // a load overlapping a new SDK's loading of its cache gets each offer once
        for (int i = 0; i < 5; i++) {
            SdkHarness.restartProcess();
            sdk = sdk(url);
            assertEquals(3, loadOffers().getOffers().size());
        }
    }

    @Test
    public void twoSdksMadeTogetherOnAFreshInstallBothLoadOffers() throws Exception {
        PodifiSdk first = sdk;
        // Both SDKs exist before anyone logs in; loginAda logs in only through the second, and
        // then each SDK's offer load must succeed.
        sdk = sdk(platform.url());
        loginAda();
        for (PodifiSdk each : Arrays.asList(first, sdk)) {
            Listener<LoadOffersMessage> load = new Listener<LoadOffersMessage>();
            each.loadOffers(load);
            assertEquals(LoadOffersMessage.Type.SUCCESS, load.last().getType());
        }
    }

    @Test
    public void noServerListeningIsTellable() throws Exception {
        // Binding to port 0 and closing at once yields a local port on which nothing listens, so
        // the login below must report FAILED_NO_CONNECTION.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        sdk = sdk("http://127.0.0.1:" + socket.getLocalPort() + "/");
        assertEquals(LoginConsumerMessage.Type.FAILED_NO_CONNECTION, login(ADA, "secret100").getType());
    }

    // ------------------------------------------------------------------ helpers

    private PodifiSdk sdk(final String url) {
        // Every SDK in these tests comes from the factory with harness credentials for the given
        // URL.
        return PodifiSdkFactory.get(context, SdkHarness.credentials(url));
    }

    /**
     * Each call helper below follows the same shape: a fresh Listener, one SDK call, then the
     * listener's last message.
     */
    private LoginConsumerMessage login(final String userName, final String password) throws Exception {
        Listener<LoginConsumerMessage> login = new Listener<LoginConsumerMessage>();
        sdk.loginConsumer(login, new Consumer.Builder().setUserName(userName).setPassword(password).build());
        return login.last();
    }

    private RegisterConsumerMessage register(final String email) throws Exception {
        Listener<RegisterConsumerMessage> register = new Listener<RegisterConsumerMessage>();
        // The email serves as the user name too, with the fixed password "pw-1".
        sdk.registerConsumer(register, new Consumer.Builder().setUserName(email).setEmail(email).setPassword("pw-1").build());
        return register.last();
    }

    private Consumer loadConsumer() throws Exception {
        Listener<LoadConsumerMessage> load = new Listener<LoadConsumerMessage>();
        sdk.loadConsumer(load);
        return load.last().getConsumer();
    }

    private ResetConsumerPasswordMessage resetPassword(final String email) throws Exception {
        Listener<ResetConsumerPasswordMessage> reset = new Listener<ResetConsumerPasswordMessage>();
        sdk.resetConsumerPassword(reset, email);
        return reset.last();
    }

    private SyncWithServerMessage sync() throws Exception {
        Listener<SyncWithServerMessage> sync = new Listener<SyncWithServerMessage>();
        sdk.syncWithServer(sync);
        return sync.last();
    }

    private LoadOffersMessage loadOffers() throws Exception {
        Listener<LoadOffersMessage> load = new Listener<LoadOffersMessage>();
        sdk.loadOffers(load);
        return load.last();
    }

    private LoadOfferMessage loadOffer(final String transactionId) throws Exception {
        Listener<LoadOfferMessage> load = new Listener<LoadOfferMessage>();
        sdk.loadOffer(load, transactionId);
        return load.last();
    }

    private IssueOfferMessage issueOffer(final String offerKey) throws Exception {
        // Only the offer key is set; the server resolves the rest and answers FAILED_NOT_FOUND for
        // a key it does not know.
        OfferResource offer = new OfferResource();
        offer.setOfferKey(offerKey);
        Listener<IssueOfferMessage> issue = new Listener<IssueOfferMessage>();
        sdk.issueOffer(issue, ResourceUtils.asOffer(offer));
        return issue.last();
    }

    private RateOfferMessage rate(final Offer offer) throws Exception {
        Listener<RateOfferMessage> rate = new Listener<RateOfferMessage>();
        // Always rates RATING_4, which the rating test checks for on the server as 4.
        sdk.rateOffer(rate, offer, Rating.RATING_4);
        return rate.last();
    }

    private LoadLoyaltySchemesMessage loadSchemes() throws Exception {
        Listener<LoadLoyaltySchemesMessage> load = new Listener<LoadLoyaltySchemesMessage>();
        sdk.loadLoyaltySchemes(load);
        return load.last();
    }

    private LoadLoyaltySchemeMessage loadScheme(final String loyaltySchemeKey) throws Exception {
        Listener<LoadLoyaltySchemeMessage> load = new Listener<LoadLoyaltySchemeMessage>();
        sdk.loadLoyaltyScheme(load, loyaltySchemeKey);
        return load.last();
    }

    private IssueLoyaltySchemeMessage issueScheme(final String loyaltySchemeKey) throws Exception {
        LoyaltySchemeResource scheme = new LoyaltySchemeResource();
        // Only the scheme key is set before the resource goes to the SDK as it is.
        scheme.setLoyaltySchemeKey(loyaltySchemeKey);
        Listener<IssueLoyaltySchemeMessage> issue = new Listener<IssueLoyaltySchemeMessage>();
        sdk.issueLoyaltyScheme(issue, scheme);
        return issue.last();
    }

    /**
     * A push as the push service delivers it: action, resource and further extras in pairs.
     */
    private HandlePushMessage push(final String action, final String resource, final String... extras) throws Exception {
        // extras must have an even length, in key and value pairs; an odd count makes extras[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("resource", resource);
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        // The push passes through the push library's PushManager, so the message handed to the SDK
        // is built as that library builds it.
        final List<com.urbanairship.push.PushMessage> received = new ArrayList<com.urbanairship.push.PushMessage>();
        PushManager pushManager = new PushManager(context);
        pushManager.setPushEnabled(true);
        pushManager.setUserNotificationsEnabled(true);
        // The factory records each message it is given and returns null; getNextId returns the
        // fixed id 1.
        pushManager.setNotificationFactory(new NotificationFactory(context) {
            @Override
            public Notification createNotification(final com.urbanairship.push.PushMessage message, final int notificationId) {
                received.add(message);
                return null;
            }

            @Override
            public int getNextId(final com.urbanairship.push.PushMessage message) {
                return 1;
            }
        });
        pushManager.deliverPush(bundle);
        Listener<HandlePushMessage> handle = new Listener<HandlePushMessage>();
        // received.get(0) relies on the factory having been called during deliverPush; if it was
        // not, the list is empty and this throws.
        sdk.handlePush(handle, PushMessage.get(received.get(0)));
        return handle.last();
    }

    private JsonNode delivery(final String transactionId) {
        // Looks only at deliveries stored for U000100 and returns the first one whose
        // transactionId matches.
        for (JsonNode delivery : platform.state().deliveries("U000100")) {
            if (transactionId.equals(delivery.path("transactionId").asText())) {
                return delivery;
            }
        }
        // Returns null when nothing matches, so the callers' .path(...) would throw
        // NullPointerException.
        return null;
    }

    /**
     * Ada logged in from this device: the device-confirmation round trip done.
     */
    private void loginAda() throws Exception {
        // SdkHarness.login does the device-confirmation round trip; the assertion stops the test
        // at once if the final login fails.
        assertEquals(LoginConsumerMessage.Type.SUCCESS, SdkHarness.login(sdk, ADA, "secret100").getType());
    }

    /**
     * The SDK's storage as a pod validation writes it, once the handler has loaded its offers.
     */
    private CachingDatabaseHandler database() throws Exception {
        // Opens a new handler on the same context, so its reads and writes reach the SDK's stored
        // data.
        CachingDatabaseHandler db = new CachingDatabaseHandler(context);
        // Polls every 10 ms until loading finishes, so getOfferProvider sees the stored offers,
        // and the wait has no time limit.
        while (db.isLoading()) {
            Thread.sleep(10);
        }
        return db;
    }
}
