/*
 * Runs ValidateOfferCommand and ValidateLoyaltyEventCommand on a PodifiCommandExecutorImpl against
 * a CachingDatabaseHandler and a PodStandIn reached through WifiPodClient. Each test checks the
 * final message, the stored status or balance, and what the pod received. setUp restarts the SDK
 * process, stores a consumer whose device has rssi 50, and opens a pod that serves site group
 * sg-1, so fixtures in sg-1 are in range by default. saveOffer, saveScheme and slot write fixtures
 * straight into the database. redeem and stamp block until a message other than
 * CLOSER_RANGE_REQUESTED arrives; redeem also counts the range requests. One test logs in and
 * syncs with a PlatformServer to check that the results reach it.
 */
package com.vallera.podifi.android.lib.command.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.vallera.podifi.android.lib.command.PodifiCommandExecutorImpl;
import com.vallera.podifi.android.lib.persistence.impl.CachingDatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.lib.pod.comms.PodClientUtils;
import com.vallera.podifi.android.lib.pod.comms.WifiPodClient;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.core.SiteGroupResource;
import com.vallera.podifi.android.lib.resource.core.SiteResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceStampCollectionResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.incentifi.BlackoutResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.PodifiSdkFactory;
import com.vallera.podifi.android.sdk.SdkHarness;
import com.vallera.podifi.android.sdk.message.LoginConsumerMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.message.SyncWithServerMessage;
import com.vallera.podifi.android.sdk.message.ValidateLoyaltyEventMessage;
import com.vallera.podifi.android.sdk.message.ValidateOfferMessage;
import com.vallera.podifi.android.sdk.model.CheckInFrequencyType;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.platform.PlatformServer;
import stubs.pod.PodStandIn;
import stubs.pod.PodWireMessage;

/**
 * Redeeming offers and collecting stamps through the validate commands, the pod client and a pod
 * stand-in on 127.0.0.1 over TLS; and syncing the results to the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PodValidationCommandsTest {

    /**
     * Milliseconds in one day, used to date offers a whole day into the past or the future.
     */
    private static final long DAY_MS = 86400000L;

    /**
     * A single executor is shared by all the commands in a test.
     */
    private final PodifiCommandExecutorImpl executor = new PodifiCommandExecutorImpl();
    private Context ctx;
    private CachingDatabaseHandler db;
    private PodStandIn pod;
    private PodClientUtils podClientUtils;
    /**
     * Reset by each redeem and raised for each CLOSER_RANGE_REQUESTED message, so it holds the
     * count for the last redemption only.
     */
    private int closerRangeRequests;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        SdkHarness.restartProcess();
        db = new CachingDatabaseHandler(ctx);
        DeviceResource device = new DeviceResource();
        device.setConsumerDeviceKey("device-1");
        // This rssi of "50" is what the pod later receives as rssiThreshold.
        device.setRssi("50");
        device.setDisassociationThreshold("60");
        ConsumerResource consumer = new ConsumerResource();
        consumer.setUserKey("user-1");
        consumer.setDevice(device);
        db.setConsumer(consumer);
        pod = new PodStandIn();
        pod.setSiteGroups("sg-1");
        // The PodServiceInfo reads the pod's host and port through the pod object when asked,
        // rather than copying them at setup.
        podClientUtils = new PodClientUtils(ctx, new WifiPodClient(ctx, new WifiPodClient.PodServiceInfo() {
            @Override
            public String getHostAddress() {
                return pod.getHostAddress();
            }

            @Override
            public int getPort() {
                return pod.getPort();
            }
        }), null);
    }

    @After
    public void tearDown() throws Exception {
        pod.close();
    }

    @Test
    public void redeemMarksOfferUsedAndEachOfferIsRedeemedOnce() throws Exception {
        // The offer lists sg-0 and sg-1; the pod serves only sg-1, and that one shared group is
        // enough.
        OfferDeliveryResource offer = saveOffer("tx-redeem", Arrays.asList("sg-0", "sg-1"), null, null);

        assertEquals(ValidateOfferMessage.Type.SUCCESS, redeem("tx-redeem"));
        OfferDeliveryResource saved = (OfferDeliveryResource) db.getOfferProvider().getOffer("tx-redeem");
        assertEquals(OfferStatus.USED, saved.getStatus());
        assertEquals(pod.getPodMac(), saved.getPodKey());
        // The wire order is an ANNOUNCE, then a REPORT-REDEMPTION carrying the transactionId as
        // voucherNumber and the CODE-prefixed code from saveOffer.
        List<PodWireMessage> received = pod.getReceived();
        assertEquals("ANNOUNCE", received.get(0).getVerb());
        PodWireMessage report = received.get(1);
        assertEquals("REPORT-REDEMPTION", report.getVerb());
        assertEquals("tx-redeem", report.get("voucherNumber"));
        assertEquals("CODE-tx-redeem", report.get("offerCode"));
        assertEquals("VALID", report.get("validity"));
        assertEquals("50", report.get("rssiThreshold"));

        // Used locally: the pod is not asked again.
        assertEquals(ValidateOfferMessage.Type.FAILED_ALREADY_USED, redeem("tx-redeem"));
        assertEquals(2, pod.getReceived().size());

        // The same voucher again from a handset that still holds it available: the pod refuses.
        offer.setStatus(OfferStatus.AVAILABLE);
        db.update(offer);
        assertEquals(ValidateOfferMessage.Type.FAILED, redeem("tx-redeem"));
        assertEquals(OfferStatus.AVAILABLE, db.getOfferProvider().getOffer("tx-redeem").getStatus());
    }

    @Test
    public void aSyncedOfferAndCardAreRedeemedAndStampedAtAPodThenSyncedToThePlatform() throws Exception {
        PlatformServer platform = new PlatformServer();
        // Port 0 lets the server take any free port; platform.url() then gives the address the SDK
        // uses.
        platform.start(0);
        try {
            // Ada logs in from this device (confirming it) and syncs her wallet and coffee card.
            PodifiSdk sdk = PodifiSdkFactory.get(ctx, SdkHarness.credentials(platform.url()));
            assertEquals(LoginConsumerMessage.Type.SUCCESS, SdkHarness.login(sdk, "ada@mail.example", "secret100").getType());
            // The first sync fills the local database with the user's wallet and coffee card,
            // which the pod commands below read.
            assertEquals(SyncWithServerMessage.Type.SUCCESS, sync(sdk));

            // The Soho pod: its key and site group as the platform knows them.
            pod.setPodMac("C4:7C:8D:00:00:01");
            pod.setSiteGroups("sg-coffee");
            assertEquals(ValidateOfferMessage.Type.SUCCESS, redeem("TX000100"));
            assertEquals(OfferStatus.USED, db.getOfferProvider().getOffer("TX000100").getStatus());
            LoyaltySchemeResource card = db.getLoyaltySchemeBalance("loyalty-coffee-card").getLoyaltyScheme();
            assertEquals(ValidateLoyaltyEventMessage.Type.SUCCESS, stamp(card));
            // The stamp raises the card's stored total to 4.
            assertEquals(4, db.getLoyaltySchemeBalance("loyalty-coffee-card").getPointsTotal());

            assertEquals(SyncWithServerMessage.Type.SUCCESS, sync(sdk));
            // After the second sync, the platform's first delivery for U000100 carries the USED
            // status and this pod's key.
            JsonNode used = platform.state().deliveries("U000100").get(0);
            assertEquals("TX000100", used.path("transactionId").asText());
            assertEquals("USED", used.path("status").asText());
            assertEquals(pod.getPodMac(), used.path("podKey").asText());
            // The pod exchange is recorded with the validation as it went over the wire.
            assertTrue(used.path("attributes").path("pod.tx4").asText().startsWith("REPORT-REDEMPTION-ACK podifi/1.0"));
            assertEquals(1, platform.state().loyaltyEvents().size());
            assertEquals(pod.getPodMac(), platform.state().loyaltyEvents().get(0).path("podMacAddress").asText());
            assertTrue(platform.state().loyaltyEvents().get(0).path("awarded").asBoolean());
            // The later sync leaves the local total at 4.
            assertEquals(4, db.getLoyaltySchemeBalance("loyalty-coffee-card").getPointsTotal());
        } finally {
            platform.stop();
        }
    }

    @Test
    public void podRetriesWhileOutOfRangeAndAcceptsOnTheLastTry() throws Exception {
        saveOffer("tx-far", Collections.singletonList("sg-1"), null, null);
        saveOffer("tx-near", Collections.singletonList("sg-1"), null, null);

        // Starting at 90 with step 0, the reading never reaches 50, so the command stops after ten
        // closer-range requests and the offer stays AVAILABLE.
        pod.setApproach(90, 0);
        assertEquals(ValidateOfferMessage.Type.FAILED, redeem("tx-far"));
        assertEquals(10, closerRangeRequests);
        assertEquals(OfferStatus.AVAILABLE, db.getOfferProvider().getOffer("tx-far").getStatus());

        // 59 down to 51 is out of range for a threshold of 50: nine TEMPFAILs, then ACCEPTED.
        pod.setApproach(59, 1);
        assertEquals(ValidateOfferMessage.Type.SUCCESS, redeem("tx-near"));
        // The count resets per redeem, so this is nine for tx-near alone; tries are capped at ten
        // in all, the tenth reading being 50.
        assertEquals(9, closerRangeRequests);
        assertEquals(OfferStatus.USED, db.getOfferProvider().getOffer("tx-near").getStatus());
    }

    @Test
    public void offerChecksEndInTheirMessages() throws Exception {
        // Dates a full day away are clearly past or future whatever the local zone.
        Date yesterday = new Date(System.currentTimeMillis() - DAY_MS);
        Date tomorrow = new Date(System.currentTimeMillis() + DAY_MS);
        saveOffer("tx-site", Collections.singletonList("sg-9"), null, null);
        saveOffer("tx-expired", Collections.singletonList("sg-1"), null, yesterday);
        saveOffer("tx-early", Collections.singletonList("sg-1"), tomorrow, null);
        // A 1.0 pod takes the handset's verdict; the handset checks site and dates.
        assertEquals(ValidateOfferMessage.Type.FAILED_INVALID_SITE, redeem("tx-site"));
        assertEquals(ValidateOfferMessage.Type.FAILED_OFFER_EXPIRED, redeem("tx-expired"));
        assertEquals(ValidateOfferMessage.Type.FAILED_NOT_STARTED_YET, redeem("tx-early"));
        // The blackout hours are the offer's own: six hours from UTC, around its local time now.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The same six-hour shift as the availability test in DetailFragmentsTest. For utcHour 20,
        // offset -6 gives a blackout of 13:00–16:00 in Etc/GMT+6, where the local hour is 14. The
        // UTC hour 20 lies outside it, so only reading the blackout in the offer's own zone gives
        // FAILED_IN_BLACKOUT.
        int offset = utcHour < 12 ? 6 : -6;
        BlackoutResource blackout = new BlackoutResource();
        blackout.setStartTime(String.format(Locale.US, "%02d:00", utcHour + offset - 1));
        blackout.setEndTime(String.format(Locale.US, "%02d:00", utcHour + offset + 2));
        // The same blackout is set on every day, so the weekday the test runs on does not matter.
        Map<String, BlackoutResource> week = new HashMap<String, BlackoutResource>();
        for (String day : new String[] {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            week.put(day, blackout);
        }
        OfferDeliveryResource blackedOut = saveOffer("tx-blackout", Collections.singletonList("sg-1"), null, null);
        blackedOut.getOffer().setTimeZone(offset > 0 ? "Etc/GMT-6" : "Etc/GMT+6");
        blackedOut.getOffer().setBlackouts(week);
        db.update(blackedOut);
        assertEquals(ValidateOfferMessage.Type.FAILED_IN_BLACKOUT, redeem("tx-blackout"));

        // A 2.0 pod checks the site itself, from the payload the server issued with the offer.
        pod.setVersion("2.0");
        OfferDeliveryResource elsewhere = saveOffer("tx-payload", Collections.singletonList("sg-1"), null, null);
        // The server payload names the site group for a 2.0 pod, and here it names sg-9, which
        // this pod does not serve.
        elsewhere.setServerPayload("sg-9");
        db.update(elsewhere);
        saveOffer("tx-expired2", Collections.singletonList("sg-1"), null, yesterday);
        assertEquals(ValidateOfferMessage.Type.FAILED_INVALID_SITE, redeem("tx-payload"));
        assertEquals(ValidateOfferMessage.Type.FAILED_OFFER_EXPIRED, redeem("tx-expired2"));
        // ... so the offer's own site groups no longer decide: the pod accepts the payload's site.
        OfferDeliveryResource accepted = saveOffer("tx-podsite", Collections.singletonList("sg-9"), null, null);
        accepted.setServerPayload("sg-1");
        db.update(accepted);
        assertEquals(ValidateOfferMessage.Type.SUCCESS, redeem("tx-podsite"));
        assertEquals(OfferStatus.USED, db.getOfferProvider().getOffer("tx-podsite").getStatus());
        // None of the refused offers changed status, and the pod recorded none of them as
        // redeemed.
        for (String tx : new String[] {"tx-site", "tx-expired", "tx-early", "tx-blackout", "tx-payload", "tx-expired2"}) {
            assertEquals(tx, OfferStatus.AVAILABLE, db.getOfferProvider().getOffer(tx).getStatus());
            assertFalse(tx, pod.isRedeemed(tx));
        }
    }

    @Test
    public void noPodEndsInConnectionFailure() throws Exception {
        saveOffer("tx-nopod", Collections.singletonList("sg-1"), null, null);
        LoyaltySchemeResource scheme = saveScheme("ls-nopod", "sg-1", null);
        // The pod is closed before either command runs: the offer ends in FAILED and stays
        // AVAILABLE, while the stamp reports FAILED_NO_CONNECTION.
        pod.close();
        assertEquals(ValidateOfferMessage.Type.FAILED, redeem("tx-nopod"));
        assertEquals(OfferStatus.AVAILABLE, db.getOfferProvider().getOffer("tx-nopod").getStatus());
        assertEquals(ValidateLoyaltyEventMessage.Type.FAILED_NO_CONNECTION, stamp(scheme));
    }

    @Test
    public void stampIsCollectedAndCountedOncePerFrequencyWindow() throws Exception {
        // A UNIQUE scheme with two uncollected slots and no site on either slot.
        LoyaltySchemeResource scheme = saveScheme("ls-stamp", "sg-1", LoyaltySchemeCollectionType.UNIQUE,
                slot(1, null, false), slot(2, null, false));

        assertEquals(ValidateLoyaltyEventMessage.Type.SUCCESS, stamp(scheme));
        LoyaltySchemeBalanceResource balance = db.getLoyaltySchemeBalance("ls-stamp");
        assertEquals(1, balance.getPointsTotal());
        // Collecting fills the first slot, and its site records this pod's MAC as its only pod.
        assertTrue(balance.getStampCollection().get(0).isCollected());
        assertEquals(Collections.singletonList(pod.getPodMac()), balance.getStampCollection().get(0).getSite().getPods());
        assertFalse(balance.getStampCollection().get(1).isCollected());
        LoyaltyEventResource event = db.getLoyaltyEvents().get(0);
        assertEquals(LoyaltyEventResource.ClientStatus.SUCCESS, event.getClientStatus());
        assertEquals(pod.getPodMac(), event.getPodMacAddress());
        PodWireMessage report = pod.getReceived().get(1);
        // For a stamp, the pod report carries the fixed code "Podifi" and the scheme key as
        // voucherNumber.
        assertEquals("Podifi", report.get("offerCode"));
        assertEquals("ls-stamp", report.get("voucherNumber"));

        // saveScheme sets a default frequency of one per DAY, so a second stamp on the same day is
        // refused and the total stays at 1.
        assertEquals(ValidateLoyaltyEventMessage.Type.FAILED_FREQUENCY_EXCEEDED, stamp(scheme));
        assertEquals(1, db.getLoyaltySchemeBalance("ls-stamp").getPointsTotal());
    }

    @Test
    public void stampChecksEndInTheirMessages() throws Exception {
        LoyaltySchemeResource otherSite = saveScheme("ls-site", "sg-9", null);
        assertEquals(ValidateLoyaltyEventMessage.Type.FAILED_INVALID_SITE, stamp(otherSite));

        // A 2.0 pod takes the handset's collection checks as its verdict...
        pod.setVersion("2.0");
        // ls-unique already has slot 1 collected at this pod; ls-ordered expects slot 1 from
        // another pod before slot 2 from this one, so both are refused.
        LoyaltySchemeResource collected = saveScheme("ls-unique", "sg-1", LoyaltySchemeCollectionType.UNIQUE,
                slot(1, pod.getPodMac(), true), slot(2, null, false));
        LoyaltySchemeResource ordered = saveScheme("ls-ordered", "sg-1", LoyaltySchemeCollectionType.ORDERED,
                slot(1, "00:50:C2:00:00:99", false), slot(2, pod.getPodMac(), false));
        assertEquals(ValidateLoyaltyEventMessage.Type.FAILED_ALREADY_COLLECTED, stamp(collected));
        assertEquals(ValidateLoyaltyEventMessage.Type.FAILED_INVALID_ORDER, stamp(ordered));
        // ... and judges the site itself, from the payload the server issued with the balance.
        LoyaltySchemeResource elsewhere = saveScheme("ls-payload", "sg-1", null);
        // Setting the balance's payload to sg-9 after saving makes the 2.0 pod judge the site from
        // it, even though the scheme lists sg-1.
        LoyaltySchemeBalanceResource balance = db.getLoyaltySchemeBalance("ls-payload");
        balance.setServerPayload("sg-9");
        db.update(balance);
        assertEquals(ValidateLoyaltyEventMessage.Type.FAILED_INVALID_SITE, stamp(elsewhere));
        // No refused stamp changed a points total.
        for (String key : new String[] {"ls-site", "ls-unique", "ls-ordered", "ls-payload"}) {
            assertEquals(key, 0, db.getLoyaltySchemeBalance(key).getPointsTotal());
        }
    }

    private OfferDeliveryResource saveOffer(final String transactionId, final List<String> siteGroupKeys,
                                            final Date start, final Date end) {
        // Builds an offer keyed and coded from the transactionId and stores its delivery as
        // AVAILABLE and SYNCHRONIZED; the returned object can be changed and stored again with
        // db.update.
        OfferResource offer = new OfferResource();
        offer.setOfferKey("offer-" + transactionId);
        offer.setCode("CODE-" + transactionId);
        offer.setSiteGroupKeys(siteGroupKeys);
        offer.setStart(start);
        offer.setEnd(end);
        OfferDeliveryResource delivery = new OfferDeliveryResource();
        delivery.setTransactionId(transactionId);
        delivery.setOffer(offer);
        delivery.setStatus(OfferStatus.AVAILABLE);
        delivery.setSynchronizationState(SynchronizationState.SYNCHRONIZED);
        db.update(delivery);
        return delivery;
    }

    private LoyaltySchemeResource saveScheme(final String key, final String siteGroupKey,
                                             final LoyaltySchemeCollectionType collectionType,
                                             final LoyaltySchemeBalanceStampCollectionResource... slots) {
        // The scheme gets one site group, a default frequency of one per day and the given
        // collection type, which may be null. The slots are copied into an ArrayList, because
        // Arrays.asList gives a fixed-size list.
        SiteGroupResource siteGroup = new SiteGroupResource();
        siteGroup.setSiteGroupKey(siteGroupKey);
        LoyaltySchemeResource scheme = new LoyaltySchemeResource();
        scheme.setLoyaltySchemeKey(key);
        scheme.setSiteGroups(Collections.singletonList(siteGroup));
        scheme.setDefaultFrequency(1);
        scheme.setDefaultFrequencyType(CheckInFrequencyType.DAY);
        scheme.setCollectionType(collectionType);
        LoyaltySchemeBalanceResource balance = new LoyaltySchemeBalanceResource();
        balance.setLoyaltyScheme(scheme);
        balance.setStampCollection(new ArrayList<LoyaltySchemeBalanceStampCollectionResource>(Arrays.asList(slots)));
        db.update(balance);
        return scheme;
    }

    private static LoyaltySchemeBalanceStampCollectionResource slot(final int stamp, final String podMac,
                                                                   final boolean collected) {
        LoyaltySchemeBalanceStampCollectionResource slot = new LoyaltySchemeBalanceStampCollectionResource();
        slot.setStamp(stamp);
        // A slot gets a site only when a pod MAC is given, so slots without one have a null site.
        if (podMac != null) {
            SiteResource site = new SiteResource();
            site.setPods(Collections.singletonList(podMac));
            slot.setSite(site);
        }
        slot.setCollected(collected);
        return slot;
    }

    private static SyncWithServerMessage.Type sync(final PodifiSdk sdk) throws Exception {
        // Starts a sync with an SdkHarness listener and returns the type of the listener's last
        // message.
        SdkHarness.Listener<SyncWithServerMessage> sync = new SdkHarness.Listener<SyncWithServerMessage>();
        sdk.syncWithServer(sync);
        return sync.last().getType();
    }

    /** Runs the offer command on the executor and returns its final message type. */
    private ValidateOfferMessage.Type redeem(final String transactionId) throws Exception {
        // Reset here, so each call counts only its own range requests.
        closerRangeRequests = 0;
        final List<ValidateOfferMessage.Type> result = new ArrayList<ValidateOfferMessage.Type>();
        // The latch opens on the first final message; that message's type is the one returned,
        // since result.get(0) is read.
        final CountDownLatch done = new CountDownLatch(1);
        MessageListener<ValidateOfferMessage> listener = new MessageListener<ValidateOfferMessage>() {
            @Override
            public void onMessage(final ValidateOfferMessage message) {
                if (message.getType() == ValidateOfferMessage.Type.CLOSER_RANGE_REQUESTED) {
                    closerRangeRequests++;
                } else {
                    result.add(message.getType());
                    done.countDown();
                }
            }
        };
        ValidateOfferCommand command = new ValidateOfferCommand(ctx, db, transactionId, podClientUtils);
        command.addMessageListener(listener);
        executor.execute(command);
        // Waits at most 60 seconds and fails with "no result" when no final message arrives in
        // that time.
        assertTrue("no result", done.await(60, TimeUnit.SECONDS));
        return result.get(0);
    }

    /** Runs the loyalty command on the executor and returns its final message type. */
    private ValidateLoyaltyEventMessage.Type stamp(final LoyaltySchemeResource scheme) throws Exception {
        final List<ValidateLoyaltyEventMessage.Type> result = new ArrayList<ValidateLoyaltyEventMessage.Type>();
        final CountDownLatch done = new CountDownLatch(1);
        MessageListener<ValidateLoyaltyEventMessage> listener = new MessageListener<ValidateLoyaltyEventMessage>() {
            @Override
            public void onMessage(final ValidateLoyaltyEventMessage message) {
                // Range requests are skipped here without being counted.
                if (message.getType() != ValidateLoyaltyEventMessage.Type.CLOSER_RANGE_REQUESTED) {
                    result.add(message.getType());
                    done.countDown();
                }
            }
        };
        ValidateLoyaltyEventCommand command = new ValidateLoyaltyEventCommand(ctx, db, podClientUtils, scheme);
        command.addMessageListener(listener);
        executor.execute(command);
        assertTrue("no result", done.await(60, TimeUnit.SECONDS));
        return result.get(0);
    }
}
