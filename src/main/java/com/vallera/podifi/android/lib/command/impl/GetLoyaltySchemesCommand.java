/*
 * Returns the consumer's loyalty schemes, preferring fresh data from the platform and falling back
 * to the local copy. A logged-in consumer is required. On success listeners always get SUCCESS
 * with the list, whether it came from the platform or from storage. Failures send FAILED or
 * FAILED_NO_CONNECTION with a null list, and call() returns null.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.message.GetLoyaltySchemesMessage;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.ETagAwareCollection;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

import java.util.ArrayList;
import java.util.List;

public class GetLoyaltySchemesCommand extends BaseCommand<GetLoyaltySchemesMessage, List<LoyaltyScheme>> {
    
    private final PlatformClientUtils podifiClient;
    
    public GetLoyaltySchemesCommand(PlatformClientUtils podifiClient, DatabaseHandler dbHandler) {
        super(dbHandler);
        this.podifiClient = podifiClient;
    }

    @Override
    List<LoyaltyScheme> onCall() throws Exception {
        List<LoyaltyScheme> loyaltySchemeList = new ArrayList<LoyaltyScheme>();
        // The stored ETag lets the platform skip unchanged data; a null result then leaves the
        // stored schemes as they are, and those are the result.
        String eTag = this.dbHandler.getLoyaltySchemesEtag();
        // Passes the loaded consumer and the stored ETag; on this path the consumer is never null
        // because BaseCommand requires one before onCall runs.
        ETagAwareCollection<LoyaltySchemeResource> sres = podifiClient.downloadLoyaltySchemes(this.consumer, eTag);
        if (sres != null) {
            // Fresh platform data is returned and also persisted, so later calls that get null
            // fall back to this set.
            loyaltySchemeList.addAll(sres);
            this.dbHandler.setLoyaltySchemes(sres);
        } else {
            loyaltySchemeList.addAll(this.dbHandler.getLoyaltySchemes());
        }
        this.sendMessage(new GetLoyaltySchemesMessage(GetLoyaltySchemesMessage.Type.SUCCESS, loyaltySchemeList));
        return loyaltySchemeList;
    }

    @Override
    protected void onConnectionFailure() {
        // Sends no list, so listeners must handle a null scheme list on failure messages.
        this.sendMessage(new GetLoyaltySchemesMessage(GetLoyaltySchemesMessage.Type.FAILED_NO_CONNECTION, null));
    }
    
    @Override
    protected void onFailure() {
        this.sendMessage(new GetLoyaltySchemesMessage(GetLoyaltySchemesMessage.Type.FAILED, null));
    }
}
