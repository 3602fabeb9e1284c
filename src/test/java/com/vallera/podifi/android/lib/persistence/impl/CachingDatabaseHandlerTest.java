/*
 * Checks in Robolectric that CachingDatabaseHandler stores a loyalty scheme collection together
 * with its ETag and reads both back. The test name says the ETag row shares the schemes' key
 * prefix, so the read-back must hold exactly one non-null scheme with the key that was stored.
 */
package com.vallera.podifi.android.lib.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vallera.podifi.android.lib.platform.comms.ETagAwareCollection;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CachingDatabaseHandlerTest {

    /**
     * Robolectric's application gives the handler a context backed by its SQLite.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void schemesAreReadBackBeforeTheirETagRowThatSharesThePrefix() {
        CachingDatabaseHandler handler = new CachingDatabaseHandler(ctx);
        LoyaltySchemeResource scheme = new LoyaltySchemeResource();
        scheme.setLoyaltySchemeKey("S1");
        // The ETag keeps its double quotes, and the same quoted string is expected back.
        assertTrue(handler.setLoyaltySchemes(new ETagAwareCollection<LoyaltySchemeResource>(
                Arrays.asList(scheme), "\"v1\"")));
        assertEquals("\"v1\"", handler.getLoyaltySchemesEtag());
        // A count of one catches the ETag row being read back as a second scheme.
        assertEquals(1, handler.getLoyaltySchemes().size());
        assertNotNull(handler.getLoyaltySchemes().get(0));
        assertEquals("S1", handler.getLoyaltySchemes().get(0).getLoyaltySchemeKey());
    }
}
