/*
 * Read-only view of an offer delivery, combined with ETag and synchronization-state awareness.
 * OfferDeliveryResource satisfies it mostly through getters inherited from
 * OfferDeliveryBaseResource.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.platform.comms.ETagAware;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationStateAware;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Rating;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface OfferPrivate extends ETagAware, SynchronizationStateAware {

    String getTransactionId();
    
    /**
     * The only getter here whose implementation is in OfferDeliveryResource rather than in its
     * base class.
     */
    List<OfferDeliveryValidationResource> getValidations();
    
    Rating getOfferRating();
    
    OfferStatus getStatus();
    
    Date getCreatedOn();
    
    Date getValidatedOn();
    
    String getUserKey();
    OfferResource getOffer();
    
    Map<String, String> getAttributes();
    
    String getSiteGroupKey();
    
    String getPodKey();
    
}
