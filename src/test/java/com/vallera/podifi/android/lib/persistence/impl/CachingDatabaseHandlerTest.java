package com.vallera.podifi.android.lib.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vallera.podifi.android.lib.platform.comms.ETagAwareCollection;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CachingDatabaseHandlerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storedDataIsFoundAgainByANewHandlerUntilClearAll() throws Exception {
        CachingDatabaseHandler first = new CachingDatabaseHandler(ctx);
        ConsumerResource consumer = new ConsumerResource();
        consumer.setUserName("ann");
        consumer.setPassword("pw");
        assertTrue(first.setConsumer(consumer));
        assertTrue(first.update(balance("S1", 3)));
        assertTrue(first.update(balance("S2", 5)));
        assertTrue(first.update(balance("S1", 4)));
        assertTrue(first.update(offer("T1", OfferStatus.AVAILABLE)));
        assertTrue(first.update(offer("T2", OfferStatus.USED)));

        CachingDatabaseHandler second = new CachingDatabaseHandler(ctx);
        assertEquals("ann", second.getConsumer().getUserName());
        assertEquals("pw", second.getConsumer().getPassword());
        // one row per scheme, found by the "loybalances" prefix
        assertEquals(2, second.getLoyaltySchemeBalances().size());
        assertEquals(4, second.getLoyaltySchemeBalance("S1").getPointsTotal());
        while (second.isLoading()) {
            Thread.sleep(10);
        }
        assertEquals("offer T1", second.getOfferProvider().getOffer("T1").getOffer().getName());
        assertEquals(1, second.getOfferProvider(OfferStatus.USED).getOffers().size());

        second.clearAll();
        CachingDatabaseHandler third = new CachingDatabaseHandler(ctx);
        assertNull(third.getConsumer());
        assertTrue(third.getLoyaltySchemeBalances().isEmpty());
        assertTrue(third.getOfferProvider().getOffers().isEmpty());
    }

    @Test
    public void schemesAreReadBackBeforeTheirETagRowThatSharesThePrefix() {
        CachingDatabaseHandler handler = new CachingDatabaseHandler(ctx);
        LoyaltySchemeResource scheme = new LoyaltySchemeResource();
        scheme.setLoyaltySchemeKey("S1");
        assertTrue(handler.setLoyaltySchemes(new ETagAwareCollection<LoyaltySchemeResource>(
                Arrays.asList(scheme), "\"v1\"")));
        assertEquals("\"v1\"", handler.getLoyaltySchemesEtag());
        assertEquals(1, handler.getLoyaltySchemes().size());
        assertNotNull(handler.getLoyaltySchemes().get(0));
        assertEquals("S1", handler.getLoyaltySchemes().get(0).getLoyaltySchemeKey());
    }

    private static LoyaltySchemeBalanceResource balance(final String schemeKey, final int points) {
        LoyaltySchemeResource scheme = new LoyaltySchemeResource();
        scheme.setLoyaltySchemeKey(schemeKey);
        LoyaltySchemeBalanceResource balance = new LoyaltySchemeBalanceResource();
        balance.setLoyaltyScheme(scheme);
        balance.setPointsTotal(points);
        return balance;
    }

    private static OfferDeliveryResource offer(final String transactionId, final OfferStatus status) {
        OfferResource offer = new OfferResource();
        offer.setName("offer " + transactionId);
        OfferDeliveryResource delivery = new OfferDeliveryResource();
        delivery.setTransactionId(transactionId);
        delivery.setStatus(status);
        delivery.setOffer(offer);
        return delivery;
    }
}
